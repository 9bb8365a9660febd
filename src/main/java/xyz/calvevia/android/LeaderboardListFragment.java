/*
 * Shows the current game's leaderboards in a frameless dialog, and lets the user pick one to show
 * its entries in the same screen. The constructor sorts the leaderboards by name. onCreateView
 * binds the required child views, and onViewCreated wires the list, close button and game icon
 * before calling refreshContent. Tapping a row in LeaderboardViewHolder records the selection,
 * asks NativeLibrary for that board's entries, updates the header and shows the progress overlay.
 * It also posts hideProgressRunnable on the main-thread handler. refreshContent, the back key and
 * onDismiss cancel that pending runnable, and EntryAdapter renders the rows for scores.
 */
package xyz.calvevia.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import util.ViewBinder;

import java.util.Arrays;

import app.ui.listeners.ActionClickListener;
import app.ui.listeners.CoverDecodeTask;
import app.ui.listeners.FragmentRunnable;
import sorting.LeaderboardComparators;
import xyz.calvevia.cturnip.R;

public class LeaderboardListFragment extends DialogFragment {
    /**
     * Sorted in place by the constructor, so the caller's array is reordered too.
     */
    public final Leaderboard[] leaderboards;
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whatever thread posts
     * them.
     */
    public final Handler handler;
    public final Runnable hideProgressRunnable;

    public FragmentLeaderboardListBinding fragmentLeaderboardListBinding;
    public LeaderboardAdapter adapter;
    /**
     * Set when a leaderboard row is tapped, and cleared by refreshContent when the list is shown
     * again.
     */
    public Leaderboard selectedLeaderboard = null;
    public DialogInterface.OnDismissListener dismissListener;

    /**
     * Any Context works here because only its main looper is kept.
     */
    public LeaderboardListFragment(Context context, Leaderboard[] leaderboards) {
        this.leaderboards = leaderboards;
        this.handler = new Handler(context.getMainLooper());
        this.hideProgressRunnable = new FragmentRunnable(this, 6);
        Arrays.sort(leaderboards, LeaderboardComparators.BY_NAME);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.EmulationActivityOverlay);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_leaderboard_list, container, false);

        // Look up every required child view; the first one missing is reported.
        int missingId = R.id.close;
        // missingId always holds the ID being checked, so the exception names the first view not
        // found. For example, if close and icon exist but the header container does not, the
        // message names navigation_header_container.
        ImageButton close = (ImageButton) ViewBinder.findChildViewById(view, R.id.close);
        if (close != null) {
            missingId = R.id.icon;
            ImageView icon = (ImageView) ViewBinder.findChildViewById(view, R.id.icon);
            if (icon != null) {
                missingId = R.id.navigation_header_container;
                ConstraintLayout headerContainer = (ConstraintLayout) ViewBinder.findChildViewById(view,
                        R.id.navigation_header_container);
                if (headerContainer != null) {
                    missingId = R.id.recyclerView;
                    RecyclerView recyclerView = (RecyclerView) ViewBinder.findChildViewById(view, R.id.recyclerView);
                    if (recyclerView != null) {
                        missingId = R.id.summary;
                        TextView summary = (TextView) ViewBinder.findChildViewById(view, R.id.summary);
                        if (summary != null) {
                            missingId = R.id.title;
                            TextView title = (TextView) ViewBinder.findChildViewById(view, R.id.title);
                            if (title != null) {
                                // Cast to RelativeLayout, so the layout's root must be of that
                                // type or the cast fails.
                                RelativeLayout root = (RelativeLayout) view;
                                fragmentLeaderboardListBinding = new FragmentLeaderboardListBinding(root, close, icon,
                                        headerContainer, recyclerView, summary, title);
                                return root;
                            }
                        }
                    }
                }
            }
        }
        throw new NullPointerException(
                "Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        if (dismissListener != null) {
            this.dismissListener.onDismiss(dialog);
        }
        // Drops any pending runnable so it cannot fire after the dialog is gone.
        this.handler.removeCallbacks(this.hideProgressRunnable);
        super.onDismiss(dialog);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new LeaderboardAdapter(this, leaderboards);

        fragmentLeaderboardListBinding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        fragmentLeaderboardListBinding.recyclerView.addItemDecoration(new androidx.recyclerview.widget.DividerItemDecoration(getContext(), androidx.recyclerview.widget.DividerItemDecoration.VERTICAL));

        fragmentLeaderboardListBinding.close.setOnClickListener(new ActionClickListener(this, 9));

        // The icon is decoded off the UI thread on the shared AsyncTask pool; with no path, the
        // icon view keeps whatever the layout gives it.
        var gameIconPath = NativeLibrary.getCheevoGameIconPath();
        if (gameIconPath != null) {
            new CoverDecodeTask(fragmentLeaderboardListBinding.icon)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, gameIconPath);
        }

        refreshContent();
    }

    /**
     * Puts the screen back in its list state. It cancels any pending runnable, clears the
     * selection, reinstalls the leaderboard adapter, restores the header text and hides the
     * progress overlay.
     */
    public void refreshContent() {
        handler.removeCallbacks(hideProgressRunnable);

        selectedLeaderboard = null;
        fragmentLeaderboardListBinding.recyclerView.setAdapter(adapter);

        var gameName = NativeLibrary.getCheevoGameTitle();
        // With no game title the title view keeps its previous text; in challenge mode the title
        // is wrapped in the challenge format string.
        if (gameName != null) {
            if (NativeLibrary.isCheevosChallengeModeActive()) {
                gameName = String.format(getString(R.string.achievement_title_challenge_mode_format_string), gameName);
            }
            fragmentLeaderboardListBinding.title.setText(gameName);
        }

        // The summary shows the leaderboard count, for example 5 for a game with five boards.
        fragmentLeaderboardListBinding.summary.setText(String.format(getString(R.string.leaderboard_summary_format_string), leaderboards.length));

        fragmentLeaderboardListBinding.rootView.findViewById(R.id.progress_overlay).setVisibility(View.GONE);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new Dialog(requireContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                // Back closes the dialog only while the leaderboard list is showing; with any
                // other adapter installed, back returns to the list instead.
                if (fragmentLeaderboardListBinding.recyclerView.getAdapter() == adapter) {
                    super.onBackPressed();
                } else {
                    refreshContent();
                }
            }
        };
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public static final class LeaderboardAdapter extends RecyclerView.Adapter {
        public final LeaderboardListFragment fragment;
        public final Leaderboard[] leaderboards;
        public final LayoutInflater inflater;

        public LeaderboardAdapter(LeaderboardListFragment fragment, Leaderboard[] leaderboards) {
            this.fragment = fragment;
            this.inflater = LayoutInflater.from(fragment.getContext());
            this.leaderboards = leaderboards;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new LeaderboardViewHolder(fragment, inflater.inflate(R.layout.layout_leaderboard_entry, parent, false));
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses one layout, so returning its ID gives a single view type.
            return R.layout.layout_leaderboard_entry;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            var lbh = (LeaderboardViewHolder)holder;
            var lb = leaderboards[position];

            ((TextView)lbh.itemView.findViewById(R.id.title)).setText(lb.getName());
            ((TextView)lbh.itemView.findViewById(R.id.description)).setText(lb.getDescription());

            // Storing the leaderboard on the holder lets the click handler act on the row
            // currently bound, since holders are recycled.
            lbh.leaderboard = lb;
        }

        @Override
        public int getItemCount() {
            // A null array is treated as an empty list.
            return leaderboards != null ? leaderboards.length : 0;
        }
    }

    public static final class LeaderboardViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener, View.OnClickListener {
        public final LeaderboardListFragment fragment;
        public final View itemView;
        public Leaderboard leaderboard = null;

        public LeaderboardViewHolder(LeaderboardListFragment fragment, View itemView) {
            super(itemView);

            this.fragment = fragment;
            this.itemView = itemView;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Ignores taps on a holder that has not been bound yet.
            if (leaderboard == null) {
                return;
            }

            var selectedLeaderboard = fragment.selectedLeaderboard = leaderboard;

            NativeLibrary.getLeaderboardEntryList(leaderboard.getId());
            // The runnable is posted 100 ms later. refreshContent or onDismiss cancel it if they
            // run first.
            fragment.handler.postDelayed(fragment.hideProgressRunnable, 100L);

            fragment.fragmentLeaderboardListBinding.title.setText(selectedLeaderboard.getName());
            fragment.fragmentLeaderboardListBinding.summary.setText(selectedLeaderboard.getDescription());
            fragment.fragmentLeaderboardListBinding.rootView.findViewById(R.id.progress_overlay).setVisibility(View.VISIBLE);
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning false leaves long presses unconsumed.
            return false;
        }
    }

    public static final class EntryAdapter extends RecyclerView.Adapter {
        public final Leaderboard.Entry[] entries;
        public final LayoutInflater inflater;
        /**
         * Picks which format string the description uses. Both format strings receive the score
         * and the submission-time string.
         */
        public final boolean showTime;

        public EntryAdapter(Context context, Leaderboard.Entry[] entries, boolean showTime) {
            this.inflater = LayoutInflater.from(context);
            this.entries = entries;
            this.showTime = showTime;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new EntryViewHolder(inflater.inflate(R.layout.layout_leaderboard_entry, parent, false));
        }

        @Override
        public int getItemViewType(int position) {
            return R.layout.layout_leaderboard_entry;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            var evh = (EntryViewHolder) holder;
            var ev = entries[position];
            var context = evh.itemView.getContext();

            ((TextView)evh.itemView.findViewById(R.id.title))
                    .setText(context.getString(R.string.leaderboard_score_title_format_string, ev.getRank(), ev.getUsername()));
            ((TextView)evh.itemView.findViewById(R.id.description))
                    .setText(context.getString(
                            showTime ? R.string.leaderboard_score_description_time_format_string : R.string.leaderboard_score_description_format_string,
                            ev.getScore(), ev.getSubmissionTimeString()
                    ));

            if (ev.isSelf()) {
                evh.itemView.setBackgroundColor(Color.GRAY);
            } else {
                // Clearing the background is needed because holders are recycled: a row once bound
                // to the user's own entry would otherwise stay gray.
                evh.itemView.setBackground(null);
            }
        }

        @Override
        public int getItemCount() {
            return entries != null ? entries.length : 0;
        }
    }

    public static final class EntryViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener, View.OnClickListener {
        public final View itemView;

        public EntryViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) { }

        @Override
        public boolean onLongClick(View view) {
            return false;
        }
    }
}
