/*
 * Handles clicks on game menu preferences for a GameMenuFragment, with index choosing the action.
 * The four actions are opening the save state grid, toggling the software renderer, showing
 * achievements or leaderboards, and picking a disc image. Every branch returns true, so the click
 * is always reported as handled.
 */
package app.ui.listeners;

import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.preference.Preference;

import java.util.Objects;

import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.NativeLibrary;

public final class EmulationPreferenceListener implements Preference.OnPreferenceClickListener {
  public final EmulationActivity.GameMenuFragment host;
  public final int mIndex;

  public EmulationPreferenceListener(EmulationActivity.GameMenuFragment gameMenuFragment, int index) {
    this.mIndex = index;
    this.host = gameMenuFragment;
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    boolean handled;

    switch (this.mIndex) {
      case 0:
        EmulationActivity.GameMenuFragment gameMenuFragment = this.host;
        // The grid is shown before the menu closes. This branch and the no-leaderboard case pass
        // false to dismissMenu, while the renderer and disc branches pass true.
        EmulationActivity.showSaveStateGrid(gameMenuFragment.activity, true);
        gameMenuFragment.menuDialog.dismissMenu(false);
        handled = true;
        break;
      case 1:
        EmulationActivity.GameMenuFragment gameMenuFragment1 = this.host;
        Objects.requireNonNull(gameMenuFragment1);
        NativeLibrary.toggleSoftwareRenderer();
        gameMenuFragment1.menuDialog.dismissMenu(true);
        handled = true;
        break;
      case 2:
        EmulationActivity.GameMenuFragment gameMenuFragment2 = this.host;
        EmulationActivity.MenuDialogFragment menuDialogFragment = gameMenuFragment2.menuDialog;
        // With zero leaderboards the menu closes and achievements open directly; otherwise the
        // menu stays open and shows page 5.
        if (NativeLibrary.getLeaderboardCount() == 0) {
          menuDialogFragment.dismissMenu(false);
          EmulationActivity.showAchievements(gameMenuFragment2.activity);
        } else {
          menuDialogFragment.showPage(5, true);
        }
        handled = true;
        break;
      default:
        EmulationActivity.GameMenuFragment gameMenuFragment3 = this.host;
        gameMenuFragment3.menuDialog.dismissMenu(true);
        ComponentActivity activity = gameMenuFragment3.activity;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The picked file comes back to the activity's onActivityResult with request code 1.
        activity.startActivityForResult(Intent.createChooser(intent, "Choose Disc Image"), 1);
        handled = true;
        break;
    }

    return handled;
  }
}
