/*
 * Handles preference clicks on the memory card settings screen. Mode 0 starts
 * CreateMemoryCardActivity for a result with request code 1. Any other mode swaps the card names
 * of the two slot preferences held in the static memoryCardPreferences array, and reports the
 * outcome with a toast. Every path returns true, so the click is treated as handled.
 */
package app.ui.listeners;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.preference.Preference;

import java.util.Objects;

import xyz.calvevia.android.CreateMemoryCardActivity;
import xyz.calvevia.android.MemoryCardNamePreference;
import xyz.calvevia.android.SettingsFragment;
import xyz.calvevia.cturnip.R;

public final class MemoryCardSwapClickListener implements Preference.OnPreferenceClickListener {
    // 0 opens the card creator, otherwise the two slots are swapped.
    public final int mode;
    public final SettingsFragment.MemoryCardSettingsFragment settings;

    public MemoryCardSwapClickListener(SettingsFragment.MemoryCardSettingsFragment memoryCardSettingsFragment, int mode) {
        this.mode = mode;
        this.settings = memoryCardSettingsFragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        switch (this.mode) {
            case 0:
                SettingsFragment.MemoryCardSettingsFragment memoryCardSettingsFragment = this.settings;
                memoryCardSettingsFragment.startActivityForResult(new Intent(memoryCardSettingsFragment.getActivity(), CreateMemoryCardActivity.class), 1);
                return true;
            default:
                SettingsFragment.MemoryCardSettingsFragment fragment = this.settings;
                Objects.requireNonNull(fragment);
                MemoryCardNamePreference[] slots = SettingsFragment.MemoryCardSettingsFragment.memoryCardPreferences;
                // If either slot preference is null, nothing changes and no toast is shown.
                if (!(slots[0] == null || slots[1] == null)) {
                    String firstName = slots[0].getMemoryCardName();
                    String secondName = slots[1].getMemoryCardName();
                    // Both slots must name a card. If one name is null or empty, the no-cards
                    // toast is shown and both slots are left as they were.
                    if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(secondName)) {
                        Toast.makeText(fragment.getContext(), R.string.memory_card_swap_no_cards, Toast.LENGTH_LONG).show();
                    } else {
                        // Both names are read before either one is set, so the swap needs no
                        // temporary value.
                        slots[0].setMemoryCardName(secondName);
                        slots[1].setMemoryCardName(firstName);
                        Toast.makeText(fragment.getContext(), R.string.memory_card_swap_done, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
        }
    }
}
