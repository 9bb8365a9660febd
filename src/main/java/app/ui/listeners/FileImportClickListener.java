package app.ui.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.File;
import java.util.Objects;

import app.ui.listeners.OverwriteDialogBinding;

/**
 * Confirming starts ImportFileRunnable on AsyncTask's background executor. It copies the entry to
 * file, then continues at the next index. The button index is ignored.
 */
public final class FileImportClickListener implements DialogInterface.OnClickListener {
  public final Activity activity;
  public final DataImporter.FileEntry entry;
  public final DataImporter.ImportTask importer;
  public final int index;
  public final File file;
  public final OverwriteDialogBinding holder;

  public FileImportClickListener(DataImporter.ImportTask importTask, Activity activity, DataImporter.FileEntry entry, File file, int i, OverwriteDialogBinding binding) {
    this.importer = importTask;
    this.activity = activity;
    this.entry = entry;
    this.file = file;
    this.index = i;
    this.holder = binding;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    DataImporter.ImportTask importTask = this.importer;
    Activity activity = this.activity;
    DataImporter.FileEntry entry = this.entry;
    File file = this.file;
    int i2 = this.index;
    OverwriteDialogBinding binding = this.holder;

    Objects.requireNonNull(importTask);
    AsyncTask.execute(new ImportFileRunnable(importTask, activity, entry, file, i2, binding));
  }
}
