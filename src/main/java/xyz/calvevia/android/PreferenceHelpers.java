/*
 * Static helpers that read preference values tolerantly and wire preference rows by key, skipping
 * keys the group does not contain.
 */
package xyz.calvevia.android;

import android.content.SharedPreferences;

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
        // SharedPreferences throws ClassCastException when the key holds a plain string, and that
        // case falls back to getString. A key holding another type, such as an int, makes
        // getString throw too, and that exception is not caught.
        try {
            return prefs.getStringSet(key, null);
        } catch (ClassCastException e) {
            final String value = prefs.getString(key, null);
            return (value != null) ? Collections.singleton(value) : null;
        }
    }

    /** Shows the text as the preference's summary; a long press offers to copy it. */
    public static void fillInformationPreferenceAndMakeCopyable(Preference preference, String text) {
        preference.setSummary(text);
        preference.setCopyingEnabled(true);
    }

    public static void fillInformationPreferenceAndMakeCopyable(PreferenceGroup group, String key, String text) {
        // A key that is not in the group is ignored silently, so callers may pass keys for rows a
        // screen leaves out.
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
