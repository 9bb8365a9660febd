/*
 * Orders two unrelated kinds of objects, chosen by the kind given at construction. Kind 0 compares
 * achievements: unlocked ones come before locked ones, and ties within the same lock state are
 * broken by name. Any other kind compares save slots, newest modification time first. Passing
 * objects of the wrong type for a kind throws a ClassCastException.
 */
package app.ui.listeners;

import java.util.Comparator;

import xyz.calvevia.android.Achievement;
import xyz.calvevia.android.SaveSlot;

public final class AchievementSortComparator implements Comparator {
    public static final AchievementSortComparator BY_LOCK_THEN_NAME = new AchievementSortComparator(0);
    public static final AchievementSortComparator BY_UNLOCK_TIME = new AchievementSortComparator(1);
    public final int kind;
    @Override
    public final int compare(Object obj1, Object obj2) {
        switch(kind) {
            case 0:
            {
                Achievement a1 = (Achievement) obj1;
                Achievement a2 = (Achievement) obj2;
                // When both are locked or both are unlocked, neither branch matches and the name
                // decides.
                if (a2.isLocked() && !a1.isLocked()) {
                    // a1 is unlocked, a2 isn't
                    return -1;
                } else if (a1.isLocked() && !a2.isLocked()) {
                    // a2 is unlocked, a1 isn't
                    return 1;
                } else {
                    // by name
                    return a1.getName().compareTo(a2.getName());
                }
            }
            default:
            {
                SaveSlot s1 = (SaveSlot)obj1;
                SaveSlot s2 = (SaveSlot)obj2;
                // Example: s1 at 100 and s2 at 200 give a delta of 100 and a result of 1, so s2
                // sorts ahead of s1.
                long delta = s2.lastModified - s1.lastModified;
                return (delta < 0) ? -1 : (delta > 0) ? 1 : 0;
            }
        }
    }
    public AchievementSortComparator(int kind) {
        this.kind = kind;
    }
}
