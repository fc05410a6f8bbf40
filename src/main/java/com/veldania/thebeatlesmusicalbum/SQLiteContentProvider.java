/*
 * Abstract ContentProvider base whose only state is a per-thread inTransaction flag.
 */
package com.veldania.thebeatlesmusicalbum;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
