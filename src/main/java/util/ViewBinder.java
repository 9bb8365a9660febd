package util;

import android.view.View;
import android.view.ViewGroup;

/**
 * Looks up the views of an inflated layout for the screens' bindings.
 */
public final class ViewBinder {
    private ViewBinder() {
    }

    /** Returns the view with the given id below the root's children, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findChildViewById(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        final ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); i++) {
            final View view = group.getChildAt(i).findViewById(id);
            if (view != null) {
                return (T) view;
            }
        }
        return null;
    }
}
