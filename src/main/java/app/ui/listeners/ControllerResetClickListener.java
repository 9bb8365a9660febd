/*
 * Runs the action behind a controller settings dialog click, chosen by kind: 0 resets the
 * on-screen touchscreen controller, 1 opens the input profile dialog, and any other value rewrites
 * the touchscreen and per-pad binding preferences to defaults. The default branch writes
 * everything through one editor and commits it. It then calls NativeLibrary.setDefaultPadSettings,
 * shows a toast and lets the fragment's resetListener rebuild the screen.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import xyz.calvevia.android.ControllerBindings;
import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.cturnip.R;

public final class ControllerResetClickListener implements DialogInterface.OnClickListener {
  public final int kind;
  /**
   * Fragment whose touchscreen controller, context, profile dialog and resetListener the branches
   * use.
   */
  public final ControllerSettingsFragment settingsHost;

  public ControllerResetClickListener(ControllerSettingsFragment settingsHost, int kind) {
    this.kind = kind;
    this.settingsHost = settingsHost;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // The clicked button index is ignored; only kind decides the action.
    switch (this.kind) {
      case 0: {
        ControllerSettingsFragment settingsHost = this.settingsHost;
        settingsHost.touchscreenController.reset();
        Toast.makeText(settingsHost.getContext(), R.string.touchscreen_layout_reset, Toast.LENGTH_LONG).show();
        break;
      }
      case 1: {
        ControllerSettingsFragment settingsHost = this.settingsHost;
        settingsHost.showInputProfileDialog(true);
        break;
      }
      default: {
        // Restore the default touchscreen and per-pad binding settings.
        ControllerSettingsFragment fragment = this.settingsHost;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(fragment.getContext());
        SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putInt("TouchscreenController/Opacity", 75);
        edit.putInt("TouchscreenController/AutoHideTime", 0);
        // PortIndex and View are stored as strings while the other values are ints and booleans,
        // so reading them back with a getter of another type throws ClassCastException.
        edit.putString("TouchscreenController/PortIndex", "0");
        edit.putString("TouchscreenController/View", "analog_stick");
        edit.putBoolean("TouchscreenController/AutoHide", false);
        edit.putBoolean("TouchscreenController/TouchGliding", false);
        edit.putBoolean("TouchscreenController/HapticFeedback", false);
        edit.putBoolean("TouchscreenController/BindToRightStick", false);
        String[] pads = ControllerBindings.LAYOUTS;
        // The bounds 4, 2 and 27 need LAYOUTS, LAYOUT_VARIANTS and CONTROLS to have at least that many items, or
        // the lookups throw. 4 pads × 2 ports × 27 buttons = 216 combinations, with four keys each
        // = 864 writes.
        for (int i = 0; i < 4; i++) {
          String pad = pads[i];
          String[] ps = ControllerBindings.LAYOUT_VARIANTS;
          for (int j = 0; j < 2; j++) {
            String port = ps[j];
            String[] bs = ControllerBindings.CONTROLS;
            for (int k = 0; k < 27; k++) {
              String button = bs[k];
              // Visibility comes from isControlVisibleByDefault for each button, position is
              // zeroed and scale set to 1.0, so every control returns to its default place and
              // size for each pad and port.
              edit.putBoolean(ControllerBindings.getControlVisibleKey(pad, button, port), ControllerBindings.isControlVisibleByDefault(button));
              edit.putFloat(ControllerBindings.getControlXKey(pad, button, port), 0.0f);
              edit.putFloat(ControllerBindings.getControlYKey(pad, button, port), 0.0f);
              edit.putFloat(ControllerBindings.getControlScaleKey(pad, button, port), 1.0f);
            }
          }
          String[] bs = ControllerBindings.CONTROLS;
          // Toggle keys take no port, so they are written once per pad outside the port loop: 4 ×
          // 27 = 108 more writes, 972 in all.
          for (int l = 0; l < 27; l++) {
            edit.putBoolean(ControllerBindings.getControlToggleKey(pad, bs[l]), false);
          }
        }
        // commit writes synchronously, so the values are stored before the native call and the
        // toast that follow.
        edit.commit();
        NativeLibrary.setDefaultPadSettings();
        Toast.makeText(fragment.getContext(), R.string.controller_settings_reset_done, Toast.LENGTH_LONG).show();
        // The open pages still show the old values; the screen is rebuilt as after a profile load.
        if (fragment.resetListener != null)
          fragment.resetListener.onReset();
      }
    }
  }
}
