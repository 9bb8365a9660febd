package xyz.calvevia.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.preference.Preference;

import styleable.Styleables;

import app.ui.listeners.GenericClickListener;

import xyz.calvevia.cturnip.R;

/**
 * Preference for a float edited with increase and decrease buttons, clamped to [minValue,
 * maxValue] in steps of stepSize. The shown text is currentValue times displayScale, formatted
 * with format. When checkable, a null currentValue means the setting has no stored value.
 */
public class FloatSpinBoxPreference extends Preference
{
	public float minValue = 0.0f;
	public float maxValue = 1.0f;
	public float stepSize = 0.1f;
	public float defaultValue = 0.0f;
	public float displayScale = 1.0f;
	public String format = "%.1f";
	public boolean checkable = false;

	/**
	 * Null only in checkable mode, where it stands for "no stored value". Steps and formatting
	 * unbox it, so they need it non-null.
	 */
	public Float currentValue = 0.0f;
	public CheckBox checkBox;
	public ImageButton increaseButton;
	public ImageButton decreaseButton;
	public TextView valueText;

	public FloatSpinBoxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);

		J = R.layout.layout_float_spin_box_preference;

		TypedArray styledAttrs = context.obtainStyledAttributes(attrs, Styleables.FLOAT_SPIN_BOX_PREFERENCE, defStyle, defStyleRes);

		// Indices into Styleables.FLOAT_SPIN_BOX_PREFERENCE: 0 format, 1 stepSize, 2 maxValue, 3
		// minValue, 4 displayScale, 5 checkable. The field initialisers are used when an attribute
		// is absent.
		minValue = styledAttrs.getFloat(3, minValue);
		maxValue = styledAttrs.getFloat(2, maxValue);
		stepSize = styledAttrs.getFloat(1, stepSize);
		displayScale = styledAttrs.getFloat(4, displayScale);
		checkable = styledAttrs.getBoolean(5, checkable);

		String fmt = styledAttrs.getString(0);
		if (fmt != null)
			format = fmt;

		// All reads must happen before this; the TypedArray is not used afterwards.
		styledAttrs.recycle();
	}

	public FloatSpinBoxPreference(Context context, AttributeSet attrs, int defStyle)
	{
		this(context, attrs, defStyle, 0);
	}

	public FloatSpinBoxPreference(Context context, AttributeSet attrs)
	{
		this(context, attrs, R.attr.dropdownPreferenceStyle);
	}

	public FloatSpinBoxPreference(Context context)
	{
		this(context, null);
	}
	
	@Override
	public Object onGetDefaultValue(TypedArray a, int index)
	{
		defaultValue = a.getFloat(index, defaultValue);
		return defaultValue;
	}

	@Override
	public void A(Object defaultValue)
	{
		// A default that is not a Float, including null, keeps the previous defaultValue.
		this.defaultValue = defaultValue instanceof Float ? (float) defaultValue : this.defaultValue;
		
		if (checkable)
		{
			if (!T())
			{
				currentValue = null;
				return;
			}

			try
			{
				c1.e_2 preferenceStore = j();
				
				// Float.MAX_VALUE marks a setting that has no stored value.
				if (preferenceStore != null)
				{
					float value = preferenceStore.b(o, Float.MAX_VALUE);
					currentValue = (value == Float.MAX_VALUE) ? null : Float.valueOf(value);
				}
				else
				{
					float value = d_3.getSharedPreferences().getFloat(o, Float.MAX_VALUE);
					currentValue = (value == Float.MAX_VALUE) ? null : Float.valueOf(value);
				}

			}
			catch (Exception e)
			{
				// Any read failure, such as a value of another type stored under the key, leaves
				// the setting unset instead of propagating.
				e.printStackTrace();
				currentValue = null;
			}
		}
		else
		{
			currentValue = f(defaultValue instanceof Float ? (float) defaultValue : this.defaultValue);
		}
	}

	public void updateValueText()
	{
		if (currentValue != null)
		{
			// Example: currentValue 0.5, displayScale 100 and format "%.0f" show "50".
			valueText.setText(String.format(format, (currentValue * displayScale)));
			increaseButton.setEnabled(n());
			decreaseButton.setEnabled(n());
			valueText.setEnabled(n());
		}
		else
		{
			// With no value, all value controls stay disabled whatever n() returns.
			valueText.setText(R.string.game_setting_follow_default);
			increaseButton.setEnabled(false);
			decreaseButton.setEnabled(false);
			valueText.setEnabled(false);
		}
	}

	@Override
	public void t(c1.h_2 holder)
	{
		super.t(holder);
		holder.c.setClickable(false);

		checkBox = (CheckBox) holder.x(R.id.checkbox);
		if (checkBox != null)
		{
			if (checkable)
			{
				checkBox.setChecked(currentValue != null);
				checkBox.setOnClickListener(new GenericClickListener(this, 3));
				checkBox.setEnabled(n());
			}
			else
			{
				checkBox.setVisibility(View.GONE);
			}
		}

		increaseButton = (ImageButton) holder.x(R.id.increase);
		if (increaseButton != null)
		{
			SpinBoxStepListener increaseStepListener = new SpinBoxStepListener(1.0f);
			// One listener handles press, repeat and release: press and each repeat step the
			// value, and release hands it to D.
			increaseButton.setOnTouchListener(new TouchRepeatListener(increaseStepListener, increaseStepListener, increaseStepListener));
			increaseButton.setEnabled(n());
		}

		decreaseButton = (ImageButton) holder.x(R.id.decrease);
		if (decreaseButton != null)
		{
			SpinBoxStepListener decreaseStepListener = new SpinBoxStepListener(-1.0f);
			decreaseButton.setOnTouchListener(new TouchRepeatListener(decreaseStepListener, decreaseStepListener, decreaseStepListener));
			decreaseButton.setEnabled(n());
		}

		valueText = (TextView) holder.x(R.id.value);
		if (valueText != null)
		{
			valueText.setEnabled(n());
			updateValueText();
		}
	}
	
	@Override
	public void v(Preference dependency, boolean disableDependent)
	{
		super.v(dependency, disableDependent);

		if (increaseButton != null)
			increaseButton.setEnabled(n());
		if (decreaseButton != null)
			decreaseButton.setEnabled(n());
		if (checkBox != null)
			checkBox.setEnabled(n());
		if (valueText != null)
			valueText.setEnabled(n());
	}

	public final class SpinBoxStepListener implements TouchRepeatListener.PressListener, TouchRepeatListener.RepeatListener, TouchRepeatListener.ReleaseListener
	{
		public final float stepValue;

		public SpinBoxStepListener(float stepValue)
		{
			this.stepValue = stepValue;
		}

		public void step()
		{
			// Example: min 0, max 1, step 0.1 and value 0.95 give 1.05, clamped to 1.0. Repeated
			// float additions can drift slightly from exact multiples of stepSize.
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
			// The value is handed to D only on release, not on every step.
			D(currentValue);
		}
	}
}
