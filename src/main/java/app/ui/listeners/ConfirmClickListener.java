/*
 * Performs the confirmed action of a yes/no dialog. kind decides what target is cast to: a
 * progress callback's result holder, a pad settings page, or a save state grid row. The cast
 * happens on each click, so a target of the wrong type throws ClassCastException.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import xyz.calvevia.android.AndroidProgressCallback;
import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.SaveStateGridDialog;
import xyz.calvevia.cturnip.R;

/**
 * Positive answer of a confirmation: kind 0 records yes for a waiting progress callback, kind 1
 * clears a pad's bindings, kind 3 deletes the save state of a grid slot.
 */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {
  public final Object target;
  public final int kind;

  public ConfirmClickListener(Object target, int kind) {
    this.target = target;
    this.kind = kind;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    switch (this.kind) {
      case 0:
        ((AndroidProgressCallback.ResultHolder) this.target).confirmed = true;
        dialog.dismiss();
        return;
      case 1: {
        // Clears every binding row of a pad page, in the game store in per-game mode.
        ControllerSettingsFragment.PadSettingsFragment padFragment = (ControllerSettingsFragment.PadSettingsFragment) this.target;
        dialog.dismiss();
        // isUsingGameSettings picks the per-game ini store; otherwise the global shared
        // preferences are edited.
        if (padFragment.host.isUsingGameSettings()) {
          IniPreferenceStore store = padFragment.host.gameSettings;
          store.beginBatch();
          ControllerSettingsFragment.PadSettingsFragment.clearBindingStore(store, padFragment.bindingsCategory);
          ControllerSettingsFragment.PadSettingsFragment.clearBindingStore(store, padFragment.macrosCategory);
          ControllerSettingsFragment.PadSettingsFragment.clearBindingStore(store, padFragment.vibrationCategory);
          store.endBatch();
        } else {
          // One editor takes all three categories, and a single commit writes them together.
          SharedPreferences.Editor edit = padFragment.getPreferenceManager().getSharedPreferences().edit();
          ControllerSettingsFragment.PadSettingsFragment.clearBindingPrefs(edit, padFragment.bindingsCategory);
          ControllerSettingsFragment.PadSettingsFragment.clearBindingPrefs(edit, padFragment.macrosCategory);
          ControllerSettingsFragment.PadSettingsFragment.clearBindingPrefs(edit, padFragment.vibrationCategory);
          edit.commit();
        }
        // The page's port number fills the message's format argument.
        Toast.makeText(padFragment.getContext(), padFragment.getString(R.string.controller_settings_clear_controller_bindings_done, padFragment.port), Toast.LENGTH_LONG).show();
        return;
      }
      // Kind 3 and any other kind. A failed delete only shows a toast; the row is redrawn either
      // way, so it reflects the file's current state.
      default: {
        SaveStateGridDialog.SaveStateViewHolder holder = (SaveStateGridDialog.SaveStateViewHolder) this.target;
        if (!holder.entry.deleteFile(holder.itemView.getContext())) {
          Toast.makeText(holder.itemView.getContext(), R.string.save_state_manager_failed_to_delete, Toast.LENGTH_LONG).show();
        }
        holder.owner.adapter.notifyItemChanged(holder.getAdapterPosition());
      }
    }
  }
}
