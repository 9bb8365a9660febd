/*
 * Dual-purpose listener whose owner and boolean change meaning with the callback. As a save-state
 * selection listener, owner is an EmulationActivity and save chooses between saving and loading
 * the chosen slot through NativeLibrary, after which emulation resumes. As a preference click
 * listener, owner is a setup wizard settings fragment whose other radio preferences get unchecked,
 * and the same boolean goes to NativeLibrary.setDefaultSettings.
 */
package app.ui.listeners;

import androidx.preference.Preference;

import java.util.Objects;

import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.RadioButtonPreference;
import xyz.calvevia.android.SaveSlot;
import xyz.calvevia.android.SaveStateGridDialog;
import xyz.calvevia.android.SetupWizardActivity;

public final class StateSlotListener implements SaveStateGridDialog.SaveStateSelectListener, Preference.OnPreferenceClickListener {

    public final Object owner;
    public final boolean save;

    @Override
    public boolean onSelect(SaveSlot saveSlot) {
        EmulationActivity owner = (EmulationActivity) this.owner;
        boolean save = this.save;
        Objects.requireNonNull(owner);
        if (save) {
            NativeLibrary.saveStateSlot(saveSlot.slotIndex);
        } else {
            // Loading an empty slot returns false and does not resume emulation; saving skips this
            // check.
            if (!saveSlot.hasPath()) {
                return false;
            }
            NativeLibrary.loadStateSlot(saveSlot.slotIndex);
        }
        owner.resumeEmulation();
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference clickedPreference) {
        SetupWizardActivity.SettingsPage.SettingsPreferenceFragment fragment = (SetupWizardActivity.SettingsPage.SettingsPreferenceFragment) this.owner;
        // Iterate through radio preferences so we can ensure only one is ever selected
        for (RadioButtonPreference preference : fragment.radioPreferences) {
            // Skip the preference that was selected for now
            if (preference == clickedPreference) continue;
            preference.setChecked(false);
        }
        // Unlike GameOrBiosListener, the clicked preference is not set checked here and nothing is
        // written to shared preferences.
        NativeLibrary.setDefaultSettings(this.save);
        return true;
    }


    public StateSlotListener(Object owner, boolean save) {
        this.owner = owner;
        this.save = save;
    }

}
