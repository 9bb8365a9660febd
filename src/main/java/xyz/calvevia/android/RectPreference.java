/*
 * A preference row with only the two-argument constructor, plus a nested dialog fragment that adds
 * nothing to DialogFragment.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.util.AttributeSet;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;

/**
 * Holds the rectangle editor dialog; ActionClickListener kind 10 closes it.
 */
public class RectPreference extends Preference {
    public RectPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static class RectDialogFragment extends DialogFragment {
    }
}
