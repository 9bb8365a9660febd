/*
 * Serves tab titles, preference clicks and a reset callback for the settings screens and the
 * emulation menu, so one class can be handed to each of those APIs. kind chooses the branch in
 * every method, and each branch reads owner as the type it needs.
 */
package callbacks;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.ui.listeners.ClickHandler;
import app.ui.listeners.DialogClickListener;
import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.GamePropertiesFragment;
import xyz.calvevia.android.SettingsFragment;
import xyz.calvevia.cturnip.R;

/**
 * One listener for several owners. kind decides which type owner is cast to, so a kind paired with
 * the wrong owner throws ClassCastException.
 */
public final class BoundClickListener implements TabLayoutMediator.TabConfigurationStrategy,
        Preference.OnPreferenceClickListener, ControllerSettingsFragment.ResetCallback {
    public final int kind;
    /**
     * Cast in each method to the type its kind expects, with no check first.
     */
    public final Object owner;

    public BoundClickListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onConfigureTab(TabLayout.Tab tab, int position) {
        switch (kind) {
            case 7:
            {
                // Titles of the settings tabs, in page order.
                final int[] titles = {R.string.settings_tab_general, R.string.settings_tab_system,
                        R.string.settings_tab_graphics, R.string.settings_tab_audio,
                        R.string.settings_tab_memory_cards, R.string.settings_tab_controllers,
                        R.string.settings_tab_bios, R.string.settings_tab_achievements,
                        R.string.settings_tab_advanced};
                // position indexes the table directly, so the pager must have no more than its
                // nine pages.
                tab.setText(titles[position]);
                break;
            }
            default:
            {
                // Controller settings: the settings and touchscreen pages, the pads, then USB 1,
                // USB 2 and the hotkeys.
                final ControllerSettingsFragment fragment = (ControllerSettingsFragment) owner;
                // Positions past the two fixed pages are offset by 2. With portCount 2, positions
                // 2 and 3 take portTitles[0] and [1], and positions 4 and 5 become USB 1 and USB 2
                // (4 - 1 - 2 = 1). Position 6 and later are hotkeys.
                if (position == 0)
                    tab.setText(R.string.controller_settings_tab_settings);
                else if (position == 1)
                    tab.setText(R.string.controller_settings_tab_touchscreen);
                else if (position - 2 < fragment.portCount)
                    tab.setText(fragment.portTitles[position - 2]);
                else if (position - 2 - fragment.portCount < 2)
                    tab.setText(fragment.getString(R.string.controller_settings_tab_usb, position - 1 - fragment.portCount));
                else
                    tab.setText(R.string.controller_settings_tab_hotkeys);
                break;
            }
        }
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        switch (kind) {
            case 8:
            {
                SettingsFragment.BiosSettingsFragment fragment = (SettingsFragment.BiosSettingsFragment) owner;
                // Any openable file may be picked; the result comes back to the fragment's
                // onActivityResult under its importRequestCode.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                fragment.startActivityForResult(Intent.createChooser(intent,
                        fragment.getString(R.string.settings_import_bios)), fragment.importRequestCode);
                return true;
            }
            case 5:
            {
                // Clears the disc image chosen for an executable.
                GamePropertiesFragment.GameSummaryPreferenceFragment fragment = (GamePropertiesFragment.GameSummaryPreferenceFragment) owner;
                // The key is removed from the game's settings file and the summary is redrawn, so
                // the row matches the file.
                fragment.parent.settingsFile.removeKey("EmuCore/DiscPath");
                fragment.updateDiscPathSummary();
                return true;
            }
            case 4:
            {
                // Achievements entry of the emulation menu's achievements page.
                EmulationActivity.AchievementMenuFragment fragment = (EmulationActivity.AchievementMenuFragment) owner;
                // The menu closes first, then the achievements list is shown for the fragment's
                // activity.
                fragment.menuDialog.dismissMenu(false);
                EmulationActivity.showAchievements(fragment.activity);
                return true;
            }
            default:
            {
                // kind 3: clear the bindings of a USB page, after asking.
                ControllerSettingsFragment.UsbDeviceFragment fragment = (ControllerSettingsFragment.UsbDeviceFragment) owner;
                // Nothing is cleared here. The Yes button hands the page to DialogClickListener
                // kind 3, and No goes to ClickHandler.CLICK_5.
                new AlertDialog.Builder(fragment.getContext())
                        .setMessage(R.string.controller_settings_clear_controller_bindings_confirm)
                        .setPositiveButton(R.string.dialog_yes, new DialogClickListener(fragment, 3))
                        .setNegativeButton(R.string.dialog_no, ClickHandler.CLICK_5)
                        .create().show();
                return true;
            }
        }
    }

    @Override
    public final void onReset() {
        // kind 1: the controller settings activity rebuilds its screen from the new settings.
        ((Activity) owner).recreate();
    }
}
