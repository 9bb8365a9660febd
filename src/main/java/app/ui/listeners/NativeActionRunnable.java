package app.ui.listeners;

import xyz.calvevia.android.NativeLibrary;

/**
 * Two shared instances cover both kinds: primary closes the pause menu, secondary reports a game
 * change. Any kind other than 0 behaves like secondary.
 */
public final class NativeActionRunnable implements Runnable {
  public static final NativeActionRunnable primary;
  public static final NativeActionRunnable secondary;
  public final int kind;

  static {
    primary = new NativeActionRunnable(0);
    secondary = new NativeActionRunnable(1);
  }

  public NativeActionRunnable(int kind) {
    this.kind = kind;
  }

  @Override
  public void run() {
    switch (this.kind) {
      case 0:
        NativeLibrary.runClosePauseMenu();
        return;
      default:
        NativeLibrary.notifyGameChanged();
    }
  }
}
