package app.ui.listeners;

import android.hardware.input.InputManager;
import android.util.Log;

import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.FileHelper;

/**
 * Every device event, whatever its kind, refreshes the surface view's device list first and then
 * updates the touchscreen controller, so the update always runs after the refresh.
 */
public final class InputDeviceWatcher implements InputManager.InputDeviceListener {

  public final EmulationActivity activity;

  public InputDeviceWatcher(EmulationActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onInputDeviceRemoved(int i) {
    Log.i("EmulationActivity", FileHelper.format("InputDeviceRemoved %d", i));
    activity.surfaceView.refreshInputDevices();
    activity.updateTouchscreenController();
  }

  @Override
  public void onInputDeviceAdded(int i) {
    Log.i("EmulationActivity", FileHelper.format("InputDeviceAdded %d", i));
    activity.surfaceView.refreshInputDevices();
    activity.updateTouchscreenController();
  }

  @Override
  public void onInputDeviceChanged(int i) {
    Log.i("EmulationActivity", FileHelper.format("InputDeviceChanged %d", i));
    activity.surfaceView.refreshInputDevices();
    activity.updateTouchscreenController();
  }
}
