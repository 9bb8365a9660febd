/*
 * Handles three preference clicks on the touchscreen settings screen, selected by kind. Kind 0
 * shows the touchscreen controller's own dialog. Kind 1 hides the hosting settings and puts the
 * touchscreen controller into mode 2. Any other kind asks for confirmation before resetting the
 * layout. Every branch returns true, which marks the click as handled.
 */
package app.ui.listeners;

import androidx.preference.Preference;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.cturnip.R;

public final class ControllerSettingsClickListener implements Preference.OnPreferenceClickListener {
    public final int kind;
    public final ControllerSettingsFragment.TouchscreenSettingsFragment owner;
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        switch(kind) {
            case 0:
            {
                ControllerSettingsFragment.TouchscreenSettingsFragment fragment = owner;
                fragment.host.touchscreenController.createDialogBuilder(fragment.getContext()).create().show();
                return true;
            }
            case 1:
            {
                ControllerSettingsFragment.TouchscreenSettingsFragment fragment = owner;
                // The settings are hidden only when a settings host exists, but the mode change
                // below happens either way. A host of any type other than
                // EmulationSettingsListener throws a ClassCastException.
                if (fragment.host.settingsHost != null)
                    ((EmulationSettingsListener)fragment.host.settingsHost).mFragment.setSettingsVisible(false);
                fragment.host.touchscreenController.setMode(2);
                return true;
            }
            default:
            {
                // Reset touchscreen layout
                ControllerSettingsFragment host = owner.host;
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(host.getContext());
                builder.setTitle(R.string.touchscreen_reset_layout);
                builder.setMessage(R.string.touchscreen_reset_layout_confirm);
                // The reset runs only on Yes, through ControllerResetClickListener kind 0. Cancel
                // uses the shared action2 listener.
                builder.setPositiveButton(R.string.dialog_yes, new ControllerResetClickListener(host, 0));
                builder.setNegativeButton(R.string.dialog_cancel, DialogButtonListener.action2);
                builder.create().show();
                return true;
            }
        }
        
    }
    public ControllerSettingsClickListener(ControllerSettingsFragment.TouchscreenSettingsFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
}
