/*
 * On a dialog button press, passes the import task, activity, source Uri, entry index and dialog
 * binding to a DataImportStepRunnable with kind 1. The runnable goes through AsyncTask.execute,
 * off the UI thread, and the pressed button's id is not used.
 */
package app.ui.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.Objects;

public final class UriImportClickListener implements DialogInterface.OnClickListener {
  public final Activity activity;
  public final int index;
  public final DataImporter.ImportTask importer;
  public final OverwriteDialogBinding mHolder;
  public final Uri uri;

  public UriImportClickListener(DataImporter.ImportTask importTask, Activity activity, Uri uri, int i, OverwriteDialogBinding holder) {
    this.importer = importTask;
    this.activity = activity;
    this.uri = uri;
    this.index = i;
    this.mHolder = holder;
  }

  @Override
  public void onClick(DialogInterface dialogInterface, int i) {
    DataImporter.ImportTask importTask = this.importer;
    Activity activity = this.activity;
    Uri uri = this.uri;
    int i2 = this.index;
    OverwriteDialogBinding holderUri = this.mHolder;

    // A missing task throws NullPointerException on the UI thread, before the step is queued.
    Objects.requireNonNull(importTask);
    AsyncTask.execute(new DataImportStepRunnable(importTask, activity, uri, i2, holderUri, 1));
  }
}
