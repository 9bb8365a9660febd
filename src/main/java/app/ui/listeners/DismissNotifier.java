/*
 * Wakes one thread waiting on a shared object when a dialog closes. Kind 0 expects a ResultHolder,
 * and any other kind notifies whatever object it was given.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import xyz.calvevia.android.AndroidProgressCallback;

public final class DismissNotifier implements DialogInterface.OnDismissListener {
  public final Object data;
  public final int kind;

  public DismissNotifier(Object data, int kind) {
    this.kind = kind;
    this.data = data;
  }

  @Override
  public void onDismiss(DialogInterface dialogInterface) {
    switch (this.kind) {
      case 0:
        // Kind 0 requires data to be a ResultHolder; any other type throws ClassCastException.
        AndroidProgressCallback.ResultHolder resultHolder = (AndroidProgressCallback.ResultHolder) this.data;
        // notify must be called while holding the object's monitor; otherwise it throws
        // IllegalMonitorStateException.
        synchronized (resultHolder) {
          // Only one waiting thread is woken, and any others stay blocked.
          resultHolder.notify();
        }
        return;
      default:
        Object lock = this.data;
        synchronized (lock) {
          lock.notify();
        }
    }
  }
}
