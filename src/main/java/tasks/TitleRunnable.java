package tasks;

import xyz.calvevia.android.AndroidProgressCallback;

/**
 * Sets the progress dialog title on the UI thread, then shows the dialog if the delay has passed.
 */
public final class TitleRunnable implements Runnable {
  public final AndroidProgressCallback callback;
  public final String title;
  public final int kind;

  public TitleRunnable(AndroidProgressCallback callback, String title, int kind) {
    this.callback = callback;
    this.title = title;
    this.kind = kind;
  }

  @Override
  public void run() {
    this.callback.dialog.setTitle(this.title);
    this.callback.showIfDelayed();
  }
}
