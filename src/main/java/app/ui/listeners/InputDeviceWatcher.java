/*
 * Keeps the emulation screen's input handling current as controllers come and go. Adding, removing
 * or changing any input device logs the device id, has the surface view refresh its device list,
 * then updates the touchscreen controller.
 */
package app.ui.listeners;

import android.hardware.input.InputManager;
import android.util.Log;

import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.FileHelper;

public final class InputDeviceWatcher implements InputManager.InputDeviceListener {

  public final EmulationActivity activity;

  public InputDeviceWatcher(EmulationActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onInputDeviceRemoved(int deviceId) {
    Log.i("EmulationActivity", FileHelper.format("InputDeviceRemoved %d", deviceId));
    // All three callbacks refresh the devices before updating the touchscreen controller; keep
    // that order the same in all of them when changing one.
    activity.surfaceView.refreshInputDevices();
    activity.updateTouchscreenController();
  }

  @Override
  public void onInputDeviceAdded(int deviceId) {
    Log.i("EmulationActivity", FileHelper.format("InputDeviceAdded %d", deviceId));
    activity.surfaceView.refreshInputDevices();
    activity.updateTouchscreenController();
  }

  @Override
  public void onInputDeviceChanged(int deviceId) {
    Log.i("EmulationActivity", FileHelper.format("InputDeviceChanged %d", deviceId));
    activity.surfaceView.refreshInputDevices();
    activity.updateTouchscreenController();
  }
}
