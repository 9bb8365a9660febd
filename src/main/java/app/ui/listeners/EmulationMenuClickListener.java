/*
 * Maps a view click onto a MenuDialogFragment action chosen by index: 0 dismisses the menu, 1
 * opens controller settings, and any other index shows page 2.
 */
package app.ui.listeners;

import android.view.View;

import xyz.calvevia.android.EmulationActivity;

public final class EmulationMenuClickListener implements View.OnClickListener {
  public final EmulationActivity.MenuDialogFragment mFragment;
  public final int mIndex;

  public EmulationMenuClickListener(EmulationActivity.MenuDialogFragment menuDialogFragment, int index) {
    this.mIndex = index;
    this.mFragment = menuDialogFragment;
  }

  @Override
  public void onClick(View view) {
    switch (this.mIndex) {
      case 0:
        this.mFragment.dismissMenu(true);
        return;
      case 1:
        this.mFragment.showControllerSettings();
        return;
      default:
        this.mFragment.showPage(2, true);
    }
  }
}
