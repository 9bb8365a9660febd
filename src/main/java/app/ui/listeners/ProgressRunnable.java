package app.ui.listeners;

import android.os.Vibrator;

import xyz.calvevia.android.AndroidProgressCallback;
import xyz.calvevia.android.NativeLibrary;

/**
 * mArg picks the mode. 0 sets the dialog maximum to mCode, then calls showIfDelayed. Otherwise
 * instance must be a Vibrator and mCode is the intensity.
 */
public final class ProgressRunnable implements Runnable {
  public final Object instance;
  public final int mArg;
  public final int mCode;

  public ProgressRunnable(Object param, int code, int arg) {
    this.mArg = arg;
    this.instance = param;
    this.mCode = code;
  }

  @Override
  public void run() {
    switch (this.mArg) {
      case 0:
        AndroidProgressCallback androidProgressCallback = (AndroidProgressCallback) this.instance;
        int i = this.mCode;
        androidProgressCallback.dialog.setMax(i);
        androidProgressCallback.showIfDelayed();
        return;
      default:
        NativeLibrary.vibrateAtIntensity((Vibrator) this.instance, this.mCode);
    }
  }
}
