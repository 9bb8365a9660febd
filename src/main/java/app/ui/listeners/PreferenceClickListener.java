/*
 * Handles clicks on two touchscreen-controller preferences, choosing the action by kind. Kind 0
 * opens a multi-choice dialog listing each controller button with its current toggle. Any other
 * kind hides the emulation settings when a host is present, then switches the controller to mode
 * 3. Both paths return true, reporting the click as handled.
 */
package app.ui.listeners;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import xyz.calvevia.android.ControllerBindings;
import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.TouchscreenControllerButtonView;
import xyz.calvevia.cturnip.R;

public final class PreferenceClickListener implements Preference.OnPreferenceClickListener {
    public final int kind;
    public final ControllerSettingsFragment.TouchscreenSettingsFragment fragment;


    public PreferenceClickListener(ControllerSettingsFragment.TouchscreenSettingsFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        switch (this.kind) {
            case 0:
                ControllerSettingsFragment.TouchscreenSettingsFragment buttonsFragment = this.fragment;
                ControllerBindings controllerView = buttonsFragment.host.touchscreenController;
                Context context = buttonsFragment.getContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Both arrays are sized from buttons and filled in iteration order, so index i in
                // the dialog is the i-th button; that index is what ControllerMultiChoiceListener
                // receives.
                CharSequence[] buttonNames = new CharSequence[controllerView.buttons.size()];
                boolean[] buttonToggles = new boolean[controllerView.buttons.size()];
                int i = 0;
                for (TouchscreenControllerButtonView next : controllerView.buttons) {
                    buttonNames[i] = next.getConfigName();
                    buttonToggles[i] = next.getToggle();
                    i++;
                }
                builder.setTitle(R.string.dialog_touchscreen_controller_buttons);
                builder.setMultiChoiceItems(buttonNames, buttonToggles, new ControllerMultiChoiceListener(controllerView, 0));
                builder.setNegativeButton(R.string.dialog_done, DialogButtonListener.action19);
                builder.create().show();
                return true;
            default:
                ControllerSettingsFragment.TouchscreenSettingsFragment touchscreenFragment = this.fragment;
                ControllerSettingsFragment.ControllerSettingsHost listener = touchscreenFragment.host.settingsHost;
                // Without a settings host, only the mode changes; the cast requires the host to be
                // an EmulationSettingsListener.
                if (listener != null) {
                    ((EmulationSettingsListener) listener).mFragment.setSettingsVisible(false);
                }
                // Mode 3 is the same mode DialogClickListener selects for position 3 of the
                // controller edit menu.
                touchscreenFragment.host.touchscreenController.setMode(3);
                return true;
        }
    }
}
