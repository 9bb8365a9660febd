/*
 * Handles clicks and changes on the per-game controller settings screen. Any change, whatever the
 * kind, notifies the host's completion listener if one is set. A click with kind 0 resets the game
 * to the global settings straight away. A click with any other kind asks first, and loads an input
 * profile only on Yes, through ControllerResetClickListener kind 1.
 */
package app.ui.listeners;

import androidx.preference.Preference;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.cturnip.R;

public final class LoadProfileClickListener implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    public final int kind;
    public final ControllerSettingsFragment.GameSettingsFragment owner;
    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        if (owner.host.completionListener != null)
            owner.host.completionListener.onComplete();
        // Returning true accepts the new value, so the preference stores it.
        return true;
    }
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        switch(kind) {
            case 0:
            {
                owner.resetToGlobalSettings();
                return true;
            }
            default:
            {
                ControllerSettingsFragment host = owner.host;
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(host.getContext());
                builder.setTitle(R.string.load_input_profile);
                builder.setMessage(R.string.load_input_profile_warning);
                builder.setPositiveButton(R.string.dialog_yes, new ControllerResetClickListener(host, 1));
                // Choosing No only closes the dialog through the shared action3 listener.
                builder.setNegativeButton(R.string.dialog_no, DialogButtonListener.action3);
                builder.create().show();
                return true;
            }
        }
        
    }
    public LoadProfileClickListener(ControllerSettingsFragment.GameSettingsFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
}
