/*
 * One listener object implements five callback interfaces, and each instance holds a single target
 * whose runtime type must suit the callback that fires. onPreferenceClick and onRefresh switch on
 * kind to choose the cast, while onComplete, onNavigationItemSelected and onMenuItemClick each
 * assume one target type and ignore kind. A target of the wrong type fails with ClassCastException
 * at the cast.
 */
package app.ui.listeners;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.preference.Preference;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.Objects;

import xyz.calvevia.android.ControllerSettingsActivity;
import xyz.calvevia.android.ControllerSettingsFragment;
import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.GameGridFragment;
import xyz.calvevia.android.GameListFragment;
import xyz.calvevia.android.GameListModel;
import xyz.calvevia.android.GamePropertiesFragment;
import xyz.calvevia.android.Leaderboard;
import xyz.calvevia.android.LeaderboardListFragment;
import xyz.calvevia.android.MainActivity;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.android.SaveStateGridDialog;
import xyz.calvevia.android.SettingsFragment;
import xyz.calvevia.cturnip.R;

public final class ListenerDispatcher implements ControllerSettingsFragment.ActionCallback, Preference.OnPreferenceClickListener,
    SwipeRefreshLayout.OnRefreshListener, NavigationView.OnNavigationItemSelectedListener, PopupMenu.OnMenuItemClickListener {
  // Selects which callback body runs for the shared target.
  public final int kind;
  public final Object target;

  public ListenerDispatcher(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final boolean onPreferenceClick(Preference pref) {
    // Kinds 1 and 4 have their own bodies; every other kind takes the memory card branch.
    switch (this.kind) {
      case 1: {
        EmulationActivity.AchievementMenuFragment fragment = (EmulationActivity.AchievementMenuFragment) this.target;
        // The menu closes and leaves the VM paused while the list shows.
        fragment.menuDialog.dismissMenu(false);
        EmulationActivity activity = fragment.activity;
        Objects.requireNonNull(activity);
        Leaderboard[] leaderboards = NativeLibrary.getLeaderboardList();
        // With no leaderboards emulation resumes at once. Otherwise the list fragment is shown and
        // a LeaderboardDismissListener of kind 0 is attached after show.
        if (leaderboards == null) {
          activity.resumeEmulation();
        } else {
          LeaderboardListFragment leaderboardListFragment = new LeaderboardListFragment(activity, leaderboards);
          leaderboardListFragment.show(activity.getSupportFragmentManager(), "fragment_leaderboard_list");
          leaderboardListFragment.setOnDismissListener(new LeaderboardDismissListener(activity, 0));
        }
        return true;
      }
      case 4: {
        GamePropertiesFragment.GameSummaryPreferenceFragment fragment = (GamePropertiesFragment.GameSummaryPreferenceFragment) this.target;
        Objects.requireNonNull(fragment);
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
        // LOCAL_ONLY limits the picker to documents already on the device.
        intent.putExtra("android.intent.extra.LOCAL_ONLY", true);
        intent.setType("*/*");
        intent.addCategory("android.intent.category.OPENABLE");
        // The persistable grant lets read access to the chosen document be kept.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
          // Request code 1 identifies this pick when the result returns to the fragment. A start
          // failure, such as no activity to handle the intent, is caught, toasted and printed.
          fragment.startActivityForResult(intent, 1);
        } catch (Exception exception) {
          Toast.makeText(fragment.getContext(), "Failed to start ACTION_OPEN_DOCUMENT intent.", Toast.LENGTH_LONG).show();
          exception.printStackTrace();
        }
        return true;
      }
      default: {
        SettingsFragment.MemoryCardSettingsFragment fragment = (SettingsFragment.MemoryCardSettingsFragment) this.target;
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setType("*/*");
        intent.addCategory("android.intent.category.OPENABLE");
        // The GET_CONTENT intent goes through a chooser with request code 2 and, unlike the
        // document branch, no try/catch.
        fragment.startActivityForResult(Intent.createChooser(intent, "Choose Memory Card Image"), 2);
        return true;
      }
    }
  }

  /**
   * The completed action is shown by recreating the whole activity.
   */
  @Override
  public final void onComplete() {
    ((ControllerSettingsActivity) this.target).recreate();
  }

  @Override
  public final void onRefresh() {
    // Kind 2 refreshes the grid fragment and any other kind the list fragment. Both call
    // scanGames(false) on the shared model and post a FragmentRunnable, 4 or 5, to the swipe
    // refresh view so it runs later on the UI thread.
    switch (this.kind) {
      case 2: {
        GameGridFragment fragment = (GameGridFragment) this.target;
        GameListModel model = fragment.mainActivity.gameList;
        model.scanGames(false);
        fragment.swipeRefresh.post(new FragmentRunnable(fragment, 4));
        break;
      }
      default: {
        GameListFragment fragment = (GameListFragment) this.target;
        GameListModel model = fragment.mainActivity.gameList;
        model.scanGames(false);
        fragment.swipeRefresh.post(new FragmentRunnable(fragment, 5));
        break;
      }
    }
  }

  @Override
  public final boolean onNavigationItemSelected(MenuItem item) {
    // Selection is delegated to a static MainActivity handler with the target as the activity.
    return MainActivity.handleNavigationItemSelected((MainActivity) this.target, item);
  }

  @Override
  public final boolean onMenuItemClick(MenuItem item) {
    SaveStateGridDialog.SaveStateViewHolder viewHolder = (SaveStateGridDialog.SaveStateViewHolder) this.target;
    Objects.requireNonNull(viewHolder);
    int itemId = item.getItemId();
    if (itemId == R.id.load_state) {
      SaveStateGridDialog.handleSelect(viewHolder.owner, viewHolder.entry);
    } else {
      // Ids other than load and delete return false, leaving the item unhandled.
      if (itemId != R.id.delete_state) {
        return false;
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(viewHolder.itemView.getContext());
      builder.setTitle(R.string.confirm_deletion);
      builder.setMessage(R.string.confirm_delete_save_state);
      // Deletion is left to ConfirmClickListener of kind 3 on Yes; No uses the shared
      // ClickHandler.CLICK_8.
      builder.setPositiveButton(R.string.dialog_yes, new ConfirmClickListener(viewHolder, 3));
      builder.setNegativeButton(R.string.dialog_no, ClickHandler.CLICK_8);
      builder.create().show();
    }
    return true;
  }
}
