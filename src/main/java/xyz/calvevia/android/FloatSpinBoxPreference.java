/*
 * Shows a float setting as a value label between decrease and increase buttons, with an optional
 * checkbox, inside an AndroidX preference list. Limits, step, display scale, format and
 * checkability come from XML attributes in the constructor, and onSetInitialValue then loads
 * currentValue from storage, where null means the setting has no value of its own.
 * onBindViewHolder caches the row's widgets and wires the buttons to SpinBoxStepListener
 * instances. These step and clamp currentValue, refresh the label through updateValueText and
 * persist on release. onDependencyChanged keeps the cached widgets' enabled state in line with the
 * preference.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.preference.Preference;

import app.ui.listeners.GenericClickListener;

import xyz.calvevia.cturnip.R;

public class FloatSpinBoxPreference extends Preference
{
	/**
	 * Bounds and step for currentValue; step() clamps every result into the range from minValue to
	 * maxValue.
	 */
	public float minValue = 0.0f;
	public float maxValue = 1.0f;
	public float stepSize = 0.1f;
	public float defaultValue = 0.0f;
	/**
	 * displayScale multiplies the stored value only for display, and format is a String.format
	 * pattern applied to that scaled value.
	 */
	public float displayScale = 1.0f;
	public String format = "%.1f";
	public boolean checkable = false;

	/**
	 * Boxed so it can be null, which in checkable mode means no stored value. The widget fields
	 * hold the views from the most recent bind and are null before the first one.
	 */
	public Float currentValue = 0.0f;
	public CheckBox checkBox;
	public ImageButton increaseButton;
	public ImageButton decreaseButton;
	public TextView valueText;

	public FloatSpinBoxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);

		setLayoutResource(R.layout.layout_float_spin_box_preference);

		// Values resolve from the XML attributes first, then the defStyle attribute, then
		// defStyleRes. The array must be recycled once reading is done.
		TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.FloatSpinBoxPreference, defStyle, defStyleRes);

		// The field initialisers are used when an attribute is absent.
		minValue = styledAttrs.getFloat(R.styleable.FloatSpinBoxPreference_minValue, minValue);
		maxValue = styledAttrs.getFloat(R.styleable.FloatSpinBoxPreference_maxValue, maxValue);
		stepSize = styledAttrs.getFloat(R.styleable.FloatSpinBoxPreference_stepSize, stepSize);
		displayScale = styledAttrs.getFloat(R.styleable.FloatSpinBoxPreference_displayScale, displayScale);
		checkable = styledAttrs.getBoolean(R.styleable.FloatSpinBoxPreference_checkable, checkable);

		// getString returns null when the attribute is absent, which leaves the "%.1f" initialiser
		// in place.
		String fmt = styledAttrs.getString(R.styleable.FloatSpinBoxPreference_format);
		if (fmt != null)
			format = fmt;

		styledAttrs.recycle();
	}

	public FloatSpinBoxPreference(Context context, AttributeSet attrs, int defStyle)
	{
		this(context, attrs, defStyle, 0);
	}

	public FloatSpinBoxPreference(Context context, AttributeSet attrs)
	{
		// Without an explicit style, the two-argument constructor resolves defaults through
		// R.attr.dropdownPreferenceStyle.
		this(context, attrs, R.attr.dropdownPreferenceStyle);
	}

	public FloatSpinBoxPreference(Context context)
	{
		this(context, null);
	}
	
	@Override
	public Object onGetDefaultValue(TypedArray a, int index)
	{
		// Stores the XML default in the field as well, so onSetInitialValue can fall back to it
		// when its argument is not a Float.
		defaultValue = a.getFloat(index, defaultValue);
		return defaultValue;
	}

	@Override
	public void onSetInitialValue(Object defaultValue)
	{
		// Keeps the previous field value when the default passed in is null or of another type.
		this.defaultValue = defaultValue instanceof Float ? (float) defaultValue : this.defaultValue;
		
		if (checkable)
		{
			// A preference that doesn't persist has nothing to read, so it starts with no value.
			if (!shouldPersist())
			{
				currentValue = null;
				return;
			}

			try
			{
				// A custom data store, when set, takes precedence over the shared preferences
				// file.
				androidx.preference.PreferenceDataStore preferenceStore = getPreferenceDataStore();
				
				// Float.MAX_VALUE marks a setting that has no stored value.
				if (preferenceStore != null)
				{
					float value = preferenceStore.getFloat(getKey(), Float.MAX_VALUE);
					currentValue = (value == Float.MAX_VALUE) ? null : Float.valueOf(value);
				}
				else
				{
					float value = getPreferenceManager().getSharedPreferences().getFloat(getKey(), Float.MAX_VALUE);
					currentValue = (value == Float.MAX_VALUE) ? null : Float.valueOf(value);
				}

			}
			catch (Exception e)
			{
				// Any failure while reading, such as a value of another type stored under the key,
				// leaves the setting without a value.
				e.printStackTrace();
				currentValue = null;
			}
		}
		else
		{
			// Non-checkable settings always end up with a value: the persisted float, or the
			// default when nothing is stored.
			currentValue = getPersistedFloat(defaultValue instanceof Float ? (float) defaultValue : this.defaultValue);
		}
	}

	// Public, so the checkbox listener can persist.
	@Override
	public boolean persistFloat(float value)
	{
		return super.persistFloat(value);
	}

	@Override
	public boolean persistString(String value)
	{
		return super.persistString(value);
	}

	public void updateValueText()
	{
		if (currentValue != null)
		{
			// For example, currentValue 0.5 with displayScale 100 and format "%.0f" shows "50",
			// while the stored value stays 0.5.
			valueText.setText(String.format(format, (currentValue * displayScale)));
			increaseButton.setEnabled(isEnabled());
			decreaseButton.setEnabled(isEnabled());
			valueText.setEnabled(isEnabled());
		}
		else
		{
			// With no value, all value controls stay disabled whatever isEnabled() returns.
			valueText.setText(R.string.game_setting_follow_default);
			increaseButton.setEnabled(false);
			decreaseButton.setEnabled(false);
			valueText.setEnabled(false);
		}
	}

	@Override
	public void onBindViewHolder(androidx.preference.PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);
		// Input goes to the checkbox and buttons, not the row, so the row itself is made
		// non-clickable.
		holder.itemView.setClickable(false);

		checkBox = (CheckBox) holder.findViewById(R.id.checkbox);
		if (checkBox != null)
		{
			if (checkable)
			{
				// The checked state mirrors whether a value is stored.
				checkBox.setChecked(currentValue != null);
				checkBox.setOnClickListener(new GenericClickListener(this, 3));
				checkBox.setEnabled(isEnabled());
			}
			else
			{
				// GONE rather than INVISIBLE, so the hidden checkbox takes up no space in the row.
				checkBox.setVisibility(View.GONE);
			}
		}

		increaseButton = (ImageButton) holder.findViewById(R.id.increase);
		if (increaseButton != null)
		{
			SpinBoxStepListener increaseStepListener = new SpinBoxStepListener(1.0f);
			// One listener handles press, repeat and release: press and each repeat step the
			// value, and release hands it to persistFloat.
			increaseButton.setOnTouchListener(new TouchRepeatListener(increaseStepListener, increaseStepListener, increaseStepListener));
			increaseButton.setEnabled(isEnabled());
		}

		decreaseButton = (ImageButton) holder.findViewById(R.id.decrease);
		if (decreaseButton != null)
		{
			SpinBoxStepListener decreaseStepListener = new SpinBoxStepListener(-1.0f);
			decreaseButton.setOnTouchListener(new TouchRepeatListener(decreaseStepListener, decreaseStepListener, decreaseStepListener));
			decreaseButton.setEnabled(isEnabled());
		}

		valueText = (TextView) holder.findViewById(R.id.value);
		if (valueText != null)
		{
			valueText.setEnabled(isEnabled());
			// updateValueText dereferences valueText, so it runs only once the label has been
			// found.
			updateValueText();
		}
	}
	
	@Override
	public void onDependencyChanged(Preference dependency, boolean disableDependent)
	{
		// The super call updates the dependency state that isEnabled() reads. The cached widgets
		// are then synced, since without a new bind they would keep their old enabled state.
		super.onDependencyChanged(dependency, disableDependent);

		if (increaseButton != null)
			increaseButton.setEnabled(isEnabled());
		if (decreaseButton != null)
			decreaseButton.setEnabled(isEnabled());
		if (checkBox != null)
			checkBox.setEnabled(isEnabled());
		if (valueText != null)
			valueText.setEnabled(isEnabled());
	}

	/**
	 * Each instance is bound to one button with a direction of +1 or -1, which stepValue
	 * multiplies into stepSize.
	 */
	public final class SpinBoxStepListener implements TouchRepeatListener.PressListener, TouchRepeatListener.RepeatListener, TouchRepeatListener.ReleaseListener
	{
		public final float stepValue;

		public SpinBoxStepListener(float stepValue)
		{
			this.stepValue = stepValue;
		}

		public void step()
		{
			// With the default limits, 0.95 + 0.1 * 1 = 1.05 clamps to maxValue 1.0, and 0.05 +
			// 0.1 * -1 = -0.05 clamps to minValue 0.0.
			float newValue = currentValue + stepSize  * stepValue;
			currentValue = (newValue < minValue) ? minValue : ((newValue > maxValue) ? maxValue : newValue);
			updateValueText();

		}

		@Override
		public void onPress()
		{
			step();
		}

		@Override
		public void onRepeat()
		{
			step();
		}

		@Override
		public void onRelease()
		{
			// The value is persisted only on release, not on every step.
			persistFloat(currentValue);
		}
	}
}
