/*
 * Sets an import task's progress dialog message to the copied entry's path and its progress to a
 * fixed value. It uses the task, activity, entry and value captured at construction.
 */
package app.ui.listeners;

import android.app.Activity;

import xyz.calvevia.cturnip.R;

public final class ImportProgressUpdater implements Runnable {
  public final DataImporter.ImportTask importTask;
  public final Activity activity;
  public final DataImporter.FileEntry entry;
  public final int progress;

  public ImportProgressUpdater(DataImporter.ImportTask importTask, Activity activity, DataImporter.FileEntry entry, int progress) {
    this.importTask = importTask;
    this.activity = activity;
    this.entry = entry;
    this.progress = progress;
  }

  @Override
  public final void run() {
    DataImporter.ImportTask importTask = this.importTask;
    Activity activity = this.activity;
    DataImporter.FileEntry entry = this.entry;
    int i = this.progress;
    importTask.progressDialog.setMessage(activity.getString(R.string.data_importer_copying, entry.path));
    // The value is passed as given, so its meaning depends on the dialog's maximum.
    importTask.progressDialog.setProgress(i);
  }
}
