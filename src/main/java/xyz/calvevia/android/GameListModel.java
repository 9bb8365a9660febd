/*
 * Keeps every entry from the last scan in allEntries and the subset passing the type filter and
 * search query in entries, which the list views read. applyFilters rebuilds entries and notifies
 * every listener. Scans run in the background and end in onScanComplete, which replaces allEntries
 * and filters again. A finished cover download empties the bitmap cache and starts a rescan.
 */
package xyz.calvevia.android;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.Comparator;

import app.ui.listeners.GameListRefresher;

/**
 * Holds the games of the last scan and the filtered entries shown, and tells its listeners when
 * they change. Covers are cached by entry path.
 */
public class GameListModel implements CoverDownloadHost {
    public interface Listener {
        void onGameListChanged();
    }

    public final MainActivity activity;
    public final ArrayList<Listener> listeners = new ArrayList<>();
    /**
     * LruCache counts each bitmap as one unit by default, so this holds up to 100 covers, keyed by
     * entry path.
     */
    public final LruCache<String, Bitmap> bitmapCache = new LruCache<>(100);
    public GameListEntry[] allEntries = new GameListEntry[0];
    public GameListEntry[] entries = new GameListEntry[0];
    public GameListEntry.GameType typeFilter = GameListEntry.GameType.Disc;
    /**
     * While false, every type passes whatever typeFilter holds; setTypeFilter is the only place
     * here that turns it on.
     */
    public boolean typeFilterEnabled = false;
    public String searchQuery = "";

    public GameListModel(MainActivity activity) {
        this.activity = activity;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void notifyListeners() {
        for (Listener listener : listeners)
            listener.onGameListChanged();
    }

    /**
     * Only stores the query and returns this for chaining; entries change only when applyFilters
     * runs afterwards.
     */
    public GameListModel setSearchQuery(String query) {
        searchQuery = (query != null) ? query : "";
        return this;
    }

    public void setTypeFilter(GameListEntry.GameType type) {
        typeFilter = type;
        typeFilterEnabled = true;
        applyFilters();
    }

    public void applyFilters() {
        ArrayList<GameListEntry> filtered = new ArrayList<>();
        for (GameListEntry entry : allEntries) {
            // Both tests must pass. With the Disc filter on, ten scanned entries of which three
            // are discs matching the query leave three entries.
            if ((!typeFilterEnabled || entry.getType() == typeFilter) && entry.titleMatchesForSearch(searchQuery))
                filtered.add(entry);
        }
        entries = filtered.toArray(new GameListEntry[0]);
        notifyListeners();
    }

    /** Must be called on the UI thread; the scan itself runs in the background. */
    public void scanGames(boolean refreshCache) {
        // The progress callback is built on the calling thread before the scan is queued, which is
        // why this needs the UI thread.
        AsyncTask.execute(new GameListRefresher(this, refreshCache, new AndroidProgressCallback(activity)));
    }

    public void onScanComplete(AndroidProgressCallback progressCallback, GameListEntry[] scanned) {
        if (progressCallback != null)
            progressCallback.dismiss();
        allEntries = scanned;
        applyFilters();
    }

    @Override
    public void onCoversDownloaded() {
        synchronized (bitmapCache) {
            // Evicted first so that rebinding after the rescan decodes the newly downloaded covers
            // instead of showing old cached bitmaps.
            bitmapCache.evictAll();
        }
        scanGames(false);
    }

    public static final class TitleComparator implements Comparator<GameListEntry> {
        @Override
        public int compare(GameListEntry a, GameListEntry b) {
            String left = a.getTitle(), right = b.getTitle();
            // Null titles sort first. A null left against a real right gives 0 - 1 = -1, two nulls
            // give 0, and real titles compare ignoring case.
            if (left == null || right == null)
                return (left == null ? 0 : 1) - (right == null ? 0 : 1);
            return left.compareToIgnoreCase(right);
        }
    }
}
