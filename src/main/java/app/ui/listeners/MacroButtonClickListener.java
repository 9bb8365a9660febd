/*
 * Kind 0 lowers the macro frequency by one step through the owner. Any other kind opens a
 * BindingDialog for the macro's key prefix. The dialog is titled with the pad and macro indexes
 * and shows a summary of the current bindings. The owner's DismissListener runs when the dialog
 * closes.
 */
package app.ui.listeners;

import android.view.View;

import java.util.Set;

import xyz.calvevia.android.InputBindingPreference;
import xyz.calvevia.android.PreferenceHelpers;
import xyz.calvevia.cturnip.R;

public final class MacroButtonClickListener implements View.OnClickListener {
    public final int kind;
    public final EditMacroButtonFragment owner;
    @Override
    public final void onClick(View view) {
        switch(kind) {
            case 0:
            {
                owner.adjustFrequency(-1);
                break;
            }
            default:
            {

        // Show a binding dialog
        String title = owner.getString(R.string.edit_macro_button_title, owner.padIndex, owner.macroIndex);
        // Bindings are read from the per-game settings when present, otherwise from shared
        // preferences. A null or empty set leaves the binding summary null.
        Set<String> binds = owner.gameSettings != null ? owner.gameSettings.getStringSet(owner.keyPrefix, null) : PreferenceHelpers.getStringSet(owner.getPreferences(), owner.keyPrefix);
        String binding = null;
        if (binds != null && !binds.isEmpty())
            binding = InputBindingPreference.summarizeBindings(owner.getContext(), binds);
                BindingDialog dialog = new BindingDialog(owner.getContext(), owner.gameSettings, title, owner.keyPrefix, null, binding, 1, false);
        // The listener is attached before show, so it also sees the first dismissal.
        dialog.setOnDismissListener(new DismissListener(owner, 1));
        dialog.show();
            }
        }
        
    }
    public MacroButtonClickListener(EditMacroButtonFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
}
