package app.ui.listeners;

import android.app.Activity;
import android.widget.Toast;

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

        androidx.appcompat.app.d.a_2 builder = new androidx.appcompat.app.d.a_2(androidProgressCallback.activity);
        builder.a.d = androidProgressCallback.activity.getString(R.string.android_progress_callback_information);
        builder.a.f = str;
        builder.h(androidProgressCallback.activity.getString(R.string.android_progress_callback_ok), DialogButtonListener.OK);
        // The lock object goes to the dismiss listener, so closing the dialog is tied to that
        // lock.
        builder.a.n = new DismissListener(lock, 0);
        builder.a().show();

        return;
      case 1:
        AndroidProgressCallback androidProgressCallback2 = (AndroidProgressCallback) this.instance;
        String str2 = this.mCode;
        AndroidProgressCallback.ResultHolder resultHolder2 = (AndroidProgressCallback.ResultHolder) this.runnable;

        androidx.appcompat.app.d.a_2 builder2 = new androidx.appcompat.app.d.a_2(androidProgressCallback2.activity);
        builder2.a.d = androidProgressCallback2.activity.getString(R.string.android_progress_callback_confirmation);
        builder2.a.f = str2;
        builder2.h(androidProgressCallback2.activity.getString(R.string.android_progress_callback_yes), new ConfirmClickListener(resultHolder2, 0));
        builder2.a.i = androidProgressCallback2.activity.getString(R.string.android_progress_callback_no);
        builder2.a.j = new DialogClickListener(resultHolder2, 1);
        // Dismissing the dialog by any route notifies resultHolder2, so a thread blocked on it
        // wakes even if neither button was pressed.
        builder2.a.n = new DismissNotifier(resultHolder2, 0);
        builder2.a().show();

        return;
      default:
        DataImporter.ImportTask importTask = (DataImporter.ImportTask) this.instance;
        Activity activity = (Activity) this.runnable;
        String str4 = this.mCode;

        Objects.requireNonNull(importTask);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, String.format("Failed to copy '%s'. Export cancelled.", str4), 1).show();
        importTask.dismissProgress();
    }
  }
}
