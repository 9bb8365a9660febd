package databinding;

import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Views of layout_edit_macro_button.
 */
public final class EditMacroButtonBinding {
    public final LinearLayout rootView;
    public final ImageButton decrease;
    public final ImageButton increase;
    public final LinearLayout macroButtons;
    public final TextView macroButtonsValue;
    public final TextView macroFrequencyValue;
    public final LinearLayout macroTrigger;
    public final TextView macroTriggerValue;
    public final TextView title;

    public EditMacroButtonBinding(LinearLayout rootView, ImageButton decrease, ImageButton increase, LinearLayout macroButtons, TextView macroButtonsValue, TextView macroFrequencyValue, LinearLayout macroTrigger, TextView macroTriggerValue, TextView title) {
        this.rootView = rootView;
        this.decrease = decrease;
        this.increase = increase;
        this.macroButtons = macroButtons;
        this.macroButtonsValue = macroButtonsValue;
        this.macroFrequencyValue = macroFrequencyValue;
        this.macroTrigger = macroTrigger;
        this.macroTriggerValue = macroTriggerValue;
        this.title = title;
    }
}
