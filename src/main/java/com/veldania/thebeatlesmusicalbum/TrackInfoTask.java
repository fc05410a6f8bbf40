package com.veldania.thebeatlesmusicalbum;

import android.os.AsyncTask;

/**
 * Base of the track info loaders. The screens keep the running one and only cancel it; a
 * cancelled task delivers no callback.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
