/*
 * Groups the plain DialogFragment subclass that the achievements login dialog extends.
 */
package app.ui.listeners;

import androidx.fragment.app.DialogFragment;

/**
 * Holds the plain dialog fragment that GenericClickListener kind 1 closes.
 */
public final class DialogContainer {
    public static class SimpleDialogFragment extends DialogFragment {
    }
}
