package androidx.emoji2.text;

import androidx.appcompat.app.AlertDialog;

import app.ui.listeners.CoverDownloadFragment;
import app.ui.listeners.DismissNotifier;
import xyz.calvevia.android.AndroidProgressCallback;
import xyz.calvevia.android.GameListEntry;
import xyz.calvevia.android.GameListModel;
import xyz.calvevia.cturnip.R;

/**
 * The app's own UI-thread runnable: kind 1 shows a progress callback error and wakes the caller on
 * dismiss, kind 3 finishes a cover download, kind 4 hands a finished game scan to the model.
 */
public final class e_2 implements Runnable {
  public final Object a;
  public final Object b;
  public final Object c;
  public final int kind;

  public e_2(Object a, Object b, Object c, int kind) {
    this.a = a;
    this.b = b;
    this.c = c;
    this.kind = kind;
  }

  @Override
  public void run() {
    switch (this.kind) {
      case 1: {
        AndroidProgressCallback callback = (AndroidProgressCallback) this.a;
        new AlertDialog.Builder(callback.activity)
            .setTitle(R.string.android_progress_callback_error)
            .setMessage((String) this.b)
            .setPositiveButton(R.string.android_progress_callback_ok, null)
            .setOnDismissListener(new DismissNotifier(this.c, 1))
            .show();
        return;
      }
      case 3: {
        ((AndroidProgressCallback) this.b).dismiss();
        ((CoverDownloadFragment) this.a).host.onCoversDownloaded();
        return;
      }
      default:
        ((GameListModel) this.a).onScanComplete((AndroidProgressCallback) this.b, (GameListEntry[]) this.c);
    }
  }
}
