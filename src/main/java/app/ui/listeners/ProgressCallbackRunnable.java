/*
 * Work posted to the UI thread for several owners. kind decides how owner, data and extra are
 * cast, so a mismatch throws ClassCastException.
 */
package app.ui.listeners;

import androidx.appcompat.app.AlertDialog;

import xyz.calvevia.android.AndroidProgressCallback;
import xyz.calvevia.android.GameListEntry;
import xyz.calvevia.android.GameListModel;
import xyz.calvevia.cturnip.R;

/**
 * A UI-thread runnable: kind 1 shows a progress callback error and wakes the caller on
 * dismiss, kind 3 finishes a cover download, kind 4 hands a finished game scan to the model.
 */
public final class ProgressCallbackRunnable implements Runnable {
  public final Object owner;
  public final Object data;
  public final Object extra;
  public final int kind;

  public ProgressCallbackRunnable(Object owner, Object data, Object extra, int kind) {
    this.owner = owner;
    this.data = data;
    this.extra = extra;
    this.kind = kind;
  }

  @Override
  public void run() {
    switch (this.kind) {
      case 1: {
        AndroidProgressCallback callback = (AndroidProgressCallback) this.owner;
        // data is the message text. extra goes to the DismissNotifier that runs when the dialog
        // closes, whether by OK or another way, so the waiting caller continues only after the
        // error has been seen.
        new AlertDialog.Builder(callback.activity)
            .setTitle(R.string.android_progress_callback_error)
            .setMessage((String) this.data)
            .setPositiveButton(R.string.android_progress_callback_ok, null)
            .setOnDismissListener(new DismissNotifier(this.extra, 1))
            .show();
        return;
      }
      case 3: {
        ((AndroidProgressCallback) this.data).dismiss();
        ((CoverDownloadFragment) this.owner).host.onCoversDownloaded();
        return;
      }
      default:
        ((GameListModel) this.owner).onScanComplete((AndroidProgressCallback) this.data, (GameListEntry[]) this.extra);
    }
  }
}
