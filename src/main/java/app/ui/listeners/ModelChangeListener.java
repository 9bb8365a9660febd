/*
 * Called by the game list model on each change. It first switches between the empty view and the
 * lists, then redraws both the list and the grid fragment, so whichever view is shown is current.
 */
package app.ui.listeners;

import xyz.calvevia.android.GameListModel;
import xyz.calvevia.android.MainActivity;

/**
 * Follows the game list model: shows the empty state when nothing is listed, else redraws the
 * list and grid.
 */
public final class ModelChangeListener implements GameListModel.Listener {
  public final MainActivity activity;

  public ModelChangeListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onGameListChanged() {
    this.activity.switchFragment(true);
    this.activity.gameListFragment.refresh();
    this.activity.gameGridFragment.refresh();
  }
}
