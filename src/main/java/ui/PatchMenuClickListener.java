package ui;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import app.ui.listeners.ActionClickListener;
import app.ui.listeners.EmulationCancelListener;
import app.ui.listeners.EmulationDialogClickListener;
import app.ui.listeners.EmulationPatchClickListener;
import app.ui.listeners.GameInfo;
import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.FileEditorActivity;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.cturnip.R;

/**
 * Items of R.array.emulation_patches_menu: 0 imports a patch file, 1 edits the game's patches, 2
 * deletes them and 3 turns patches on or off. Every item ends in a running game.
 */
public final class PatchMenuClickListener implements DialogInterface.OnClickListener
{
  public final EmulationActivity activity;
  public final boolean cheatsEnabled;
  public final int kind;

  public PatchMenuClickListener(EmulationActivity activity, boolean cheatsEnabled, int kind)
  {
    this.activity = activity;
    this.cheatsEnabled = cheatsEnabled;
    this.kind = kind;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    switch (which)
    {
      case 0:
        new ActionClickListener(activity, 6).onClick(null);
        return;
      case 1:
      {
        final GameInfo gameInfo = NativeLibrary.getGameInfo();
        activity.resumeEmulation();
        if (gameInfo == null || gameInfo.getPnachPath() == null)
          return;

        Intent intent = new Intent(activity, FileEditorActivity.class);
        intent.putExtra("path", gameInfo.getPnachPath().toString());
        intent.putExtra("title", activity.getString(R.string.patches_menu_edit_patches));
        activity.startActivityForResult(intent, 2);
        return;
      }
      case 2:
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.confirm_deletion);
        builder.setMessage(R.string.patches_menu_delete_patches_confirm);
        builder.setPositiveButton(R.string.dialog_yes, new EmulationPatchClickListener(activity, 2));
        builder.setNegativeButton(R.string.dialog_no, new EmulationDialogClickListener(activity, 0));
        builder.setOnCancelListener(new EmulationCancelListener(activity));
        builder.create().show();
        return;
      }
      default:
        activity.preferences.edit().putBoolean("EmuCore/EnableCheats", !cheatsEnabled).commit();
        NativeLibrary.applySettings();
        NativeLibrary.reloadPatches();
        activity.resumeEmulation();
    }
  }
}
