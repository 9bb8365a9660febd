/*
 * Handles two buttons of the macro editor. Kind 0 raises the frequency by one step through the
 * owner. Any other kind opens a multi-choice dialog of the pad's bindable inputs. The list comes
 * from the native binding list for the controller type, read from the per-game settings when
 * present and otherwise from shared preferences. Entries already bound are pre-checked by matching
 * their names, and the positive button hands the names and flags to GameSettingsDialogListener.
 */
package app.ui.listeners;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;

import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.InputBindingInfo;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.cturnip.R;

public final class BindingButtonClickListener implements View.OnClickListener {
    public final int kind;
    public final EditMacroButtonFragment owner;
    @Override
    public final void onClick(View view) {
        switch(kind) {
            case 0:
            {
                owner.adjustFrequency(+1);
                break;
            }
            default:
            {

        SharedPreferences prefs = owner.getPreferences();
        String type = (owner.gameSettings != null) ? ControllerSettingsFragment.readControllerType(owner.gameSettings, owner.padIndex) :
                ControllerSettingsFragment.getControllerType(prefs, owner.padIndex);

        // With a null or empty controller type, no dialog is shown.
        if (TextUtils.isEmpty(type)) {
            // No controller type
            return;
        }

        InputBindingInfo[] bindList = NativeLibrary.getPadBinds(type, true);
        if (bindList == null) {
            // No bindings for this controller
            return;
        }

        // Select bindings
        String[] names = new String[bindList.length];
        boolean[] checks = new boolean[bindList.length];
        for (int i = 0; i < bindList.length; i++) {
            names[i] = bindList[i].getName();
            checks[i] = false;
		}

		// Get the current bindings
        String bindsStr = (owner.gameSettings != null) ? owner.gameSettings.getString(owner.getBindsKey(), null) : prefs.getString(owner.getBindsKey(), "");
		// The per-game store defaults to null, which skips the matching, while shared preferences
		// default to "". Example: "A & B" splits into "A " and " B", which are trimmed to A and B.
		String[] binds = (bindsStr != null) ? bindsStr.split("&") : null;
        if (binds != null) {
            for (int i = 0; i < binds.length; i++)
                binds[i] = binds[i].trim();
        }

		// Set checked
        if (binds != null) {
            for (int i = 0; i < binds.length; i++) {
                // Empty entries are skipped, such as the single empty string that comes from
                // splitting "".
                if (TextUtils.isEmpty(binds[i]))
                    continue;
                // A stored name with no match in names is ignored, and duplicate names only set
                // the same flag again.
                for (int j = 0; j < names.length; j++) {
                    if (binds[i].equals(names[j]))
                        checks[j] = true;
                }
            }
        }

        // Show dialog
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(owner.getContext());
        builder.setTitle(R.string.edit_macro_button_choose_bindings);
        // The same checks array is handed to the item listener and to the Done listener.
        builder.setMultiChoiceItems(names, checks, new MultiChoiceCheckListener(checks, 1));
        builder.setPositiveButton(R.string.dialog_done, new GameSettingsDialogListener(owner, names, checks, 0));
        builder.setNegativeButton(R.string.dialog_cancel, DialogButtonListener.action9);
        builder.create().show();
            }
        }
        
    }
    public BindingButtonClickListener(EditMacroButtonFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
}
