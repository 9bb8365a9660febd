/*
 * Handles main-screen settings dialog buttons. Id 0 picks any file under request code 3, and id 1
 * picks a folder with read and prefix grants under code 10. Id 2 loads default settings with the
 * false flag, id 3 removes the custom background, id 4 opens controller settings, and any other id
 * shows the reset-settings dialog. Ids 3, 4 and the default close the dialog themselves, while the
 * other ids leave it to the dialog.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import java.io.File;
import java.util.Objects;

import xyz.calvevia.android.ControllerSettingsActivity;
import xyz.calvevia.android.MainActivity;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.cturnip.R;

public final class MainSettingsClickListener implements DialogInterface.OnClickListener
{
  public final int actionId;
  public final MainActivity activity;

  public MainSettingsClickListener(MainActivity mainActivity, int actionId)
  {
    this.actionId = actionId;
    this.activity = mainActivity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    switch (actionId)
    {
      case 0:
      {
        MainActivity mainActivity = this.activity;

        // Unlike the other pickers here, this intent is started without a chooser.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        mainActivity.startActivityForResult(intent, 3);
        return;
      }
      case 1:
      {
        MainActivity mainActivity = this.activity;
        Objects.requireNonNull(mainActivity);

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

        try
        {
          mainActivity.startActivityForResult(intent, 10);
        }
        catch(Exception ex)
        {
          Toast.makeText(mainActivity, "Failed to start ACTION_OPEN_DOCUMENT_TREE intent.", Toast.LENGTH_LONG).show();
        }

        return;
      }
      case 2:
      {
        MainActivity mainActivity = this.activity;
        Objects.requireNonNull(mainActivity);
        NativeLibrary.setDefaultSettings(false);

        Toast.makeText(mainActivity, R.string.reset_settings_safe_loaded, Toast.LENGTH_LONG)
            .show();

        return;
      }
      case 3:
      {
        MainActivity mainActivity = this.activity;

        File bgFile = new File(mainActivity.getBackgroundPath());
        // The result of delete is not checked, so refreshBackground runs either way and the dialog
        // closes after it.
        if (bgFile.exists())
          bgFile.delete();

        mainActivity.refreshBackground();
        dialog.dismiss();
        return;
      }
      case 4:
      {
        MainActivity mainActivity = this.activity;
        // The dialog is dismissed before the new activity starts.
        dialog.dismiss();

        mainActivity.startActivity(new Intent(mainActivity, ControllerSettingsActivity.class));
        return;
      }
      default:
      {
        MainActivity mainActivity = this.activity;
        // This dialog closes first, then the reset dialog opens.
        dialog.dismiss();

        mainActivity.showResetSettingsDialog();
      }
    }
  }
}
