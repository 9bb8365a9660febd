/*
 * Draws an analog stick as a base filling the square view and a knob offset by axisX and axisY,
 * each in [-1, 1]. setValue turns a touch position into those values and requests a redraw, and
 * onDraw then picks the pressed or released knob image by down.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import xyz.calvevia.cturnip.R;

/**
 * An analog stick: a base and a knob that follows the finger. codes hold the bind indices of the
 * up, right, down and left half axes (-1 when the pad has none).
 */
public final class TouchscreenControllerAxisView extends View {
  public final String configName;
  public final int control;
  public final int[] codes = new int[] {-1, -1, -1, -1};
  public final Drawable base;
  public final Drawable releasedStick;
  public final Drawable pressedStick;
  public boolean down;
  public float axisX;
  public float axisY;

  public TouchscreenControllerAxisView(Context context, int control) {
    super(context);
    this.configName = ControllerBindings.CONTROLS[control];
    this.control = control;
    base = context.getDrawable(R.drawable.ic_controller_analog_base);
    releasedStick = context.getDrawable(R.drawable.ic_controller_analog_stick);
    pressedStick = context.getDrawable(R.drawable.ic_controller_analog_stick_pressed);
  }

  public String getConfigName() {
    return configName;
  }

  /** Sets the stick from a touch at (px, py) in this view, or centres it when down is false. */
  public void setValue(boolean down, float px, float py) {
    this.down = down;
    float radius = getWidth() / 2.0f;
    // Both axes are scaled by half the width, so the view is taken as square: for width 200, px
    // 150 gives 0.5 and px -20 gives -1.2, clamped to -1.
    axisX = down ? Math.max(-1.0f, Math.min(1.0f, (px - radius) / radius)) : 0.0f;
    axisY = down ? Math.max(-1.0f, Math.min(1.0f, (py - radius) / radius)) : 0.0f;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int size = getWidth();
    base.setBounds(0, 0, size, size);
    base.draw(canvas);
    Drawable stick = down ? pressedStick : releasedStick;
    int half = size / 4;
    // The knob is half the view wide and moves at most a quarter of it: for size 200 and axisX 1,
    // cx is 150 and the knob spans 100 to 200.
    int cx = (int) (size / 2.0f + axisX * size / 4.0f);
    int cy = (int) (size / 2.0f + axisY * size / 4.0f);
    stick.setBounds(cx - half, cy - half, cx + half, cy + half);
    stick.draw(canvas);
  }
}
