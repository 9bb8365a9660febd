/*
 * One click listener is reused for unrelated buttons, and kind chooses both the action and the
 * type owner must have. Kinds 0 to 2 dismiss dialog fragments. Kind 3 switches a
 * FloatSpinBoxPreference between its default and no value. Kind 4 dismisses the save-state grid
 * and forwards the dismissal. Kind 5 advances the setup wizard. Kind 6 opens a layout menu. Any
 * other kind sets a TriStatePreference to null. If kind and owner type do not match, the click
 * throws a ClassCastException.
 */
package app.ui.listeners;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import xyz.calvevia.android.ControllerBindings;
import xyz.calvevia.android.FloatSpinBoxPreference;
import xyz.calvevia.android.SaveStateGridDialog;
import xyz.calvevia.android.SetupWizardActivity;
import xyz.calvevia.android.TriStatePreference;
import xyz.calvevia.cturnip.R;

public final class GenericClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;
    @Override
    public final void onClick(View view) {
        switch(kind) {
            case 0:
            {
                ((AchievementListFragment)owner).dismiss();
                break;
            }
            case 1:
            {
                DialogContainer.SimpleDialogFragment dialog = (DialogContainer.SimpleDialogFragment)owner;
                dialog.dismiss();
                break;
            }
            case 2:
            {
                CoverDownloadFragment dialog = ((CoverDownloadFragment)owner);
                dialog.dismiss();
                break;
            }
            case 3:
            {
                // Checkbox changed
                FloatSpinBoxPreference pref = (FloatSpinBoxPreference)owner;
                // When checked, both the in-memory value and the stored float become the default.
                // When unchecked, both become null. updateValueText then shows whichever state was
                // chosen.
                if (pref.checkBox.isChecked()) {
                    // Checked - reset current value to the default
                    pref.currentValue = pref.defaultValue;
                    pref.persistFloat(pref.defaultValue);
                } else {
                    // Unchecked
                    pref.currentValue = null;
                    pref.persistString(null);
                }
                pref.updateValueText();
                break;
            }
            case 4:
            {
                SaveStateGridDialog dialog = (SaveStateGridDialog)owner;
                dialog.dismiss();
                // The stored listener is called explicitly with the fragment's dialog after
                // dismissing. Without a listener, the dialog is only dismissed.
                if (dialog.dismissListener != null)
                    dialog.dismissListener.onDismiss(dialog.getDialog());
                break;
            }
            case 5:
            {
                SetupWizardActivity activity = (SetupWizardActivity)owner;
                // Page index 5 counts as the last page. Example: on page 4, the click moves to
                // page 5 and updates the buttons; on page 5, the click finishes the activity.
                if (activity.viewPager.getCurrentItem() == 5) {
                    // Last page - finish the wizard
                    activity.finish();
				} else {
                    // Next
                    activity.viewPager.setCurrentItem(activity.viewPager.getCurrentItem() + 1);
                    activity.updateButtons();
                }
                break;
            }
            case 6:
            {
                ControllerBindings bindings = (ControllerBindings)owner;
                AlertDialog.Builder builder = new AlertDialog.Builder(bindings.getContext());
                // The setItems callback passes the index of the chosen menu entry to this
                // listener.
                DialogClickListener listener = new DialogClickListener(bindings, 6);
                // List items come from the layout menu array
                builder.setItems(R.array.touchscreen_layout_menu, listener);
                builder.create().show();
                break;
            }
            default:
            {
                TriStatePreference pref = (TriStatePreference)owner;
                pref.setValue(null);
                break;
            }

        }
        
    }
    public GenericClickListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
}
