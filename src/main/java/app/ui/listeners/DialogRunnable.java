/*
 * Shows UI feedback on whichever thread runs it: an information dialog or a yes/no confirmation
 * for an AndroidProgressCallback, or a failure toast for an import task. The first constructor
 * serves the dialog modes, and the second always sets the failure mode. In mode 1, one
 * ResultHolder goes to both buttons and to a DismissNotifier. That notifier calls notify on the
 * holder when the dialog closes, so a thread waiting on the holder resumes. Mode 0 hands its lock
 * object to a dismiss listener in the same way.
 */
package app.ui.listeners;

import android.app.Activity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.Objects;

import xyz.calvevia.android.AndroidProgressCallback;
import xyz.calvevia.cturnip.R;

/**
 * kind picks the mode: 0 shows an information dialog, 1 a yes/no confirmation, and any other value
 * reports a failed copy. What each field holds changes with the mode.
 */
public final class DialogRunnable implements Runnable {
  public final Object owner;
  public final int kind;
  public final String message;
  public final Object extra;

  public DialogRunnable(AndroidProgressCallback callback, String message, Object extra, int kind) {
    this.kind = kind;
    this.owner = callback;
    this.message = message;
    this.extra = extra;
  }

  /**
   * Always mode 2, so run() takes the default branch. Here extra holds the Activity and message
   * holds the file name.
   */
  public DialogRunnable(DataImporter.ImportTask importTask, Activity activity, String fileName) {
    this.kind = 2;
    this.owner = importTask;
    this.extra = activity;
    this.message = fileName;
  }

  @Override
  public void run() {
    switch (this.kind) {
      case 0:
        AndroidProgressCallback androidProgressCallback = (AndroidProgressCallback) this.owner;
        // In mode 0, extra is only a lock object, and it is handed to the dismiss listener.
        Object lock = this.extra;

        AlertDialog.Builder builder = new AlertDialog.Builder(androidProgressCallback.activity);
        builder.setTitle(androidProgressCallback.activity.getString(R.string.android_progress_callback_information));
        builder.setMessage(this.message);
        builder.setPositiveButton(androidProgressCallback.activity.getString(R.string.android_progress_callback_ok), DialogButtonListener.action1);
        // The lock goes to the dismiss listener rather than the OK button, so it is reached
        // however the dialog closes, including a back press or a tap outside.
        builder.setOnDismissListener(new DismissListener(lock, 0));
        builder.create().show();

        return;
      case 1:
        AndroidProgressCallback androidProgressCallback2 = (AndroidProgressCallback) this.owner;
        AndroidProgressCallback.ResultHolder resultHolder2 = (AndroidProgressCallback.ResultHolder) this.extra;

        AlertDialog.Builder builder2 = new AlertDialog.Builder(androidProgressCallback2.activity);
        builder2.setTitle(androidProgressCallback2.activity.getString(R.string.android_progress_callback_confirmation));
        builder2.setMessage(this.message);
        // The positive button, the negative button and the dismiss listener all receive the same
        // ResultHolder, and each is tagged with its own kind.
        builder2.setPositiveButton(androidProgressCallback2.activity.getString(R.string.android_progress_callback_yes), new ConfirmClickListener(resultHolder2, 0));
        builder2.setNegativeButton(androidProgressCallback2.activity.getString(R.string.android_progress_callback_no), new DialogClickListener(resultHolder2, 1));
        // DismissNotifier kind 0 calls notify on resultHolder while holding its monitor, waking a
        // waiting thread once the dialog closes by any path.
        builder2.setOnDismissListener(new DismissNotifier(resultHolder2, 0));
        builder2.create().show();

        return;
      default:
        DataImporter.ImportTask importTask = (DataImporter.ImportTask) this.owner;
        Activity activity = (Activity) this.extra;
        String fileName = this.message;

        Objects.requireNonNull(importTask);
        // In this mode message holds the file name, which is inserted into fixed English text
        // rather than a string resource.
        Toast.makeText(activity, String.format("Failed to copy '%s'. Export cancelled.", fileName), Toast.LENGTH_LONG).show();
        // The progress display is dismissed after the toast, since this mode reports that the copy
        // failed.
        importTask.dismissProgress();
    }
  }
}
