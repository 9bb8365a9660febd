/*
 * Builds and shows an overwrite prompt for one import entry. The message names the entry's path,
 * the applyToRemaining text counts the entries still to come, and the three buttons map to
 * overwrite, skip and cancel. The overwrite and skip listeners get the inflated binding as well as
 * the task, activity, uri and index; overwrite also gets the candidate pair and source file.
 */
package app.ui.listeners;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;

import java.util.Objects;

import android.util.Pair;
import androidx.documentfile.provider.DocumentFile;
import xyz.calvevia.cturnip.R;

public final class OverwriteDialogRunnable implements Runnable {
  public final DataImporter.ImportTask importTask;
  public final Activity activity;
  public final DataImporter.FileEntry entry;
  /**
   * Zero-based position of entry in importTask.entries.
   */
  public final int index;
  public final Pair<DocumentFile, String> candidate;
  public final DocumentFile source;
  public final Uri uri;

  public OverwriteDialogRunnable(DataImporter.ImportTask importTask, Activity activity, DataImporter.FileEntry entry, int index, Pair<DocumentFile, String> candidate, DocumentFile source, Uri uri) {
    this.importTask = importTask;
    this.activity = activity;
    this.entry = entry;
    this.index = index;
    this.candidate = candidate;
    this.source = source;
    this.uri = uri;
  }

  @Override
  public final void run() {
    DataImporter.ImportTask importTask = this.importTask;
    Activity activity = this.activity;
    DataImporter.FileEntry entry = this.entry;
    int i = this.index;
    Pair<DocumentFile, String> candidate = this.candidate;
    DocumentFile option = this.source;
    Uri uri = this.uri;
    Objects.requireNonNull(importTask);
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    OverwriteDialogBinding binding = OverwriteDialogBinding.inflate(activity.getLayoutInflater());
    binding.message.setText(activity.getString(R.string.data_importer_overwrite_message, entry.path));
    // Entries left after this one are size − index − 1; with 10 entries at index 3 that is 6, and
    // at the last entry it is 0.
    binding.applyToRemaining.setText(activity.getString(R.string.data_importer_apply_to_remaining, importTask.entries.size() - i - 1));
    builder.setView(binding.root)
        .setPositiveButton(R.string.data_importer_overwrite, new ImportOptionClickListener(importTask, activity, entry, candidate, option, uri, i, binding))
        .setNegativeButton(R.string.data_importer_skip, new UriImportClickListener(importTask, activity, uri, i, binding))
        .setNeutralButton(R.string.dialog_cancel, new ImportCancelListener(importTask, 0)).create().show();
  }
}
