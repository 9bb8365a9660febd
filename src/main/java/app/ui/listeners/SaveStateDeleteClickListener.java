/*
 * Asks for confirmation before deleting a save state from the manager's list. Yes builds a
 * DialogActionListener with kind 3, which deletes the slot's file and removes its row. No uses a
 * shared click handler.
 */
package app.ui.listeners;

import android.view.View;

import xyz.calvevia.android.SaveSlot;
import xyz.calvevia.android.SaveStateManagerActivity;
import xyz.calvevia.cturnip.R;

public final class SaveStateDeleteClickListener implements View.OnClickListener {
  public final SaveStateManagerActivity.SaveStateAdapter manager;
  public final SaveSlot saveState;

  public SaveStateDeleteClickListener(SaveStateManagerActivity.SaveStateAdapter saveStateAdapter, SaveSlot saveSlot) {
    this.manager = saveStateAdapter;
    this.saveState = saveSlot;
  }

  @Override
  public void onClick(View view) {
    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this.manager.context);
    builder.setTitle(R.string.confirm_deletion);
    builder.setMessage(R.string.confirm_delete_save_state);
    // DialogActionListener has no case for kind 3, so it falls to the default delete branch.
    builder.setPositiveButton(R.string.dialog_yes, new DialogActionListener(this.manager, this.saveState, 3));
    builder.setNegativeButton(R.string.dialog_no, ClickHandler.CLICK_8);
    builder.create().show();
  }
}
