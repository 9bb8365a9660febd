package app.ui.listeners;

import android.app.Activity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.Objects;

import xyz.calvevia.android.AndroidProgressCallback;
import xyz.calvevia.cturnip.R;

/**
 * mArg picks the mode: 0 shows an information dialog, 1 a yes/no confirmation, and any other value
 * reports a failed copy. What each field holds changes with the mode.
 */
public final class DialogRunnable implements Runnable {
  public final Object instance;
  public final int mArg;
  public final String mCode;
  public final Object runnable;

  public DialogRunnable(AndroidProgressCallback callback, String str, Object param, int i) {
    this.mArg = i;
    this.instance = callback;
    this.mCode = str;
    this.runnable = param;
  }

  /**
   * Always mode 2, so run() takes the default branch. Here runnable holds the Activity and mCode
   * holds the file name.
   */
  public DialogRunnable(DataImporter.ImportTask importTask, Activity activity, String fileName) {
    this.mArg = 2;
    this.instance = importTask;
    this.runnable = activity;
    this.mCode = fileName;
  }

  @Override
  public void run() {
    switch (this.mArg) {
      case 0:
        AndroidProgressCallback androidProgressCallback = (AndroidProgressCallback) this.instance;
        String str = this.mCode;
        Object lock = this.runnable;

        AlertDialog.Builder builder = new AlertDialog.Builder(androidProgressCallback.activity);
        builder.setTitle(androidProgressCallback.activity.getString(R.string.android_progress_callback_information));
        builder.setMessage(str);
        builder.setPositiveButton(androidProgressCallback.activity.getString(R.string.android_progress_callback_ok), DialogButtonListener.action1);
        // The lock object goes to the dismiss listener, so closing the dialog is tied to that
        // lock.
        builder.setOnDismissListener(new DismissListener(lock, 0));
        builder.create().show();

        return;
      case 1:
        AndroidProgressCallback androidProgressCallback2 = (AndroidProgressCallback) this.instance;
        String str2 = this.mCode;
        AndroidProgressCallback.ResultHolder resultHolder2 = (AndroidProgressCallback.ResultHolder) this.runnable;

        AlertDialog.Builder builder2 = new AlertDialog.Builder(androidProgressCallback2.activity);
        builder2.setTitle(androidProgressCallback2.activity.getString(R.string.android_progress_callback_confirmation));
        builder2.setMessage(str2);
        builder2.setPositiveButton(androidProgressCallback2.activity.getString(R.string.android_progress_callback_yes), new ConfirmClickListener(resultHolder2, 0));
        builder2.setNegativeButton(androidProgressCallback2.activity.getString(R.string.android_progress_callback_no), new DialogClickListener(resultHolder2, 1));
        // Dismissing the dialog by any route notifies resultHolder2, so a thread blocked on it
        // wakes even if neither button was pressed.
        builder2.setOnDismissListener(new DismissNotifier(resultHolder2, 0));
        builder2.create().show();

        return;
      default:
        DataImporter.ImportTask importTask = (DataImporter.ImportTask) this.instance;
        Activity activity = (Activity) this.runnable;
        String fileName = this.mCode;

        Objects.requireNonNull(importTask);
        Toast.makeText(activity, String.format("Failed to copy '%s'. Export cancelled.", fileName), Toast.LENGTH_LONG).show();
        importTask.dismissProgress();
    }
  }
}
