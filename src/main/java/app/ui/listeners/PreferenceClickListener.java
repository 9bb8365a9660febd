package app.ui.listeners;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.TouchscreenControllerButtonView;
import xyz.calvevia.android.TouchscreenControllerView;
import xyz.calvevia.cturnip.R;

/**
 * Kind 0 opens the button chooser. Any other kind puts the touchscreen controller into mode 3.
 */
public final class PreferenceClickListener implements Preference.OnPreferenceClickListener {
    public final int kind;
    public final ControllerSettingsFragment.TouchscreenButtonsFragment fragment;


    public PreferenceClickListener(ControllerSettingsFragment.TouchscreenButtonsFragment fragment, int i) {
        this.kind = i;
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        switch (this.kind) {
            case 0:
                ControllerSettingsFragment.TouchscreenButtonsFragment buttonsFragment = this.fragment;
                TouchscreenControllerView controllerView = buttonsFragment.host.touchscreenController;
                Context context = buttonsFragment.getContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Both arrays are filled in buttonViews iteration order, so dialog index i refers
                // to the i-th button view.
                CharSequence[] strArr = new CharSequence[controllerView.buttonViews.size()];
                boolean[] zArr = new boolean[controllerView.buttonViews.size()];
                int i = 0;
                for (TouchscreenControllerButtonView next : controllerView.buttonViews) {
                    strArr[i] = next.getConfigName();
                    zArr[i] = next.getToggle();
                    i++;
                }
                builder.j(R.string.dialog_touchscreen_controller_buttons);
                builder.setMultiChoiceItems(strArr, zArr, new ControllerMultiChoiceListener(controllerView, 0));
                builder.e(R.string.dialog_done, DoneButtonListener.DONE_LISTENER);
                builder.a().show();
                return true;
            default:
                ControllerSettingsFragment.TouchscreenFragment touchscreenFragment = this.fragment;
                ControllerSettingsFragment.Listener listener = touchscreenFragment.host.settingsHost;
                // Without a settings host, only the mode change happens.
                if (listener != null) {
                    ((EmulationSettingsListener) listener).owner.setOptionsEnabled(false);
                }
                touchscreenFragment.host.touchscreenController.setMode(3);
                return true;
        }
    }
}
