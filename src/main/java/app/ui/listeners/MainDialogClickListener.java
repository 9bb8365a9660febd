/*
 * Handles three main-screen dialog buttons. Id 0 opens a folder picker with read, write and prefix
 * grants under request code 11. Id 1 loads the native default settings with the true flag and
 * reports this with a toast. Any other id opens an image chooser under request code 9 and closes
 * the dialog. Picker results return to MainActivity's onActivityResult.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import java.util.Objects;

import xyz.calvevia.android.MainActivity;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.cturnip.R;

public final class MainDialogClickListener implements DialogInterface.OnClickListener
{
  public final int actionId;
  public final MainActivity activity;

  public MainDialogClickListener(MainActivity mainActivity, int actionId)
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
        Objects.requireNonNull(mainActivity);

        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // If no app handles the folder picker, the exception becomes a toast rather than a crash.
        try
        {
          mainActivity.startActivityForResult(intent, 11);
        }
        catch(Exception ex)
        {
          Toast.makeText(mainActivity, "Failed to start ACTION_OPEN_DOCUMENT_TREE intent.", Toast.LENGTH_LONG).show();
        }

        return;
      }
      case 1:
      {
        MainActivity mainActivity = this.activity;
        Objects.requireNonNull(mainActivity);
        // The true flag goes with the unsafe-settings message, while MainSettingsClickListener id
        // 2 passes false with the safe one.
        NativeLibrary.setDefaultSettings(true);

        Toast.makeText(mainActivity, R.string.reset_settings_unsafe_loaded, Toast.LENGTH_LONG)
            .show();

        return;
      }
      default:
      {
        MainActivity mainActivity = this.activity;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        mainActivity.startActivityForResult(
          Intent.createChooser(intent, "Choose Background Image"), 9);
        dialog.dismiss();
      }
    }
  }
}
