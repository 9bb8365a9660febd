package app.ui.listeners;

import android.os.Vibrator;

import xyz.calvevia.android.AndroidProgressCallback;
import xyz.calvevia.android.NativeLibrary;

/**
 * kind picks the mode. 0 sets the dialog maximum to value, then calls showIfDelayed. Otherwise
 * target must be a Vibrator and value is the intensity.
 */
public final class ProgressRunnable implements Runnable {
  public final Object target;
  public final int kind;
  public final int value;

  public ProgressRunnable(Object target, int value, int kind) {
    this.kind = kind;
    this.target = target;
    this.value = value;
  }

  @Override
  public void run() {
    switch (this.kind) {
      case 0:
        AndroidProgressCallback androidProgressCallback = (AndroidProgressCallback) this.target;
        androidProgressCallback.dialog.setMax(this.value);
        androidProgressCallback.showIfDelayed();
        return;
      default:
        NativeLibrary.vibrateAtIntensity((Vibrator) this.target, this.value);
    }
  }
}
