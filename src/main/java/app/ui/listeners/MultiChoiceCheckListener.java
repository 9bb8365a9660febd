/*
 * which must be a valid index into checks; an array shorter than the dialog's list throws
 * ArrayIndexOutOfBoundsException when a later row is clicked.
 */
package app.ui.listeners;

import android.content.DialogInterface;

/**
 * Keeps a multi-choice dialog's ticks in the array the caller reads when the dialog is confirmed.
 */
public final class MultiChoiceCheckListener implements DialogInterface.OnMultiChoiceClickListener {
    public final int kind;
    public final boolean[] checks;

    public MultiChoiceCheckListener(boolean[] checks, int kind) {
        this.kind = kind;
        this.checks = checks;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
        this.checks[which] = isChecked;
    }
}
