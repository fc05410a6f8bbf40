package com.veldania.thebeatlesmusicalbum;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service that made it.
 */
public class ServiceBinder<S extends Service> extends Binder {

    /**
     * Weak, so a held binder does not keep the service alive; get() may return null.
     */
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
