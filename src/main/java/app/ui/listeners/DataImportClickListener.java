/*
 * Starts a data import when the dialog button is pressed. An ImportTask is built from the given
 * lists and selection flags, and each directory it names is created under the native data
 * directory. Only when all of them exist does a progress display appear and the task run in the
 * background. An empty selection or a failed directory ends with a toast and no import.
 */
package app.ui.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import tasks.StatusTextRunnable;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.cturnip.R;

public final class DataImportClickListener implements DialogInterface.OnClickListener
{
  public final List[] lists;
  public final boolean[] selected;
  public final Activity activity;

  public DataImportClickListener(List[] lists, boolean[] selected, Activity activity)
  {
    this.lists = lists;
    this.selected = selected;
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    List[] lists = this.lists;
    boolean[] selected = this.selected;
    Activity activity = this.activity;

    DataImporter.ImportTask importTask = new DataImporter.ImportTask(lists, selected);

    if(!importTask.entries.isEmpty())
    {
      String dataDirectory = NativeLibrary.getDataDirectory();
      boolean success = true;

      // mkdir creates one level only, so a directory whose parent is missing fails, and the first
      // failure stops the loop.
      for(String directory : importTask.directories)
      {
        String dirPath = dataDirectory + "/" + directory;
        File dirFile = new File(dirPath);
        if(dirFile.exists())
          continue;

        if(dirFile.mkdir())
          continue;

        success = false;
        break;
      }

      if(success)
      {
        // Progress is shown on the UI thread before the runnable is queued.
        importTask.showProgress(activity);
        AsyncTask.execute(new StatusTextRunnable(importTask, activity, 2));
      }
      else
      {
        Toast.makeText(activity, R.string.data_importer_failed_directories, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(activity, R.string.data_importer_no_files_selected, Toast.LENGTH_LONG).show();
    }
  }
}
