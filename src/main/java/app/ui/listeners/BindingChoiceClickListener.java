/*
 * Handles a click in the binding dialog's choice list. Mode 0 sets selectedValue to null, and any
 * other mode sets it to the string at the clicked index of the controller_other_binding_values
 * array. Both paths then call commitBinding and dismiss the dialog.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import xyz.calvevia.cturnip.R;

public final class BindingChoiceClickListener implements DialogInterface.OnClickListener {
    // 0 clears the binding, otherwise the clicked entry is bound.
    public final int mode;
    public final BindingDialog dialog;

    public BindingChoiceClickListener(BindingDialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                BindingDialog clearDialog = this.dialog;
                clearDialog.selectedValue = null;
                clearDialog.commitBinding();
                clearDialog.dismiss();
                return;
            default:
                BindingDialog choiceDialog = this.dialog;
                // The list index is used directly as an index into the string array, so the
                // dialog's items must be listed in the same order as that array, and an index past
                // its end throws.
                choiceDialog.selectedValue = choiceDialog.getContext().getResources().getStringArray(R.array.controller_other_binding_values)[which];
                choiceDialog.commitBinding();
                choiceDialog.dismiss();
                return;
        }
    }
}
