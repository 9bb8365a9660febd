/*
 * Forwards each seek bar progress change to ControllerBindings.applySeekProgress for the overlay;
 * tracking start and stop do nothing.
 */
package app.ui.listeners;

import android.widget.SeekBar;

import xyz.calvevia.android.ControllerBindings;

public final class SeekBarProgressListener implements SeekBar.OnSeekBarChangeListener {
  public final ControllerBindings overlay;

  public SeekBarProgressListener(ControllerBindings overlay) {
    this.overlay = overlay;
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // fromUser is ignored, so progress set by code is applied the same as a drag.
    ControllerBindings.applySeekProgress(this.overlay, progress);
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar) {
  }
}
