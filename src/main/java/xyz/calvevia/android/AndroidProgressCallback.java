/*
 * Wraps a horizontal ProgressDialog so that work running off the UI thread can report progress and
 * ask the user questions. The constructor builds a dialog that cannot be cancelled and records a
 * start time, which showIfDelayed measures against. The setter methods do not touch the dialog
 * directly; they post runnables to the activity's UI thread. The modal methods post a runnable and
 * then block the caller on a lock until it is notified.
 */
package xyz.calvevia.android;

import android.app.Activity;
import android.app.ProgressDialog;

import tasks.ProgressValueRunnable;
import tasks.TitleRunnable;
import app.ui.listeners.DialogRunnable;
import app.ui.listeners.ProgressCallbackRunnable;
import app.ui.listeners.ProgressRunnable;
import tasks.StatusTextRunnable;

import xyz.calvevia.cturnip.R;

public class AndroidProgressCallback {
    public Activity activity;
    public ProgressDialog dialog;
    public long startTimeMillis;

    public AndroidProgressCallback(Activity hostActivity) {
        this.activity = hostActivity;
        ProgressDialog dialog = new ProgressDialog(this.activity);
        this.dialog = dialog;
        // Neither the back button nor a touch outside can cancel it, so it stays up until dismiss
        // is called.
        dialog.setCancelable(false);
        this.dialog.setCanceledOnTouchOutside(false);
        this.dialog.setMessage(this.activity.getString(R.string.android_progress_callback_please_wait));
        // A horizontal bar, so progress runs from 0 to the max of 100 set below.
        this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.dialog.setIndeterminate(false);
        this.dialog.setMax(100);
        this.dialog.setProgress(0);
        // This is the baseline for showIfDelayed: a call 150 ms after construction does nothing,
        // and a call at 250 ms shows the dialog.
        this.startTimeMillis = System.currentTimeMillis();
    }

    // Shows the dialog only once 200 ms have passed since creation.
    public final void showIfDelayed() {
        // Returning early avoids calling show on a dialog that is already visible.
        if (this.dialog.isShowing()) {
            return;
        }
        long elapsedMillis = System.currentTimeMillis() - this.startTimeMillis;
        if (elapsedMillis >= 200) {
            this.dialog.show();
        }
    }

    // The modal methods block the calling thread until the UI thread notifies the lock object.
    public boolean modalConfirmation(String message) {
        ResultHolder resultHolder = new ResultHolder();
        this.activity.runOnUiThread(new DialogRunnable(this, message, resultHolder, 1));
        synchronized (resultHolder) {
            try {
                // The wait has no timeout. If the thread is interrupted, it stops waiting and
                // returns the current flag, which is still false unless it was already set.
                resultHolder.wait();
            } catch (InterruptedException unused) {
            }
        }
        return resultHolder.confirmed;
    }

    public void modalError(String message) {
        Object lock = new Object();
        this.activity.runOnUiThread(new ProgressCallbackRunnable(this, message, lock, 1));
        synchronized (lock) {
            try {
                lock.wait();
            } catch (InterruptedException unused) {
            }
        }
    }

    public void modalInformation(String message) {
        Object lock = new Object();
        this.activity.runOnUiThread(new DialogRunnable(this, message, lock, 0));
        synchronized (lock) {
            try {
                lock.wait();
            } catch (InterruptedException unused) {
            }
        }
    }

    public void dismiss() {
        this.dialog.dismiss();
    }

    /**
     * Each setter only queues work on the UI thread and returns at once, so it can be called from
     * a worker thread.
     */
    public void setProgressRange(int range) {
        this.activity.runOnUiThread(new ProgressRunnable(this, range, 0));
    }

    public void setProgressValue(int value) {
        this.activity.runOnUiThread(new ProgressValueRunnable(this, value, 1));
    }

    public void setStatusText(String text) {
        this.activity.runOnUiThread(new StatusTextRunnable(this, text, 1));
    }

    public void setTitle(String title) {
        this.activity.runOnUiThread(new TitleRunnable(this, title, 2));
    }

    public final class ResultHolder {
        /**
         * Starts false, so an interrupted wait reads as a refusal.
         */
        public boolean confirmed;

        public ResultHolder() {
            this.confirmed = false;
        }
    }
}
