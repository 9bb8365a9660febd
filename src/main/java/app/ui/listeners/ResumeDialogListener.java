/*
 * Holds a game entry and its resume slot for one button. The delete flag is fixed by which
 * constructor was used, since both take the same three types.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.widget.Toast;

import xyz.calvevia.android.GameListEntry;
import xyz.calvevia.android.MainActivity;
import xyz.calvevia.android.SaveSlot;
import xyz.calvevia.cturnip.R;

/**
 * Resume dialog buttons. Built (entry, slot) it boots the game from the resume state; built
 * (slot, entry) it deletes that state.
 */
public final class ResumeDialogListener implements DialogInterface.OnClickListener {
  public final MainActivity activity;
  public final GameListEntry entry;
  public final SaveSlot slot;
  public final boolean delete;

  public ResumeDialogListener(MainActivity activity, GameListEntry entry, SaveSlot slot) {
    this.activity = activity;
    this.entry = entry;
    this.slot = slot;
    this.delete = false;
  }

  public ResumeDialogListener(MainActivity activity, SaveSlot slot, GameListEntry entry) {
    this.activity = activity;
    this.entry = entry;
    this.slot = slot;
    this.delete = true;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (!this.delete) {
      // Boots the entry's path with the slot's file path as the state to load.
      this.activity.startEmulation(this.entry.getPath(), this.slot.path);
    } else if (!this.slot.deleteFile(this.activity)) {
      Toast.makeText(this.activity, R.string.save_state_manager_failed_to_delete, Toast.LENGTH_LONG).show();
    }
  }
}
