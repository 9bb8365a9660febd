/*
 * Keeps a nullable Boolean for one setting and shows it as three radio buttons: follow default,
 * off and on. The starting value depends on whether the key exists in the backing store, and
 * setValue writes or removes the key and then rebinds the row.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import app.ui.listeners.GenericClickListener;
import app.ui.listeners.IniPreferenceStore;
import app.ui.listeners.TriStateClickListener;
import xyz.calvevia.cturnip.R;

/**
 * Per-game option that is off, on, or follows the global setting (null: the key is removed).
 */
public class TriStatePreference extends Preference {
    public Boolean value;

    public TriStatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.layout_tri_state_preference);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // An IniPreferenceStore is asked for the key directly; otherwise the shared preferences
        // are checked, and with neither present the key counts as absent.
        boolean stored = (getPreferenceDataStore() instanceof IniPreferenceStore)
                ? ((IniPreferenceStore) getPreferenceDataStore()).hasKey(getKey())
                : getSharedPreferences() != null && getSharedPreferences().contains(getKey());
        // Absent gives null, the follow-default state; a stored key is read as a boolean with
        // false as fallback.
        value = stored ? getPersistedBoolean(false) : null;
    }

    public void setValue(Boolean value) {
        this.value = value;
        // A null string removes the key from the store.
        if (value == null) {
            persistString(null);
        } else {
            persistBoolean(value);
        }
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        RadioButton followDefault = (RadioButton) holder.findViewById(R.id.tristate_default);
        RadioButton off = (RadioButton) holder.findViewById(R.id.tristate_off);
        RadioButton on = (RadioButton) holder.findViewById(R.id.tristate_on);
        // Exactly one button ends up checked, since value is null, false or true.
        followDefault.setChecked(value == null);
        off.setChecked(Boolean.FALSE.equals(value));
        on.setChecked(Boolean.TRUE.equals(value));
        followDefault.setOnClickListener(new GenericClickListener(this, -1));
        off.setOnClickListener(new TriStateClickListener(this, 0));
        on.setOnClickListener(new TriStateClickListener(this, 1));
    }
}
