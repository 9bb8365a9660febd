/*
 * A settings entry that picks the memory-card file for one slot, stored under a per-slot key built
 * by slotKey. Values are read and written through the preference data store when one is set, and
 * through shared preferences otherwise. onClick builds a single-choice dialog from two parallel
 * lists, values and labels. It leaves out cards already assigned to the other slot and checks the
 * entry matching the current setting. MemoryCardSummaryProvider turns the stored value into a
 * summary: the global-setting label, the empty-slot label, or the card's description.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import java.util.ArrayList;
import java.util.Arrays;

import app.ui.listeners.DialogActionListener;
import xyz.calvevia.cturnip.R;

public class MemoryCardNamePreference extends Preference {
    /**
     * Starts at 0, so the key is Slot0 until setSelectedSlot is called with a real slot.
     */
    public int selectedSlot = 0;
    /**
     * When true, a null value means use the global setting and the dialog offers that choice.
     */
    public boolean allowGlobalSetting = false;

    public MemoryCardNamePreference(Context context) {
        super(context);
        setIconSpaceReserved(false);
        setSummaryProvider(new MemoryCardSummaryProvider());
        setSelectedSlot(0);
    }

    public String getMemoryCardName() {
        var preferenceDataStore = getPreferenceDataStore();
        if (preferenceDataStore != null) {
            // Returns null when no value is stored, which callers treat as the global setting or
            // an empty slot.
            return preferenceDataStore.getString(getKey(), null);
        } else {
            var sharedPreferences = getSharedPreferences();
            if (sharedPreferences != null) {
                return sharedPreferences.getString(getKey(), null);
            }
        }

        return null;
    }

    public void setMemoryCardName(String name) {
        var preferenceDataStore = getPreferenceDataStore();
        if (preferenceDataStore != null) {
            preferenceDataStore.putString(getKey(), name);
            // notifyChanged makes the preference redraw, so the summary reflects the new name.
            notifyChanged();
        } else {
            var sharedPreferences = getSharedPreferences();
            if (sharedPreferences != null) {
                sharedPreferences.edit().putString(getKey(), name).commit();
                notifyChanged();
            }
        }
    }

    public static String slotKey(int slot) {
        // For example, slot 2 maps to "MemoryCards/Slot2_Filename".
        return FileHelper.format("MemoryCards/Slot%d_Filename", slot);
    }

    public void setSelectedSlot(int slot) {
        this.selectedSlot = slot;
        setKey(slotKey(slot));
    }

    @Override
    public void onClick() {
        var memcards = NativeLibrary.getAvailableMemoryCards(true);

        // entryValues and entryDescriptions are filled in step, so index i of the dialog maps to
        // value i.
        var entryValues = new ArrayList<String>();
        var entryDescriptions = new ArrayList<CharSequence>();

        int selectedIndex = -1;
        var currentSetting = getMemoryCardName();
        if (allowGlobalSetting) {
            // The global entry, stored as a null value, is checked only when nothing is stored.
            if (currentSetting == null) {
                selectedIndex = entryValues.size();
            }

            entryValues.add(null);
            entryDescriptions.add(getContext().getString(R.string.game_properties_use_global_setting));
        }

        // A null or empty setting checks the empty-slot entry, stored as "". For example, with no
        // global option and a null setting, index 0 is checked.
        if (selectedIndex < 0 && TextUtils.isEmpty(currentSetting)) {
            selectedIndex = entryValues.size();
        }

        entryValues.add("");
        entryDescriptions.add(getContext().getString(R.string.memory_card_empty_slot));

        if (memcards != null) {
            Arrays.sort(memcards);
            for (var memcard : memcards) {
                var cardName = memcard.getName();

                boolean skip = false;
                var dataStore = getPreferenceDataStore();
                if (dataStore != null) {
                    // Slots 1 and 2, other than the one being edited, are compared. For example,
                    // when editing slot 1 with slot 2 set to a card, that card is not listed.
                    for (int i = 1; i <= 2; i++) {
                        if (i == selectedSlot) {
                            continue;
                        }

                        if (TextUtils.equals(dataStore.getString(slotKey(i), null), cardName)) {
                            skip = true;
                            break;
                        }
                    }
                }

                // Shared preferences are checked as well when the data store found no clash.
                if (!skip) {
                    var sharedPrefs  = getSharedPreferences();
                    if (sharedPrefs != null) {
                        for (int i = 1; i <= 2; i++) {
                            if (i == selectedSlot) {
                                continue;
                            }

                            if (TextUtils.equals(sharedPrefs.getString(slotKey(i), null), cardName)) {
                                skip = true;
                                break;
                            }
                        }
                    }
                }

                if (!skip) {
                    // Only listed cards can be checked, so a current card taken by the other slot
                    // leaves selectedIndex unchanged.
                    if (TextUtils.equals(currentSetting, memcard.getName())) {
                        selectedIndex = entryValues.size();
                    }

                    entryValues.add(memcard.getName());
                    entryDescriptions.add(memcard.getDescription(getContext()));
                }
            }
        }

        var entryDescriptionArray = new CharSequence[entryDescriptions.size()];
        entryDescriptions.toArray(entryDescriptionArray);

        var builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getContext().getString(R.string.memory_card_select_title, selectedSlot));
        // If selectedIndex is still -1, the dialog opens with no item checked.
        builder.setSingleChoiceItems(entryDescriptionArray, selectedIndex, new DialogActionListener(this, entryValues, 2));
        builder.create().show();
    }

    public static final class MemoryCardSummaryProvider implements Preference.SummaryProvider<MemoryCardNamePreference> {
        @Override
        public CharSequence provideSummary(MemoryCardNamePreference preference) {
            var name = preference.getMemoryCardName();
            if (preference.allowGlobalSetting && name == null) {
                return preference.getContext().getString(R.string.game_properties_use_global_setting);
            }

            if (TextUtils.isEmpty(name)) {
                return preference.getContext().getString(R.string.memory_card_empty_slot);
            } else {
                // An unknown or missing file gives the unknown-file label instead of a
                // description.
                var card = NativeLibrary.getMemoryCardInfo(preference.getMemoryCardName());
                return (card != null) ? card.getDescription(preference.getContext()) :
                        preference.getContext().getString(R.string.memory_card_unknown_file);
            }
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
    }
}
