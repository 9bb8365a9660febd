/*
 * Small UI tasks posted for a fragment. kind picks both the action and the type target is cast to,
 * so a mismatched pair throws ClassCastException.
 */
package app.ui.listeners;

import android.view.View;

import xyz.calvevia.android.GameGridFragment;
import xyz.calvevia.android.GameListFragment;
import xyz.calvevia.android.Leaderboard;
import xyz.calvevia.android.LeaderboardListFragment;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.cturnip.R;

/**
 * Runs for a fragment, chosen by kind: 4 and 5 stop the grid or list refresh spinner, 6 shows the
 * selected leaderboard's entries once the core has them.
 */
public final class FragmentRunnable implements Runnable {
  public final Object target;
  public final int kind;

  public FragmentRunnable(Object target, int kind) {
    this.target = target;
    this.kind = kind;
  }

  @Override
  public void run() {
    switch (this.kind) {
      case 4:
        ((GameGridFragment) this.target).swipeRefresh.setRefreshing(false);
        return;
      case 5:
        ((GameListFragment) this.target).swipeRefresh.setRefreshing(false);
        return;
      default: {
        // Polls until the core has the selected leaderboard's entries, then shows them.
        LeaderboardListFragment fragment = (LeaderboardListFragment) this.target;
        // With no leaderboard selected, polling stops here and is not rescheduled.
        if (fragment.selectedLeaderboard == null)
          return;
        Leaderboard.Entry[] entries = NativeLibrary.getLeaderboardEntryList(fragment.selectedLeaderboard.getId());
        // Null means the core has no entries yet, so this same runnable is posted again after 100
        // ms. It keeps polling until the entries arrive or the selection is cleared.
        if (entries == null) {
          fragment.handler.postDelayed(this, 100);
          return;
        }
        fragment.fragmentLeaderboardListBinding.recyclerView.setAdapter(new LeaderboardListFragment.EntryAdapter(fragment.getContext(), entries, fragment.selectedLeaderboard.isTimeFormat()));
        // The overlay is hidden only after the adapter is set, so it covers the list until the
        // entries are in place.
        fragment.fragmentLeaderboardListBinding.rootView.findViewById(R.id.progress_overlay).setVisibility(View.GONE);
      }
    }
  }
}
