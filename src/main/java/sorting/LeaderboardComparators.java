package sorting;

import java.util.Comparator;

import xyz.calvevia.android.Leaderboard;

/**
 * Raw comparator. kind decides whether elements are cast to String (relative paths) or
 * Leaderboard.
 */
public final class LeaderboardComparators implements Comparator {
    // Natural order puts every folder before its subfolders ("a" < "a/b").
    public static final LeaderboardComparators BY_PATH = new LeaderboardComparators(0);
    public static final LeaderboardComparators BY_NAME = new LeaderboardComparators(1);
    public final int kind;

    public LeaderboardComparators(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (kind) {
            case 0:
                return ((String) first).compareTo((String) second);
            default:
                return ((Leaderboard) first).getName().compareTo(((Leaderboard) second).getName());
        }
    }
}
