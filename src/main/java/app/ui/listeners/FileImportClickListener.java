/*
 * Starts copying one import file when a dialog button is pressed, moving the work off the UI
 * thread. It forwards its captured import task, activity, entry, destination file, index and
 * dialog binding into an ImportFileRunnable. The button id is ignored.
 */
package app.ui.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.File;
import java.util.Objects;

public final class FileImportClickListener implements DialogInterface.OnClickListener {
  public final Activity activity;
  public final DataImporter.FileEntry entry;
  public final DataImporter.ImportTask importer;
  public final int index;
  public final File file;
  public final OverwriteDialogBinding holder;

  public FileImportClickListener(DataImporter.ImportTask importTask, Activity activity, DataImporter.FileEntry entry, File file, int index, OverwriteDialogBinding binding) {
    this.importer = importTask;
    this.activity = activity;
    this.entry = entry;
    this.file = file;
    this.index = index;
    this.holder = binding;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int which) {
    DataImporter.ImportTask importTask = this.importer;
    Activity activity = this.activity;
    DataImporter.FileEntry entry = this.entry;
    File file = this.file;
    int index = this.index;
    OverwriteDialogBinding binding = this.holder;

    // Throws NullPointerException on the UI thread if the task is missing, before anything is
    // queued.
    Objects.requireNonNull(importTask);
    // AsyncTask.execute uses the shared serial executor, so steps queued this way run one after
    // another, not in parallel.
    AsyncTask.execute(new ImportFileRunnable(importTask, activity, entry, file, index, binding));
  }
}
