/*
 * Holds the views of the leaderboard list layout as final references, set once by the constructor.
 * Code using the screen reaches each view directly instead of looking it up again.
 */
package xyz.calvevia.android;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

/** Views of fragment_leaderboard_list. */
public final class FragmentLeaderboardListBinding {
    public final RelativeLayout rootView;
    public final ImageButton close;
    public final ImageView icon;
    public final ConstraintLayout navigationHeaderContainer;
    public final RecyclerView recyclerView;
    public final TextView summary;
    public final TextView title;

    /**
     * Stores exactly what it is given, with no lookup or null check; the caller must pass views
     * already found in the inflated layout.
     */
    public FragmentLeaderboardListBinding(RelativeLayout rootView, ImageButton close, ImageView icon,
            ConstraintLayout navigationHeaderContainer, RecyclerView recyclerView, TextView summary, TextView title) {
        this.rootView = rootView;
        this.close = close;
        this.icon = icon;
        this.navigationHeaderContainer = navigationHeaderContainer;
        this.recyclerView = recyclerView;
        this.summary = summary;
        this.title = title;
    }
}
