/*
 * A switch that stores "on" as true and "off" as no value, and reads an absent value back as off.
 * persistBoolean and getPersistedBoolean both go through the preference data store when one is
 * set, and through shared preferences otherwise.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SwitchPreferenceCompat;

import app.ui.listeners.IniPreferenceStore;

public class NullOrEnabledSwitchPreference extends SwitchPreferenceCompat {
    public NullOrEnabledSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean persistBoolean(boolean newValue) {
        if (!shouldPersist()) {
            return false;
        }

        // Passing !newValue as the default means a missing shared-preferences key never compares
        // equal to a new true, so the write still happens.
        if (newValue == getPersistedBoolean(!newValue)) {
            return true;
        }

        var preferenceDataStore = getPreferenceDataStore();
        if (preferenceDataStore != null) {
            if (newValue) {
                preferenceDataStore.putBoolean(getKey(), true);
            } else {
                // Off is written as a null string rather than false, so the key holds no value.
                preferenceDataStore.putString(getKey(), null);
            }
        } else {

            var editor = getPreferenceManager().getSharedPreferences().edit();
            if (newValue) {
                editor.putBoolean(this.getKey(), true);
            } else {
                // In shared preferences, off removes the key entirely.
                editor.remove(this.getKey());
            }
            editor.commit();
        }

        return true;
    }

    @Override
    public boolean getPersistedBoolean(boolean defaultReturnValue) {
        if (!shouldPersist()) {
            return defaultReturnValue;
        }

        var preferenceDataStore = getPreferenceDataStore();
        if (preferenceDataStore != null) {
            // For an IniPreferenceStore, key presence decides: no key reads as false, and
            // otherwise the stored boolean is read, defaulting to true.
            if (preferenceDataStore instanceof IniPreferenceStore) {
                return (((IniPreferenceStore) preferenceDataStore).hasKey(getKey()))
                        ? preferenceDataStore.getBoolean(this.getKey(), true) : false;
            } else {
                try {
                    // In other stores, a null string means off. If reading as a string throws, the
                    // value is read as a boolean instead; if that also throws, the caller's
                    // default is returned.
                    var value = preferenceDataStore.getString(this.getKey(), null);
                    return (value == null) ? false : preferenceDataStore.getBoolean(this.getKey(), true);
                } catch (Exception ignored) {
                    try {
                        return preferenceDataStore.getBoolean(this.getKey(), true);
                    } catch (Exception ignored2) {
                    }
                }
            }
        } else {

            // Only this path uses the caller's default for an absent key.
            return getPreferenceManager().getSharedPreferences().getBoolean(this.getKey(), defaultReturnValue);
        }

        // fallback if above not handled
        return defaultReturnValue;
    }

    public NullOrEnabledSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NullOrEnabledSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NullOrEnabledSwitchPreference(Context context) {
        super(context);
    }
}
