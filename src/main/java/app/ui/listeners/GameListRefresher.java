/*
 * Has the native library rescan the game list and reads back the entries. It sorts them with
 * GameListModel.TitleComparator and posts them, with the model and callback, to the UI thread
 * inside a ProgressCallbackRunnable of kind 4.
 */
package app.ui.listeners;

import java.util.Arrays;
import java.util.Objects;

import xyz.calvevia.android.AndroidProgressCallback;
import xyz.calvevia.android.GameListEntry;
import xyz.calvevia.android.GameListModel;
import xyz.calvevia.android.NativeLibrary;

public final class GameListRefresher implements Runnable {
  public final GameListModel owner;
  public final boolean refreshCache;
  public final AndroidProgressCallback progressCallback;

  public GameListRefresher(GameListModel owner, boolean refreshCache, AndroidProgressCallback progressCallback) {
    this.owner = owner;
    this.refreshCache = refreshCache;
    this.progressCallback = progressCallback;
  }

  @Override
  public final void run() {
    GameListModel owner = this.owner;
    boolean refreshCache = this.refreshCache;
    AndroidProgressCallback progressCallback = this.progressCallback;
    // Fails fast on a null owner before the native rescan starts.
    Objects.requireNonNull(owner);
    // refreshCache is passed on unchanged and the second flag is always false; progress goes to
    // progressCallback.
    NativeLibrary.refreshGameList(refreshCache, false, progressCallback);
    GameListEntry[] gameListEntries = NativeLibrary.getGameListEntries();
    Arrays.sort(gameListEntries, new GameListModel.TitleComparator());
    // Hand the sorted entries back to the UI thread.
    owner.activity.runOnUiThread(new ProgressCallbackRunnable(owner, progressCallback, gameListEntries, 4));
  }
}
