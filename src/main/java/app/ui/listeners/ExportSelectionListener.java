/*
 * Writes each tick straight into checked at the clicked row's index, so the array the caller
 * passed in always matches the dialog, and the caller reads it when the dialog is confirmed.
 */
package app.ui.listeners;

import android.content.DialogInterface;

// Keeps the ticked rows of the import and export file dialogs in the shared checked array.
public final class ExportSelectionListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean[] checked;

    public ExportSelectionListener(boolean[] checked, int kind) {
        this.checked = checked;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        checked[which] = isChecked;
    }
}
