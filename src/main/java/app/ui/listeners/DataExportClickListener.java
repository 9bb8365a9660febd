/*
 * Runs when the export dialog is confirmed. It turns the ticked lists into an ImportTask and makes
 * sure every folder the task needs exists in the chosen document tree. It then shows progress and
 * copies on a background thread. Any failure before the copy stops with a toast and starts
 * nothing.
 */
package app.ui.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.util.List;

import xyz.calvevia.cturnip.R;

/**
 * Confirms the export dialog. It builds the task from the selections, creates missing folders in
 * the picked tree, then copies in the background.
 */
public final class DataExportClickListener implements DialogInterface.OnClickListener {
    public final List[] lists;
    public final boolean[] selected;
    public final Activity activity;
    public final Intent data;

    public DataExportClickListener(List[] lists, boolean[] selected, Activity activity, Intent data) {
        this.lists = lists;
        this.selected = selected;
        this.activity = activity;
        this.data = data;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DataImporter.ImportTask importTask = new DataImporter.ImportTask(lists, selected);
        // When nothing is ticked, no folders are made and no task runs.
        if (importTask.entries.isEmpty()) {
            Toast.makeText(activity, R.string.data_importer_no_files_selected, Toast.LENGTH_LONG).show();
            return;
        }

        Uri treeUri = data.getData();
        // Parents come first, so each folder's parent exists when it is created.
        for (String directory : importTask.directories) {
            Pair<DocumentFile, String> location = importTask.resolveDocument(activity, treeUri, directory);
            // A folder that already exists is reused. The export stops at the first folder that
            // cannot be resolved or created, and folders made before it stay in place.
            if (location == null || (location.first.findFile(location.second) == null && location.first.createDirectory(location.second) == null)) {
                Toast.makeText(activity, R.string.data_importer_failed_directories, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Progress is shown on the UI thread before the copy starts.
        importTask.showProgress(activity);
        AsyncTask.execute(() -> importTask.exportToTree(activity, treeUri, 0, true, false));
    }
}
