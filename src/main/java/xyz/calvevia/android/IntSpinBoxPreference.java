/*
 * An integer setting shown as a value text with increase and decrease buttons and an optional
 * follow-default checkbox. The constructor reads the range, step, format and follow-default flag
 * from XML attributes, and onGetDefaultValue() and onSetInitialValue() then load currentValue.
 * Touches on either button go through TouchRepeatListener to a StepListener, which moves and
 * clamps currentValue, redraws through updateDisplay() and persists once on release.
 * onBindViewHolder() captures the child views, which stay null until the row is bound.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceDataStore;
import androidx.preference.PreferenceViewHolder;

import app.ui.listeners.ActionClickListener;
import xyz.calvevia.cturnip.R;

public class IntSpinBoxPreference extends Preference {
    public TextView valueView;
    public CheckBox checkBox;
    public ImageButton increaseButton;
    public ImageButton decreaseButton;

    /**
     * Inclusive bounds enforced by StepListener.applyStep(). A loaded value is not clamped to
     * them.
     */
    public int minValue = 0;
    public int maxValue = 100;
    /**
     * Size of one press or repeat; StepListener.step supplies the sign.
     */
    public int increment = 1;
    public int defaultIntValue = 0;
    /**
     * When false, the checkbox is hidden and a concrete value is always loaded.
     */
    public boolean allowFollowDefault = false;

    /**
     * Applied with String.format to currentValue when a value is set.
     */
    public String format = "%d";
    // null means the setting follows the default
    public Integer currentValue = 0;

    public IntSpinBoxPreference(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, R.attr.dropdownPreferenceStyle);
    }
    public IntSpinBoxPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }
    public IntSpinBoxPreference(@NonNull Context context) {
        this(context, null);
    }

    public IntSpinBoxPreference(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.setLayoutResource(R.layout.layout_int_spin_box_preference);

        // Absent attributes keep the field defaults ("%d", 1, 100, 0, false).
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IntSpinBoxPreference, defStyleAttr, defStyleRes);
        this.minValue = a.getInt(R.styleable.IntSpinBoxPreference_min, minValue);
        this.maxValue = a.getInt(R.styleable.IntSpinBoxPreference_max, maxValue);
        this.increment = a.getInt(R.styleable.IntSpinBoxPreference_increment, increment);
        this.allowFollowDefault = a.getBoolean(R.styleable.IntSpinBoxPreference_allowFollowDefault, allowFollowDefault);
        String format = a.getString(R.styleable.IntSpinBoxPreference_format);
        if (format != null) {
            this.format = format;
        }
        a.recycle();
    }

    @NonNull
    @Override
    public final Object onGetDefaultValue(@NonNull TypedArray a, int index) {
        // Kept so onSetInitialValue() has a fallback when it is given no Integer.
        this.defaultIntValue = a.getInt(index, defaultIntValue);
        return this.defaultIntValue;
    }

    @Override
    public final void onSetInitialValue(@Nullable Object defaultValue) {
        // A default that is not an Integer, including null, falls back to the value captured by
        // onGetDefaultValue(). The result then replaces it.
        int value = (defaultValue instanceof Integer) ? (int)defaultValue : this.defaultIntValue;
        this.defaultIntValue = value;
        if (this.allowFollowDefault) {
            // When shouldPersist() is false, no stored value is read and the setting follows the default.
            if (!this.shouldPersist()) {
                this.currentValue = null;
                return;
            }

            // Integer.MIN_VALUE marks a value that is not stored
            try {
                PreferenceDataStore dataStore = this.getPreferenceDataStore();
                if (dataStore != null) {
                    // A stored value that equals Integer.MIN_VALUE is also read back as
                    // follow-default.
                    int data = dataStore.getInt(this.getKey(), Integer.MIN_VALUE);
                    this.currentValue = (data != Integer.MIN_VALUE) ? data : null;
                } else {
                    int data = this.getPreferenceManager().getSharedPreferences().getInt(this.getKey(), Integer.MIN_VALUE);
                    this.currentValue = (data != Integer.MIN_VALUE) ? data : null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.currentValue = null;
            }
        } else {
            // Without follow-default, the persisted int is loaded, or the default when nothing is
            // stored.
            this.currentValue = this.getPersistedInt((defaultValue instanceof Integer) ? (int)defaultValue : this.defaultIntValue);
        }
    }

    // Public, so the "follow default" checkbox listener can persist.
    @Override
    public boolean persistInt(int value) {
        return super.persistInt(value);
    }

    @Override
    public boolean persistString(String value) {
        return super.persistString(value);
    }

    public final void updateDisplay() {
        // With a value, the buttons and text follow isEnabled(). In follow-default state all three
        // are disabled and the follow-default text is shown. This requires valueView and both
        // buttons to be bound.
        if (this.currentValue != null) {
            this.valueView.setText(String.format(this.format, this.currentValue));
            this.increaseButton.setEnabled(this.isEnabled());
            this.decreaseButton.setEnabled(this.isEnabled());
            this.valueView.setEnabled(this.isEnabled());
        } else {
            this.valueView.setText(R.string.game_setting_follow_default);
            this.increaseButton.setEnabled(false);
            this.decreaseButton.setEnabled(false);
            this.valueView.setEnabled(false);
        }
    }

    @Override
    public final void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The row itself is not clickable, so only the checkbox and the buttons respond to
        // touches.
        holder.itemView.setClickable(false);
        this.checkBox = (CheckBox)holder.findViewById(R.id.checkbox);
        if (this.checkBox != null) {
            if (this.allowFollowDefault) {
                // Checked means a concrete value is set, and unchecked means the setting follows
                // the default.
                this.checkBox.setChecked(this.currentValue != null);
                this.checkBox.setOnClickListener(new ActionClickListener(this, 8));
                this.checkBox.setEnabled(this.isEnabled());
            } else {
                this.checkBox.setVisibility(View.GONE);
            }
        }

        this.increaseButton = (ImageButton)holder.findViewById(R.id.increase);
        if (this.increaseButton != null) {
            // One listener serves press, repeat and release. The value moves on press and on each
            // repeat, and persistInt() runs only on release, once per gesture.
            StepListener listener = new StepListener(1);
            increaseButton.setOnTouchListener(new TouchRepeatListener(listener, listener, listener));
            this.increaseButton.setEnabled(this.isEnabled());
        }
        this.decreaseButton = (ImageButton)holder.findViewById(R.id.decrease);
        if (this.decreaseButton != null) {
            StepListener listener = new StepListener(-1);
            decreaseButton.setOnTouchListener(new TouchRepeatListener(listener, listener, listener));
            this.decreaseButton.setEnabled(this.isEnabled());
        }

        this.valueView = (TextView)holder.findViewById(R.id.value);
        if (this.valueView != null) {
            this.valueView.setEnabled(this.isEnabled());
            this.updateDisplay();
        }
    }

    @Override
    public final void onDependencyChanged(Preference preference, boolean disableDependent) {
        super.onDependencyChanged(preference, disableDependent);

        if (this.increaseButton != null) {
            this.increaseButton.setEnabled(this.isEnabled());
        }
        if (this.decreaseButton != null) {
            this.decreaseButton.setEnabled(this.isEnabled());
        }
        if (this.checkBox != null) {
            this.checkBox.setEnabled(this.isEnabled());
        }
        if (this.valueView != null) {
            this.valueView.setEnabled(this.isEnabled());
        }
    }

    /**
     * One instance per button: step is +1 for increase and -1 for decrease.
     */
    public final class StepListener implements TouchRepeatListener.PressListener, TouchRepeatListener.RepeatListener, TouchRepeatListener.ReleaseListener {
        public final int step;

        public StepListener(int step) {
            this.step = step;
        }

        @Override
        public final void onRelease() {
            // Unboxes currentValue, so it must be non-null. updateDisplay() disables both buttons
            // in follow-default state.
            IntSpinBoxPreference.this.persistInt(IntSpinBoxPreference.this.currentValue);
        }

        @Override
        public final void onPress() {
            this.applyStep();
        }

        @Override
        public final void onRepeat() {
            this.applyStep();
        }

        // Moves the value by one step and clamps it to the allowed range
        public final void applyStep() {
            IntSpinBoxPreference.this.currentValue += IntSpinBoxPreference.this.increment * this.step;
            // With increment 5, min 0 and currentValue 3, a decrease gives -2, which is clamped to
            // 0.
            if (IntSpinBoxPreference.this.currentValue < IntSpinBoxPreference.this.minValue) {
                IntSpinBoxPreference.this.currentValue = IntSpinBoxPreference.this.minValue;
            } else if (IntSpinBoxPreference.this.currentValue > IntSpinBoxPreference.this.maxValue) {
                IntSpinBoxPreference.this.currentValue = IntSpinBoxPreference.this.maxValue;
            }
            IntSpinBoxPreference.this.updateDisplay();
        }
    }
}
