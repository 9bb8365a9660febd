/*
 * Handles the buttons of patch dialogs shown during emulation. Id 0 opens the patches menu. Id 1
 * first turns off the patch-code warning in the activity's preferences, then opens the menu. Any
 * other id deletes all patches and resumes emulation.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.Objects;

import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.NativeLibrary;

public final class EmulationPatchClickListener implements DialogInterface.OnClickListener
{
  public final int actionId;
  public final EmulationActivity activity;

  public EmulationPatchClickListener(EmulationActivity emulationActivity, int actionId)
  {
    this.actionId = actionId;
    this.activity = emulationActivity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    switch (actionId)
    {
      case 0:
      {
        final EmulationActivity emulationActivity = this.activity;
        emulationActivity.showPatchesMenu();
        return;
      }
      case 1:
      {
        EmulationActivity emulationActivity = this.activity;
        // apply writes the flag asynchronously, so the menu opens without waiting for the disk
        // write.
        SharedPreferences.Editor editor = emulationActivity.preferences.edit();
        editor.putBoolean("UI/DisplayPatchCodeWarning", false);
        editor.apply();

        emulationActivity.showPatchesMenu();
        return;
      }
      default:
      {
        EmulationActivity emulationActivity = this.activity;
        Objects.requireNonNull(emulationActivity);

        // Patches are reloaded only after a successful delete, and emulation resumes in both
        // outcomes.
        if (NativeLibrary.deletePatches())
        {
          Toast.makeText(emulationActivity, "Successfully deleted patches.", Toast.LENGTH_LONG)
              .show();
          NativeLibrary.reloadPatches();
        }
        else
        {
          Toast.makeText(emulationActivity, "Failed to delete patches.", Toast.LENGTH_LONG).show();
        }

        emulationActivity.resumeEmulation();
      }
    }
  }
}
