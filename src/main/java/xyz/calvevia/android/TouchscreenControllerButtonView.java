/*
 * Shows one on-screen button as an image stretched to the view, swapping between the released and
 * pressed drawables as setDown changes down. The config name is looked up in
 * ControllerBindings.CONTROLS at the control index, so that index must be in range.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.widget.ImageView;

/**
 * One on-screen button. code is the bind index sent to the core, or the hotkey number for hotkey
 * buttons. A toggle button latches: each press flips it instead of holding it.
 */
public final class TouchscreenControllerButtonView extends ImageView {
  public final String configName;
  public final int control;
  public final int releasedImage;
  public final int pressedImage;
  /**
   * Stays -1 until assigned; nothing in this class sends or checks it.
   */
  public int code = -1;
  public boolean toggle;
  public boolean down;

  public TouchscreenControllerButtonView(Context context, int control, int releasedImage, int pressedImage) {
    super(context);
    this.configName = ControllerBindings.CONTROLS[control];
    this.control = control;
    this.releasedImage = releasedImage;
    this.pressedImage = pressedImage;
    setScaleType(ScaleType.FIT_XY);
    setImageResource(releasedImage);
  }

  public String getConfigName() {
    return configName;
  }

  /**
   * Only stores the flag; the latching itself is not done in this view.
   */
  public boolean getToggle() {
    return toggle;
  }

  public void setToggle(boolean toggle) {
    this.toggle = toggle;
  }

  public void setDown(boolean down) {
    this.down = down;
    setImageResource(down ? pressedImage : releasedImage);
  }
}
