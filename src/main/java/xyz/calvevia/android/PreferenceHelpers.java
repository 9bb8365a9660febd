package xyz.calvevia.android;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import java.util.Collections;
import java.util.Set;

/**
 * Helpers for the preference pages.
 */
public final class PreferenceHelpers {
    private PreferenceHelpers() {
    }

    /** Reads a string set, taking a single stored string as a set of one; null when absent. */
    public static Set<String> getStringSet(SharedPreferences prefs, String key) {
        try {
            return prefs.getStringSet(key, null);
        } catch (ClassCastException e) {
            final String value = prefs.getString(key, null);
            return (value != null) ? Collections.singleton(value) : null;
        }
    }

    /** Shows the text as the preference's summary; a click copies it to the clipboard. */
    public static void fillInformationPreferenceAndMakeCopyable(Preference preference, String text) {
        preference.setSummary(text);
        preference.setOnPreferenceClickListener(p -> {
            final Context context = p.getContext();
            final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText(p.getTitle(), text));
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
            return true;
        });
    }

    public static void fillInformationPreferenceAndMakeCopyable(PreferenceGroup group, String key, String text) {
        final Preference preference = group.findPreference(key);
        if (preference != null)
            fillInformationPreferenceAndMakeCopyable(preference, text);
    }

    public static void bindPreferenceClick(PreferenceGroup group, String key, Preference.OnPreferenceClickListener listener) {
        final Preference preference = group.findPreference(key);
        if (preference != null)
            preference.setOnPreferenceClickListener(listener);
    }
}
