/*
 * Runs the native cover download for a list of URLs with progress reporting, then hands the
 * finishing step to the activity's UI thread.
 */
package app.ui.listeners;

import androidx.fragment.app.FragmentActivity;

import xyz.calvevia.android.AndroidProgressCallback;
import xyz.calvevia.android.NativeLibrary;

public final class CoverDownloadTask implements java.lang.Runnable {
    public final app.ui.listeners.CoverDownloadFragment fragment;
    public final java.lang.String[] urls;
    public final xyz.calvevia.android.AndroidProgressCallback progressCallback;
    public final FragmentActivity activity;

    public CoverDownloadTask(app.ui.listeners.CoverDownloadFragment fragment, String[] urls, xyz.calvevia.android.AndroidProgressCallback progressCallback, FragmentActivity activity) {
        this.fragment = fragment;
        this.urls = urls;
        this.progressCallback = progressCallback;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Runs on whichever thread calls run(); the UI step below is posted only after
        // downloadCovers returns.
        NativeLibrary.downloadCovers(this.urls, this.progressCallback);
        // The fragment, callback and activity are passed on so the UI step,
        // ProgressCallbackRunnable in mode 3, can act on them.
        this.activity.runOnUiThread(new ProgressCallbackRunnable(this.fragment, this.progressCallback, this.activity, 3));
    }
}
