/*
 * A checkbox preference drawn with a radio-button layout, which a tap can turn on but not off.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;

public class RadioButtonPreference extends CheckBoxPreference {
    public RadioButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(xyz.calvevia.cturnip.R.layout.layout_radio_button_preference);
    }

    @Override
    public void onClick() {
        // A checked item stays checked when tapped, so newValue below is always true, and it is
        // applied only if the change listener accepts it.
        if (isChecked()) {
            return;
        }

        boolean newValue = !isChecked();
        if (callChangeListener(newValue)) {
            setChecked(newValue);
        }
    }
}
