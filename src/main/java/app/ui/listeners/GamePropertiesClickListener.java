/*
 * Handles clicks on a game's general settings page by kind: 1 resets the game settings through
 * GamePropertiesFragment.resetGameSettings, 0 deletes the game settings file and reloads it, and
 * any other value copies the hotkey bindings into the game. The default case sits before case 0,
 * but switch order has no effect; every branch returns true.
 */
package app.ui.listeners;

import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.Objects;

import xyz.calvevia.android.GamePropertiesFragment;
import xyz.calvevia.android.HotkeyInfo;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.cturnip.R;

public final class GamePropertiesClickListener implements Preference.OnPreferenceClickListener {
  public final int kind;
  public final GamePropertiesFragment.GeneralSettingsFragment fragment;

  public GamePropertiesClickListener(GamePropertiesFragment.GeneralSettingsFragment fragment, int kind) {
    this.kind = kind;
    this.fragment = fragment;
  }

  @Override
  public final boolean onPreferenceClick(Preference preference) {
    switch (this.kind) {
      case 1:
        GamePropertiesFragment.resetGameSettings(this.fragment.parent, false);
        return true;
      default: {
        GamePropertiesFragment parent = this.fragment.parent;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(parent.getContext());
        HotkeyInfo[] hotkeyInfoList = NativeLibrary.getHotkeyInfoList();
        // A null hotkey list ends the click as handled with nothing copied, refreshed or toasted.
        if (hotkeyInfoList == null) {
          return true;
        }
        int length = hotkeyInfoList.length;
        for (int i = 0; i < length; i++) {
          parent.copyPreference(sharedPreferences, hotkeyInfoList[i].getBindingConfigKey());
        }
        // Pages are refreshed only after all copies, so they show the copied bindings.
        parent.refreshPages();
        Toast.makeText(parent.getContext(), R.string.game_properties_hotkey_bindings_copied, Toast.LENGTH_LONG).show();
        return true;
      }
      case 0: {
        GamePropertiesFragment parent = this.fragment.parent;
        Objects.requireNonNull(parent);
        try {
          File file = new File(parent.settingsFile.path);
          if (file.exists()) {
            file.delete();
          }
          // The file is reloaded after deletion and before the pages refresh, so the pages read
          // the reloaded state.
          parent.settingsFile.loadFromFile();
          parent.refreshPages();
          Toast.makeText(parent.getContext(), R.string.game_properties_settings_cleared, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
          e.printStackTrace();
        }
        return true;
      }
    }
  }
}
