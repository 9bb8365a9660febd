/*
 * Handles changes and clicks on the per-game pad settings. As a change listener, kind 0 switches
 * whether the game uses its own controller settings, and any other kind only notifies the
 * completion listener. As a click listener, kind 1 confirms a reset to the default settings, and
 * any other kind, including 0, opens the input profile dialog. Every path returns true.
 */
package app.ui.listeners;

import androidx.preference.Preference;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.cturnip.R;

public final class PadSettingsChangeListener implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    public final int kind;
    public final ControllerSettingsFragment.GameSettingsFragment owner;
    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        switch(kind) {
            case 0:
            {
                ControllerSettingsFragment.GameSettingsFragment fragment = this.owner;
                boolean enable = (boolean) newValue;
                // Example: turning the option on while "Pad/GameSettingsInitialized" is still
                // false resets the game to the global settings instead of writing the flag.
                // Turning it off, or on after initialization, writes the flag and notifies the
                // reset listener.
                if (!enable || fragment.host.gameSettings.getBoolean("Pad/GameSettingsInitialized", false)) {
                    fragment.host.gameSettings.putBoolean("Pad/UseGameSettingsForController", enable);
                    if (fragment.host.resetListener != null)
                        fragment.host.resetListener.onReset();
                } else {
                    fragment.resetToGlobalSettings();
                }
                break;
            }
            default:
            {
                if (owner.host.completionListener != null)
                    owner.host.completionListener.onComplete();
                break;
            }
        }
        
        // Every change is accepted, whichever branch ran.
        return true;
    }
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        switch(kind) {
            case 1:
            {
                ControllerSettingsFragment host = owner.host;
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(host.getContext());
                builder.setTitle(R.string.set_default_settings_title);
                builder.setMessage(R.string.controller_settings_reset_confirm);
                // The reset runs only on Yes, through ControllerResetClickListener kind 2. Cancel
                // uses the shared action4 listener.
                builder.setPositiveButton(R.string.dialog_yes, new ControllerResetClickListener(host, 2));
                builder.setNegativeButton(R.string.dialog_cancel, DialogButtonListener.action4);
                builder.create().show();
                return true;
            }
            default:
            {
                owner.host.showInputProfileDialog(false);
                return true;
            }
        }
    }
    public PadSettingsChangeListener(ControllerSettingsFragment.GameSettingsFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
}
