/*
 * On a dialog button press, passes the import task, activity, entry index and dialog binding to a
 * DataImportProgressRunnable and runs it through AsyncTask.execute, off the UI thread. The pressed
 * button's id is not used.
 */
package app.ui.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.util.Objects;

public final class ImportExecuteClickListener implements DialogInterface.OnClickListener {
  public final Activity activity;
  public final int index;
  public final DataImporter.ImportTask importer;
  public final OverwriteDialogBinding mHolder;

  public ImportExecuteClickListener(DataImporter.ImportTask importTask, Activity activity, int i, OverwriteDialogBinding holder) {
    this.importer = importTask;
    this.activity = activity;
    this.index = i;
    this.mHolder = holder;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    DataImporter.ImportTask importTask = this.importer;
    Activity activity = this.activity;
    int i2 = this.index;
    OverwriteDialogBinding holder = this.mHolder;

    // Throws NullPointerException here if the task is missing, before any background work is
    // queued.
    Objects.requireNonNull(importTask);
    AsyncTask.execute(new DataImportProgressRunnable(importTask, activity, i2, holder));
  }
}
