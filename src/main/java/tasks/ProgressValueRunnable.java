package tasks;

import xyz.calvevia.android.AndroidProgressCallback;

/**
 * Sets the progress bar value on the UI thread, then shows the dialog if the delay has passed.
 */
public final class ProgressValueRunnable implements Runnable {
  public final AndroidProgressCallback callback;
  public final int value;
  public final int kind;

  public ProgressValueRunnable(AndroidProgressCallback callback, int value, int kind) {
    this.callback = callback;
    this.value = value;
    this.kind = kind;
  }

  @Override
  public void run() {
    this.callback.dialog.setProgress(this.value);
    this.callback.showIfDelayed();
  }
}
