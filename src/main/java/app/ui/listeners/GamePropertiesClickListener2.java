/*
 * Handles clicks on three per-game preferences, chosen by mode: 0 opens a chooser for the game's
 * input profile, 1 runs copyDefaultsFromXml from the default shared preferences into the game's
 * settings file for three preference screens, and any other mode resets the game's settings.
 */
package app.ui.listeners;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import java.util.List;

import xyz.calvevia.android.GamePropertiesFragment;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.cturnip.R;

public final class GamePropertiesClickListener2 implements Preference.OnPreferenceClickListener
{
    public final int mode;
    public final GamePropertiesFragment.GeneralSettingsFragment settingsFragment;

    public GamePropertiesClickListener2(GamePropertiesFragment.GeneralSettingsFragment settingsFragment, int mode)
    {
        this.mode = mode;
        this.settingsFragment = settingsFragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference)
    {
        switch (this.mode)
        {
            case 0:
            {
                // The returned list is inserted into below, so it must accept changes.
                List<String> profileNames = NativeLibrary.getInputProfileNames();
                String globalSetting = this.settingsFragment.getString(R.string.game_properties_use_global_setting);
                // Stays 0, the global entry, when the game has no profile of its own.
                int selectedIndex = 0;
                profileNames.add(0, globalSetting);
                // A null or empty stored name means the game follows the global setting.
                String currentProfile = this.settingsFragment.parent.settingsFile.getString("Pad/InputProfileName", null);
                if (!TextUtils.isEmpty(currentProfile))
                {
                    selectedIndex = -1;
                    // Example: profiles A and B give items global, A, B; a stored B selects index
                    // 2.
                    for (int index = 0; index < profileNames.size(); index++)
                    {
                        if (profileNames.get(index).equals(currentProfile))
                        {
                            selectedIndex = index;
                            break;
                        }
                    }
                    // A profile that no longer exists is still listed so it stays selected
                    if (selectedIndex < 0)
                    {
                        // Example: a stored C is not found among global, A, B, so it is appended
                        // as index 3 and selected.
                        selectedIndex = profileNames.size();
                        profileNames.add(currentProfile);
                    }
                }
                String[] items = new String[profileNames.size()];
                profileNames.toArray(items);
                AlertDialog.Builder builder = new AlertDialog.Builder(this.settingsFragment.getContext());
                builder.setTitle(R.string.input_profile_name);
                // The listener gets the same item array, so the index it receives points into this
                // list, with the global entry at 0.
                builder.setSingleChoiceItems(items, selectedIndex, new GameSettingsDialogListener(this.settingsFragment, preference, items));
                builder.setNegativeButton(R.string.dialog_cancel, DialogButtonListener.action11);
                builder.create().show();
                return true;
            }
            case 1:
            {
                GamePropertiesFragment propertiesFragment = this.settingsFragment.parent;
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(propertiesFragment.getContext());
                // The three copies are grouped in one batch begun before them, and saveSettings is
                // called only after all three.
                propertiesFragment.settingsFile.beginBatch();
                propertiesFragment.copyDefaultsFromXml(sharedPreferences, R.xml.system_game_settings_preferences);
                propertiesFragment.copyDefaultsFromXml(sharedPreferences, R.xml.graphics_game_settings_preferences);
                propertiesFragment.copyDefaultsFromXml(sharedPreferences, R.xml.advanced_game_settings_preferences);
                propertiesFragment.saveSettings();
                Toast.makeText(propertiesFragment.getContext(), R.string.game_properties_settings_copied, Toast.LENGTH_LONG).show();
                return true;
            }
            default:
            {
                // Every mode other than 0 and 1 resets this game's settings, passing true to
                // resetGameSettings.
                GamePropertiesFragment.resetGameSettings(this.settingsFragment.parent, true);
                return true;
            }
        }
    }
}
