/*
 * One listener class that serves two owners. As a save-state selection listener it expects a
 * MainActivity owner and a GameListEntry value, and starts that game from the chosen slot. As a
 * preference click listener it expects a BiosSettingsFragment owner and a String value, leaves
 * only the clicked BIOS radio checked and stores the value. The constructor arguments must match
 * whichever callback will fire, or the casts throw.
 */
package app.ui.listeners;

import androidx.preference.Preference;

import xyz.calvevia.android.GameListEntry;
import xyz.calvevia.android.MainActivity;
import xyz.calvevia.android.RadioButtonPreference;
import xyz.calvevia.android.SaveSlot;
import xyz.calvevia.android.SaveStateGridDialog;
import xyz.calvevia.android.SettingsFragment;

public final class GameOrBiosListener implements SaveStateGridDialog.SaveStateSelectListener, Preference.OnPreferenceClickListener {

	public final Object owner;
	public final Object value;

	@Override
	public boolean onSelect(SaveSlot saveSlot) {
		MainActivity owner = (MainActivity) this.owner;
		GameListEntry value = (GameListEntry) this.value;
		// An empty slot returns false without starting emulation.
		if (!saveSlot.hasPath()) {
			return false;
		}
		owner.startEmulation(value.getPath(), saveSlot.path);
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference clickedPreference) {
		SettingsFragment.BiosSettingsFragment owner = (SettingsFragment.BiosSettingsFragment) this.owner;
		String value = (String) this.value;
		// Iterate through radio preferences so we can ensure only one is ever selected
		for (RadioButtonPreference preference : owner.biosPreferences) {
			// Skip the preference that was selected for now
			if (preference == clickedPreference) continue;
			preference.setChecked(false);
		}
		((RadioButtonPreference) clickedPreference).setChecked(true);
		// commit writes synchronously, so the BIOS filename is stored under "Filenames/BIOS"
		// before the click returns true.
		owner.getPreferenceManager().getSharedPreferences().edit().putString("Filenames/BIOS", value).commit();
		return true;
	}


	public GameOrBiosListener(Object owner, Object value) {
		this.owner = owner;
		this.value = value;
	}
}
