/*
 * Describes one core setting by a type code, with its default, range and step kept as strings and
 * parsed by type only when used. createPreference turns it into a switch, an integer spin box or a
 * float spin box keyed keyPrefix + name; copyValue pushes the same key and parsed default through
 * a SettingsStore sync call.
 */
package xyz.calvevia.android;

import android.content.Context;

import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import app.ui.listeners.SettingsStore;

/**
 * One setting of a controller or device, as the core describes it.
 */
public final class SettingInfo {
    /**
     * Type codes; any other value makes createPreference return null.
     */
    public static final int TYPE_BOOLEAN = 0;
    public static final int TYPE_INTEGER = 1;
    public static final int TYPE_FLOAT = 2;

    public final int type;
    public final String name;
    public final String displayName;
    public final String defaultValue;
    public final String minValue;
    public final String maxValue;
    public final String stepValue;

    public SettingInfo(int type, String name, String displayName, String defaultValue, String minValue, String maxValue, String stepValue) {
        this.type = type;
        this.name = name;
        this.displayName = displayName;
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.stepValue = stepValue;
    }

    /** Builds the preference for this setting, keyed keyPrefix + name. */
    public Preference createPreference(Context context, String keyPrefix) {
        final Preference pref;
        switch (type) {
            case TYPE_BOOLEAN:
                pref = new SwitchPreferenceCompat(context);
                // Boolean.parseBoolean is true only for "true" in any letter case; null or any
                // other text gives false.
                pref.setDefaultValue(Boolean.parseBoolean(defaultValue));
                break;
            case TYPE_INTEGER: {
                final IntSpinBoxPreference ip = new IntSpinBoxPreference(context);
                // All four strings must parse for this type: a null or non-numeric value throws
                // NumberFormatException from here.
                ip.minValue = Integer.parseInt(minValue);
                ip.maxValue = Integer.parseInt(maxValue);
                ip.increment = Integer.parseInt(stepValue);
                ip.defaultIntValue = Integer.parseInt(defaultValue);
                ip.setDefaultValue(ip.defaultIntValue);
                pref = ip;
                break;
            }
            case TYPE_FLOAT: {
                final FloatSpinBoxPreference fp = new FloatSpinBoxPreference(context);
                // Float.parseFloat throws NullPointerException on null and NumberFormatException
                // on bad text, so range and step must be set for float settings.
                fp.minValue = Float.parseFloat(minValue);
                fp.maxValue = Float.parseFloat(maxValue);
                fp.stepSize = Float.parseFloat(stepValue);
                fp.defaultValue = Float.parseFloat(defaultValue);
                fp.setDefaultValue(fp.defaultValue);
                pref = fp;
                break;
            }
            default:
                // Returned before key and title are set, so callers must handle null for unknown
                // types.
                return null;
        }
        // For keyPrefix "Pad1/" and name "Deadzone" the key is "Pad1/Deadzone", the same key
        // copyValue uses.
        pref.setKey(keyPrefix + name);
        pref.setTitle(displayName);
        pref.setIconSpaceReserved(false);
        return pref;
    }

    /** Copies this setting's value through the store, keyed keyPrefix + name. */
    public void copyValue(SettingsStore store, String keyPrefix) {
        final String key = keyPrefix + name;
        switch (type) {
            case TYPE_BOOLEAN:
                store.syncBoolean(key, Boolean.parseBoolean(defaultValue));
                break;
            case TYPE_INTEGER:
                store.syncInt(key, Integer.parseInt(defaultValue));
                break;
            // Every code other than 0 and 1 lands here, so an unknown type still parses
            // defaultValue as a float, unlike createPreference.
            default:
                store.syncFloat(key, Float.parseFloat(defaultValue));
                break;
        }
    }
}
