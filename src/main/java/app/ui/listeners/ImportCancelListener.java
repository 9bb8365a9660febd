/*
 * Dialog click listener that dismisses the clicked dialog and then the import task's progress
 * dialog.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import java.util.Objects;

import app.ui.listeners.DataImporter.ImportTask;

public final class ImportCancelListener implements DialogInterface.OnClickListener{

    public final ImportTask task;
    public final int kind;

    public ImportCancelListener(ImportTask task, int kind) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch(kind) {
            case 0:
                // Kind 0 only adds a null check on task before falling through, so every kind ends
                // up dismissing both dialogs.
                Objects.requireNonNull(this.task);
            default:
                dialog.dismiss();
                task.dismissProgress();
                return;
        }
    }
}
