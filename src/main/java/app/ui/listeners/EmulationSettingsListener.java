/*
 * Routes preference changes and controller settings callbacks back to a MenuDialogFragment. A
 * reset reloads settings into the emulation activity and then shows controller settings again. A
 * completed action only shows them again. Any preference change clears the activity's
 * digitalStickMode flag.
 */
package app.ui.listeners;

import androidx.preference.Preference;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.EmulationActivity;

public final class EmulationSettingsListener implements Preference.OnPreferenceChangeListener, ControllerSettingsFragment.ActionCallback, ControllerSettingsFragment.ControllerSettingsHost, ControllerSettingsFragment.ResetCallback {
  public final EmulationActivity.MenuDialogFragment mFragment;

  public EmulationSettingsListener(EmulationActivity.MenuDialogFragment menuDialogFragment) {
    this.mFragment = menuDialogFragment;
  }

  @Override
  public void onReset() {
    EmulationActivity emulationActivity = this.mFragment.activity;
    // Settings are reloaded first, so the reopened controller settings show the values after the
    // reset.
    EmulationActivity.reloadSettings(emulationActivity);
    this.mFragment.showControllerSettings();
  }

  @Override
  public void onComplete() {
    this.mFragment.showControllerSettings();
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    this.mFragment.activity.digitalStickMode = false;
    // Returning true lets the preference store the new value.
    return true;
  }
}
