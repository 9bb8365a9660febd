package app.ui.listeners;

import android.view.MotionEvent;
import android.view.View;

import xyz.calvevia.android.ControllerBindings;

public final class OverlayTouchListenerAlt implements View.OnTouchListener {
  public final ControllerBindings overlay;

  public OverlayTouchListenerAlt(ControllerBindings overlay) {
    this.overlay = overlay;
  }

  @Override
  public final boolean onTouch(View v, MotionEvent event) {
    ControllerBindings overlay = this.overlay;
    // Mode 1 goes to handleLightGunTouch and any other mode to handleTouch; returns whether the
    // touch was consumed.
    return overlay.mode != 1 ? overlay.handleTouch(event) : overlay.handleLightGunTouch(event);
  }
}
