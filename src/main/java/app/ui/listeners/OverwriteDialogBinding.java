/*
 * Holds the views of the overwrite question: a message line and an apply-to-remaining checkbox,
 * looked up once from the inflated root.
 */
package app.ui.listeners;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.checkbox.MaterialCheckBox;

import xyz.calvevia.cturnip.R;

// View binding of the "file exists" question asked during import and export.
public final class OverwriteDialogBinding {
    public final LinearLayout root;
    public final TextView message;
    public final MaterialCheckBox applyToRemaining;

    public OverwriteDialogBinding(LinearLayout root) {
        this.root = root;
        this.message = root.findViewById(R.id.message);
        this.applyToRemaining = root.findViewById(R.id.apply_to_remaining);
    }

    public static OverwriteDialogBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent, so root can be set as a dialog's view; the cast requires the
        // layout's root to be a LinearLayout.
        return new OverwriteDialogBinding((LinearLayout) inflater.inflate(R.layout.dialog_data_import_overwrite, null, false));
    }
}
