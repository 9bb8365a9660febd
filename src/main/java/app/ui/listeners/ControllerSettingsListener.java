/*
 * Rebuilds the pad page when a pad preference changes, and asks for confirmation before clearing
 * bindings when a preference is clicked; both paths act on the one settings page held in
 * settingsHost.
 */
package app.ui.listeners;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.cturnip.R;

public final class ControllerSettingsListener implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{
    public final ControllerSettingsFragment.PadSettingsFragment settingsHost;

    public ControllerSettingsListener(ControllerSettingsFragment.PadSettingsFragment settingsHost)
    {
        this.settingsHost = settingsHost;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue)
    {
        ControllerSettingsFragment.PadSettingsFragment host = this.settingsHost;
        // Clearing first keeps rows built for the previous value from staying beside the rebuilt
        // set.
        host.clearPadPreferences();
        host.populatePadPreferences(newValue.toString());
        // Returning true tells the preference to keep newValue.
        return true;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.settingsHost.getContext());
        builder.setMessage(R.string.controller_settings_clear_controller_bindings_confirm);
        // Only Yes acts, through ConfirmClickListener in mode 1 on the same page; No goes to a
        // shared click handler.
        builder.setPositiveButton(R.string.main_activity_yes, new ConfirmClickListener(this.settingsHost, 1));
        builder.setNegativeButton(R.string.main_activity_no, ClickHandler.CLICK_3);
        builder.create().show();
        return true;
    }
}
