/*
 * Maps a view click onto the MenuDialogFragment, choosing by index: 0 shows page 1, 1 shows page
 * 3, and any other index dismisses the menu, with true passed every time.
 */
package app.ui.listeners;

import android.view.View;

import xyz.calvevia.android.EmulationActivity;

public final class EmulationOverlayClickListener implements View.OnClickListener {
  public final EmulationActivity.MenuDialogFragment mFragment;
  public final int mIndex;

  public EmulationOverlayClickListener(EmulationActivity.MenuDialogFragment menuDialogFragment, int index) {
    this.mIndex = index;
    this.mFragment = menuDialogFragment;
  }

  @Override
  public void onClick(View view) {
    switch (this.mIndex) {
      case 0:
        this.mFragment.showPage(1, true);
        return;
      case 1:
        this.mFragment.showPage(3, true);
        return;
      default:
        this.mFragment.dismissMenu(true);
    }
  }
}
