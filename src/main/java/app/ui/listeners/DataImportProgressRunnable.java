/*
 * Carries one step of a DataImporter.ImportTask as a Runnable. The first constructor builds mode
 * 0, which puts the path of the entry being copied into the task's progress dialog message and
 * sets the dialog's progress to the given index. The second constructor builds mode 1, which
 * resumes importToData after a skipped entry. Mode 1 reads the overwrite dialog's
 * apply-to-remaining checkbox at the moment it runs. The untyped payload is cast according to the
 * mode the constructor set.
 */
package app.ui.listeners;

import android.app.Activity;

import com.google.android.material.checkbox.MaterialCheckBox;

import xyz.calvevia.cturnip.R;

public final class DataImportProgressRunnable implements Runnable {
    // 0 updates the progress dialog, 1 continues the import after a skip.
    public final int mode;
    public final DataImporter.ImportTask importer;
    public final Activity activity;
    public final int index;
    public final Object payload;

    public DataImportProgressRunnable(DataImporter.ImportTask importTask, Activity activity, DataImporter.FileEntry fileEntry, int index) {
        this.mode = 0;
        this.importer = importTask;
        this.activity = activity;
        this.payload = fileEntry;
        this.index = index;
    }

    public DataImportProgressRunnable(DataImporter.ImportTask importTask, Activity activity, int index, OverwriteDialogBinding overwriteDialogBinding) {
        this.mode = 1;
        this.importer = importTask;
        this.activity = activity;
        this.index = index;
        this.payload = overwriteDialogBinding;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                DataImporter.ImportTask importTask = this.importer;
                Activity progressActivity = this.activity;
                DataImporter.FileEntry fileEntry = (DataImporter.FileEntry) this.payload;
                int progress = this.index;
                importTask.progressDialog.setMessage(progressActivity.getString(R.string.data_importer_copying, new Object[]{fileEntry.path}));
                importTask.progressDialog.setProgress(progress);
                return;
            default:
                DataImporter.ImportTask importTask2 = this.importer;
                Activity importActivity = this.activity;
                int position = this.index;
                OverwriteDialogBinding overwriteDialogBinding = (OverwriteDialogBinding) this.payload;
                // position + 1 continues with the entry after the skipped one, so skipping entry 2
                // resumes at 3. The checkbox state is negated into the third argument, so a ticked
                // box passes false.
                importTask2.importToData(importActivity, position + 1, !((MaterialCheckBox) overwriteDialogBinding.applyToRemaining).isChecked(), false);
                return;
        }
    }
}
