package app.ui.listeners;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.cturnip.R;

/**
 * Rebuilds the pad binding preferences when the controller type changes, and asks for confirmation
 * before clearing bindings.
 */
public final class ControllerSettingsListener implements Preference.d, Preference.e_2
{
    public final ControllerSettingsFragment.PadSettingsFragment settingsHost;

    public ControllerSettingsListener(ControllerSettingsFragment.PadSettingsFragment settingsHost)
    {
        this.settingsHost = settingsHost;
    }

    @Override
    public final void c(Object newValue)
    {
        ControllerSettingsFragment.PadSettingsFragment host = this.settingsHost;
        // Old bindings are removed first so preferences for the previous type do not linger beside
        // the new ones.
        host.removePadBindingPreferences();
        host.addPadBindingPreferences(newValue.toString());
    }

    @Override
    public final boolean d(Preference preference)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.settingsHost.getContext());
        builder.c(R.string.controller_settings_clear_controller_bindings_confirm);
        builder.g(R.string.main_activity_yes, new ConfirmDialogListener(this.settingsHost, 1));
        builder.e(R.string.main_activity_no, ClickHandler.CLICK_NO);
        builder.a().show();
        // Returning true marks the click as handled.
        return true;
    }
}
