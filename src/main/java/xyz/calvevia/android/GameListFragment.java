/*
 * Shows mainActivity.gameList.entries in a RecyclerView, as rows or as a grid of covers depending
 * on the grid flag set at construction. The adapter reads the model's current array on every bind
 * and count, so refresh must be called after the model replaces it. Each holder takes its cover
 * from the shared bitmap cache when it can. Otherwise it starts a background decode or generation
 * that uses the same cache.
 */
package xyz.calvevia.android;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.listeners.CoverDecodeTask;
import app.ui.listeners.CoverGenerateTask;
import app.ui.listeners.ListenerDispatcher;
import xyz.calvevia.cturnip.R;

/**
 * Shows the model's entries as rows (or, in GameGridFragment, as covers). A tap boots the game,
 * a long press opens the entry menu, a swipe rescans.
 */
public class GameListFragment extends Fragment {
    public final MainActivity mainActivity;
    /**
     * Chooses both the layout manager and the entry layout; it can't change after construction.
     */
    public final boolean grid;
    public SwipeRefreshLayout swipeRefresh;
    public RecyclerView recyclerView;
    public final EntryAdapter adapter = new EntryAdapter();

    public GameListFragment(MainActivity mainActivity) {
        this(mainActivity, false);
    }

    GameListFragment(MainActivity mainActivity, boolean grid) {
        super(R.layout.fragment_game_list);
        this.mainActivity = mainActivity;
        this.grid = grid;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(new ListenerDispatcher(this, grid ? 2 : 3));
        recyclerView = view.findViewById(R.id.game_list);
        // One column per 160 dp of width: 400 dp gives 2, and widths under 160 dp still give 1
        // instead of 0.
        int columns = Math.max(1, getResources().getConfiguration().screenWidthDp / 160);
        recyclerView.setLayoutManager(grid ? new GridLayoutManager(getContext(), columns) : new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    public final class EntryAdapter extends RecyclerView.Adapter<EntryViewHolder> {
        @NonNull
        @Override
        public EntryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new EntryViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                    grid ? R.layout.layout_game_grid_entry : R.layout.layout_game_list_entry, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull EntryViewHolder holder, int position) {
            // Positions index the model's filtered entries array, not allEntries.
            holder.bind(mainActivity.gameList.entries[position]);
        }

        @Override
        public int getItemCount() {
            return mainActivity.gameList.entries.length;
        }
    }

    public final class EntryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        /**
         * Replaced on each bind because holders are reused, so clicks always act on the entry
         * shown now.
         */
        public GameListEntry entry;
        public final ImageView cover;
        public final TextView title;
        public final TextView subtitle;

        public EntryViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.game_list_entry_cover);
            title = itemView.findViewById(R.id.game_list_entry_title);
            subtitle = itemView.findViewById(R.id.game_list_entry_subtitle);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void bind(GameListEntry entry) {
            this.entry = entry;
            title.setText(entry.getTitle());
            // The subtitle view is optional in the entry layouts and is only filled when found. A
            // missing serial becomes "" and trim drops the leading spaces. Size is divided by
            // 1048576 bytes, so 3145728 bytes reads "3.0 MB".
            if (subtitle != null)
                subtitle.setText(FileHelper.format("%s  %s  %.1f MB", entry.getSerial() != null ? entry.getSerial() : "",
                        entry.getRegion(), entry.getSize() / 1048576.0f).trim());

            Bitmap cached;
            // The same cache is handed to the background cover tasks, so lookups take its lock.
            synchronized (mainActivity.gameList.bitmapCache) {
                cached = mainActivity.gameList.bitmapCache.get(entry.getPath());
            }
            // Order of choice: a cached bitmap, then decoding the entry's cover file, then a
            // generated cover in grid mode. In list mode the fallback is the icon for the entry's
            // type.
            if (cached != null) {
                cover.setImageBitmap(cached);
            } else if (entry.getCoverPath() != null) {
                // Decoding runs on the thread pool rather than during binding. The task gets the
                // cache and the path key along with the view to fill.
                new CoverDecodeTask(cover, mainActivity.gameList.bitmapCache, entry.getPath())
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, entry.getCoverPath());
            } else if (grid) {
                new CoverGenerateTask(getContext(), mainActivity.gameList.bitmapCache, cover, entry.getPath(), entry.getTitle())
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                cover.setImageResource(entry.getTypeDrawableId(false));
            }
        }

        @Override
        public void onClick(View v) {
            mainActivity.showResumeDialog(entry);
        }

        @Override
        public boolean onLongClick(View v) {
            mainActivity.showEntryMenu(v, entry);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }
}
