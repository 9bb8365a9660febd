package app.ui.listeners;

import android.view.MotionEvent;
import android.view.View;

import xyz.calvevia.android.ControllerBindings;

public final class OverlayTouchListener implements View.OnTouchListener {
  public final ControllerBindings overlay;

  public OverlayTouchListener(ControllerBindings overlay) {
    this.overlay = overlay;
  }

  @Override
  public final boolean onTouch(View v, MotionEvent event) {
    ControllerBindings overlay = this.overlay;
    // Mode 1 routes touches to handleLightGunTouch and every other mode to handleTouch; the result
    // says whether the event was consumed.
    return overlay.mode != 1 ? overlay.handleTouch(event) : overlay.handleLightGunTouch(event);
  }
}
