package tasks;

import android.app.Activity;

import app.ui.listeners.DataImporter;
import xyz.calvevia.android.AndroidProgressCallback;

/**
 * Kind 1 sets the progress dialog message (UI thread); kind 2 runs an import into the data
 * directory (background), asking before existing files are replaced.
 */
public final class StatusTextRunnable implements Runnable {
  public final Object target;
  public final Object arg;
  public final int kind;

  public StatusTextRunnable(Object target, Object arg, int kind) {
    this.target = target;
    this.arg = arg;
    this.kind = kind;
  }

  @Override
  public void run() {
    switch (this.kind) {
      case 1: {
        AndroidProgressCallback callback = (AndroidProgressCallback) this.target;
        callback.dialog.setMessage((String) this.arg);
        callback.showIfDelayed();
        return;
      }
      default:
        ((DataImporter.ImportTask) this.target).importToData((Activity) this.arg, 0, true, false);
    }
  }
}
