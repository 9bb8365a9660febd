/*
 * Routes one dialog click to one of four actions chosen by kind: applying an automatic controller
 * mapping, starting a chosen game, setting a memory card name from a list, or deleting a save
 * state. Whoever builds the listener must pair kind with matching context and target objects.
 * SaveStateDeleteClickListener passes kind 3, which takes the default delete branch.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.widget.Toast;

import java.util.ArrayList;

import xyz.calvevia.android.ControllerAutoMapper;
import xyz.calvevia.android.GameListEntry;
import xyz.calvevia.android.MainActivity;
import xyz.calvevia.android.MemoryCardNamePreference;
import xyz.calvevia.android.SaveSlot;
import xyz.calvevia.android.SaveStateManagerActivity;
import xyz.calvevia.cturnip.R;

/**
 * kind picks the action and fixes the types context and target must have. A mismatch throws
 * ClassCastException.
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {
  public final Object context;
  public final int kind;
  public final Object target;

  public DialogActionListener(Object context, Object target, int kind) {
    this.kind = kind;
    this.context = context;
    this.target = target;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    switch (this.kind) {
      case 0:
        // which is passed through unchanged, together with the list held in target.
        ControllerAutoMapper.autoMap((ControllerAutoMapper) this.context, (ArrayList) this.target, which);
        return;
      case 1:
        MainActivity activity = (MainActivity) this.context;
        GameListEntry game = (GameListEntry) this.target;
        activity.startEmulation(game.getPath(), null);
        return;
      case 2:
        MemoryCardNamePreference preference = (MemoryCardNamePreference) this.context;
        ArrayList<String> memoryCardNames = (ArrayList<String>) this.target;

        // which indexes the name list, so the list must be in the same order as the dialog's
        // items; an index outside the list throws IndexOutOfBoundsException.
        preference.setMemoryCardName(memoryCardNames.get(which));
        dialog.dismiss();

        return;
      default:
        SaveStateManagerActivity.SaveStateAdapter manager = (SaveStateManagerActivity.SaveStateAdapter) this.context;
        SaveSlot saveState = (SaveSlot) this.target;

        // The slot's current position is looked up at click time rather than stored, so earlier
        // deletions don't shift it; -1 means the slot is already gone and nothing happens.
        int stateIndex = manager.saveStates.indexOf(saveState);

        if (saveState != null && stateIndex >= 0) {
          if (!saveState.deleteFile(manager.context)) {
            Toast.makeText(manager.context, R.string.save_state_manager_failed_to_delete, Toast.LENGTH_LONG).show();
          } else {
            // The row is removed only after the file delete succeeds, so a failed delete leaves
            // the row in place and shows a toast instead.
            manager.saveStates.remove(stateIndex);
            // Notifying exactly one item at stateIndex keeps the adapter's rows in step with
            // saveStates.
            manager.notifyItemRangeRemoved(stateIndex, 1);
          }
        }
    }
  }
}
