/*
 * Copies one import entry's Uri into a destination file on a background thread, then continues the
 * import from the following entry.
 */
package app.ui.listeners;

import android.app.Activity;
import android.net.Uri;

import java.io.File;
import java.util.Objects;

public final class ImportFileRunnable implements Runnable {
  public final Activity activity;
  public final DataImporter.FileEntry entry;
  public final DataImporter.ImportTask importer;
  public final int index;
  public final OverwriteDialogBinding holder;
  public final File file;

  public ImportFileRunnable(DataImporter.ImportTask importTask, Activity activity, DataImporter.FileEntry entry, File file, int i, OverwriteDialogBinding binding) {
    this.importer = importTask;
    this.activity = activity;
    this.entry = entry;
    this.file = file;
    this.index = i;
    this.holder = binding;
  }

  @Override
  public void run() {
    DataImporter.ImportTask importTask = this.importer;
    Activity activity = this.activity;
    DataImporter.FileEntry fileEntry = this.entry;
    File file = this.file;
    int i = this.index;
    OverwriteDialogBinding overwriteDialogBinding = this.holder;

    Objects.requireNonNull(importTask);
    // Only Uri sources can be copied; any other source throws, which ends this step on the
    // background thread.
    if (!(fileEntry.source instanceof Uri)) {
      throw new RuntimeException("This file is not a Uri.");
    }

    // The import continues only when the copy reports success; otherwise nothing more runs from
    // here.
    if (importTask.copyUriToFile(activity, (Uri) fileEntry.source, file)) {
      // i + 1 moves on to the next entry. The checkbox value is inverted, so a ticked
      // apply-to-remaining box passes false as the third argument; for example, index 2 continues
      // at 3.
      importTask.importToData(activity, i + 1, !overwriteDialogBinding.applyToRemaining.isChecked(), true);
    }
  }
}
