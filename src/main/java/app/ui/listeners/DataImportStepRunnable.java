/*
 * Runs one of two ImportTask steps, chosen by mode. Mode 0 builds and shows a prompt asking
 * whether to overwrite a file entry. Its Overwrite, Skip and Cancel buttons go to listeners that
 * carry the task, activity, entry, target file, position and the inflated binding. Any other mode
 * resumes exportToTree at the next position under the given tree Uri. The payload and binding
 * fields are untyped and cast per mode. For mode 0 a caller must pass a FileEntry and a File, and
 * for any other mode a Uri and an OverwriteDialogBinding.
 */
package app.ui.listeners;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.checkbox.MaterialCheckBox;

import java.io.File;
import java.util.Objects;

import xyz.calvevia.cturnip.R;

public final class DataImportStepRunnable implements Runnable {
    // 0 asks whether to overwrite an existing file, otherwise the export continues.
    public final int mode;
    public final DataImporter.ImportTask importer;
    public final Activity activity;
    public final Object payload;
    public final int index;
    public final Object binding;

    public DataImportStepRunnable(DataImporter.ImportTask importTask, Activity activity, Object payload, int index, Object binding, int mode) {
        this.mode = mode;
        this.importer = importTask;
        this.activity = activity;
        this.payload = payload;
        this.index = index;
        this.binding = binding;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                DataImporter.ImportTask importTask = this.importer;
                Activity dialogActivity = this.activity;
                DataImporter.FileEntry fileEntry = (DataImporter.FileEntry) this.payload;
                int position = this.index;
                File file = (File) this.binding;
                Objects.requireNonNull(importTask);
                AlertDialog.Builder builder = new AlertDialog.Builder(dialogActivity);
                // The checkbox label counts the entries after this one. With 10 entries at
                // position 3 it shows 10 - 3 - 1 = 6.
                OverwriteDialogBinding overwriteBinding = OverwriteDialogBinding.inflate(dialogActivity.getLayoutInflater());
                ((TextView) overwriteBinding.message).setText(dialogActivity.getString(R.string.data_importer_overwrite_message, new Object[]{fileEntry.path}));
                ((MaterialCheckBox) overwriteBinding.applyToRemaining).setText(dialogActivity.getString(R.string.data_importer_apply_to_remaining, new Object[]{Integer.valueOf((importTask.entries.size() - position) - 1)}));
                builder.setView((LinearLayout) overwriteBinding.root);
                // Overwrite and Skip get the same binding object, so each reads the checkbox state
                // the user left when the button is pressed. Cancel uses ImportCancelListener in
                // mode 1.
                builder.setPositiveButton((int) R.string.data_importer_overwrite, new FileImportClickListener(importTask, dialogActivity, fileEntry, file, position, overwriteBinding))
                      .setNegativeButton((int) R.string.data_importer_skip, new ImportExecuteClickListener(importTask, dialogActivity, position, overwriteBinding))
                      .setNeutralButton((int) R.string.dialog_cancel, new ImportCancelListener(importTask, 1)).create().show();
                return;
            default:
                DataImporter.ImportTask importTask2 = this.importer;
                Activity exportActivity = this.activity;
                Uri uri = (Uri) this.payload;
                int exportPosition = this.index;
                OverwriteDialogBinding overwriteDialogBinding = (OverwriteDialogBinding) this.binding;
                // As on the import path, position + 1 moves past the current entry, and the
                // negated checkbox state goes into the third argument.
                importTask2.exportToTree(exportActivity, uri, exportPosition + 1, !((MaterialCheckBox) overwriteDialogBinding.applyToRemaining).isChecked(), false);
                return;
        }
    }
}
