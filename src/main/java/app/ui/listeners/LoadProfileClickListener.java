package app.ui.listeners;

import androidx.preference.Preference;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.cturnip.R;

public final class LoadProfileClickListener implements Preference.e_2, Preference.d {
    public final int kind;
    public final ControllerSettingsFragment.GameSettingsFragment owner;
    @Override
    public final void c(Object newValue) {
        // Completion is notified for every kind.
        if (owner.host.completionListener != null)
            owner.host.completionListener.onCompleted();
    }
    @Override
    public final boolean d(Preference preference) {
        switch(kind) {
            // Kind 0 resets to global settings at once, without a prompt.
            case 0:
            {
                owner.resetToGlobalSettings();
                return true;
            }
            // Other kinds confirm first, and ControllerResetClickListener kind 1 loads the profile
            // on Yes.
            default:
            {
                ControllerSettingsFragment host = owner.host;
                androidx.appcompat.app.d.a_2 builder = new androidx.appcompat.app.d.a_2(host.getContext());
                builder.j(R.string.load_input_profile);
                builder.c(R.string.load_input_profile_warning);
                builder.g(R.string.dialog_yes, new ControllerResetClickListener(host, 1));
                builder.e(R.string.dialog_no, DialogButtonListener.action3);
                builder.a().show();
                return true;
            }
        }
        
    }
    public LoadProfileClickListener(ControllerSettingsFragment.GameSettingsFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
}
