package app.core.common;

import android.os.AsyncTask;

/**
 * The app's background work: an AsyncTask, so its Status and execute are AsyncTask's.
 */
public abstract class BackgroundTask<P, Pr, R> extends AsyncTask<P, Pr, R> {
}
