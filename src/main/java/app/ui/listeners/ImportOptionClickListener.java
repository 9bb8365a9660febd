/*
 * Resumes an import after the user picks a dialog option. It bundles the import task, activity,
 * file entry, candidate document-and-name pair, chosen document, Uri, entry index and dialog
 * binding into an ImportContinuation. The continuation runs through AsyncTask.execute, off the UI
 * thread, and the button id given to onClick is not used.
 */
package app.ui.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.Objects;

import android.util.Pair;
import androidx.documentfile.provider.DocumentFile;

public final class ImportOptionClickListener implements DialogInterface.OnClickListener {
  public final Activity activity;
  public final DataImporter.FileEntry entry;
  public final DocumentFile option;
  public final OverwriteDialogBinding holder;
  public final DataImporter.ImportTask importer;
  public final int mIndex;
  public final Pair<DocumentFile, String> source;
  public final Uri uri;

  public ImportOptionClickListener(DataImporter.ImportTask importTask, Activity activity, DataImporter.FileEntry entry, Pair<DocumentFile, String> candidate, DocumentFile option, Uri uri, int index, OverwriteDialogBinding holder) {
    this.importer = importTask;
    this.activity = activity;
    this.entry = entry;
    this.source = candidate;
    this.option = option;
    this.uri = uri;
    this.mIndex = index;
    this.holder = holder;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    DataImporter.ImportTask importTask = this.importer;
    Activity activity = this.activity;
    DataImporter.FileEntry entry = this.entry;
    Pair<DocumentFile, String> candidate = this.source;
    DocumentFile option = this.option;
    Uri uri = this.uri;
    int i2 = this.mIndex;
    OverwriteDialogBinding holder = this.holder;

    // A missing task throws NullPointerException on the UI thread rather than inside the
    // background continuation.
    Objects.requireNonNull(importTask);
    AsyncTask.execute(new ImportContinuation(
      importTask,
      activity,
      entry,
      candidate,
      option,
      uri,
      i2,
      holder
    ));
  }
}
