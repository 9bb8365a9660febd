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

import res.Styleables;
import app.ui.listeners.ActionClickListener;
import xyz.calvevia.cturnip.R;

/**
 * Preference with +/- buttons that steps an integer within [minValue, maxValue]. With
 * allowFollowDefault, a checkbox lets the value be null.
 */
public class IntSpinBoxPreference extends Preference {
    public TextView valueView;
    public CheckBox checkBox;
    public ImageButton increaseButton;
    public ImageButton decreaseButton;

    public int minValue = 0;
    public int maxValue = 100;
    public int increment = 1;
    public int defaultIntValue = 0;
    public boolean allowFollowDefault = false;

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
        this.J = R.layout.layout_int_spin_box_preference;

        // Attribute indices read are 0 format, 1 increment, 2 max, 3 min and 4 allowFollowDefault.
        // Absent ones keep the field defaults ("%d", 1, 100, 0, false).
        TypedArray a = context.obtainStyledAttributes(attrs, Styleables.INT_SPIN_BOX_PREFERENCE, defStyleAttr, defStyleRes);
        this.minValue = a.getInt(3, minValue);
        this.maxValue = a.getInt(2, maxValue);
        this.increment = a.getInt(1, increment);
        this.allowFollowDefault = a.getBoolean(4, allowFollowDefault);
        String format = a.getString(0);
        if (format != null) {
            this.format = format;
        }
        a.recycle();
    }

    @NonNull
    @Override
    public final Object onGetDefaultValue(@NonNull TypedArray a, int index) {
        // Kept so A() has a fallback when it is given no Integer.
        this.defaultIntValue = a.getInt(index, defaultIntValue);
        return this.defaultIntValue;
    }

    @Override
    public final void A(@Nullable Object defaultValue) {
        int value = (defaultValue instanceof Integer) ? (int)defaultValue : this.defaultIntValue;
        this.defaultIntValue = value;
        if (this.allowFollowDefault) {
            // When T() is false, no stored value is read and the setting follows the default.
            if (!this.T()) {
                this.currentValue = null;
                return;
            }

            // Integer.MIN_VALUE marks a value that is not stored
            try {
                PreferenceDataStore dataStore = this.j();
                if (dataStore != null) {
                    // A value actually stored as Integer.MIN_VALUE is read back as null as well.
                    int data = dataStore.c(this.o, Integer.MIN_VALUE);
                    this.currentValue = (data != Integer.MIN_VALUE) ? data : null;
                } else {
                    int data = this.d_3.getSharedPreferences().getInt(this.o, Integer.MIN_VALUE);
                    this.currentValue = (data != Integer.MIN_VALUE) ? data : null;
                }
            } catch (Exception e) {
                // Read failures also fall back to following the default.
                e.printStackTrace();
                this.currentValue = null;
            }
        } else {
            this.currentValue = this.g((defaultValue instanceof Integer) ? (int)defaultValue : this.defaultIntValue);
        }
    }

    /**
     * Needs valueView and both buttons, so it is called from onBindViewHolder only after all three
     * are looked up. With format "%d", a value of 5 shows "5". A null value shows the
     * follow-default text with all three controls disabled.
     */
    public final void updateDisplay() {
        if (this.currentValue != null) {
            this.valueView.setText(String.format(this.format, this.currentValue));
            this.increaseButton.setEnabled(this.n());
            this.decreaseButton.setEnabled(this.n());
            this.valueView.setEnabled(this.n());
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

        // The row itself ignores clicks so touches reach the checkbox and the step buttons.
        holder.c.setClickable(false);
        this.checkBox = (CheckBox)holder.findViewById(R.id.checkbox);
        if (this.checkBox != null) {
            if (this.allowFollowDefault) {
                this.checkBox.setChecked(this.currentValue != null);
                this.checkBox.setOnClickListener(new ActionClickListener(this, 8));
                this.checkBox.setEnabled(this.n());
            } else {
                this.checkBox.setVisibility(View.GONE);
            }
        }

        this.increaseButton = (ImageButton)holder.findViewById(R.id.increase);
        if (this.increaseButton != null) {
            // One listener serves press, repeat and release. The value moves on press and on each
            // repeat, and E() runs only on release, once per gesture.
            StepListener listener = new StepListener(1);
            increaseButton.setOnTouchListener(new TouchRepeatListener(listener, listener, listener));
            this.increaseButton.setEnabled(this.n());
        }
        this.decreaseButton = (ImageButton)holder.findViewById(R.id.decrease);
        if (this.decreaseButton != null) {
            StepListener listener = new StepListener(-1);
            decreaseButton.setOnTouchListener(new TouchRepeatListener(listener, listener, listener));
            this.decreaseButton.setEnabled(this.n());
        }

        this.valueView = (TextView)holder.findViewById(R.id.value);
        if (this.valueView != null) {
            this.valueView.setEnabled(this.n());
            // Called last because updateDisplay also touches both buttons found above.
            this.updateDisplay();
        }
    }

    @Override
    public final void v(Preference preference, boolean z) {
        super.v(preference, z);

        if (this.increaseButton != null) {
            this.increaseButton.setEnabled(this.n());
        }
        if (this.decreaseButton != null) {
            this.decreaseButton.setEnabled(this.n());
        }
        if (this.checkBox != null) {
            this.checkBox.setEnabled(this.n());
        }
        if (this.valueView != null) {
            this.valueView.setEnabled(this.n());
        }
    }

    public final class StepListener implements TouchRepeatListener.PressListener, TouchRepeatListener.RepeatListener, TouchRepeatListener.ReleaseListener {
        public final int step;

        public StepListener(int step) {
            this.step = step;
        }

        @Override
        public final void onRelease() {
            IntSpinBoxPreference.this.E(IntSpinBoxPreference.this.currentValue);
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
            // currentValue must be non-null here because += unboxes it. Example: increment 5,
            // value 98 and step +1 give 103, which is clamped to maxValue 100.
            IntSpinBoxPreference.this.currentValue += IntSpinBoxPreference.this.increment * this.step;
            if (IntSpinBoxPreference.this.currentValue < IntSpinBoxPreference.this.minValue) {
                IntSpinBoxPreference.this.currentValue = IntSpinBoxPreference.this.minValue;
            } else if (IntSpinBoxPreference.this.currentValue > IntSpinBoxPreference.this.maxValue) {
                IntSpinBoxPreference.this.currentValue = IntSpinBoxPreference.this.maxValue;
            }
            IntSpinBoxPreference.this.updateDisplay();
        }
    }
}
