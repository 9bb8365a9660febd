package app.ui.listeners;

import androidx.preference.Preference;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.cturnip.R;

/**
 * Serves two preference callbacks; kind picks the branch, so each instance is built for one
 * preference.
 */
public final class PadSettingsChangeListener implements Preference.d, Preference.e_2 {
    public final int kind;
    public final ControllerSettingsFragment.GameSettingsFragment owner;
    @Override
    public final void c(Object newValue) {
        switch(kind) {
            case 0:
            {
                ControllerSettingsFragment.GameSettingsFragment fragment = this.owner;
                boolean enable = (boolean) newValue;
                // Turning the per-game option off is written straight away. Turning it on writes
                // the flag only once Pad/GameSettingsInitialized is true; otherwise
                // resetToGlobalSettings runs instead and the flag is not written here.
                if (!enable || fragment.host.gameSettings.a("Pad/GameSettingsInitialized", false)) {
                    fragment.host.gameSettings.f("Pad/UseGameSettingsForController", enable);
                    if (fragment.host.resetListener != null)
                        fragment.host.resetListener.onSettingsReset();
                } else {
                    fragment.resetToGlobalSettings();
                }
                break;
            }
            // Any kind other than 0 only notifies the completion listener, if one is set.
            default:
            {
                if (owner.host.completionListener != null)
                    owner.host.completionListener.onCompleted();
                break;
            }
        }
        
    }
    @Override
    public final boolean d(Preference preference) {
        switch(kind) {
            // Kind 1 asks for confirmation first, and ControllerResetClickListener kind 2 does the
            // reset on Yes.
            case 1:
            {
                ControllerSettingsFragment host = owner.host;
                androidx.appcompat.app.d.a_2 builder = new androidx.appcompat.app.d.a_2(host.getContext());
                builder.j(R.string.set_default_settings_title);
                builder.c(R.string.controller_settings_reset_confirm);
                builder.g(R.string.dialog_yes, new ControllerResetClickListener(host, 2));
                builder.e(R.string.dialog_cancel, DialogButtonListener.action4);
                builder.a().show();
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
