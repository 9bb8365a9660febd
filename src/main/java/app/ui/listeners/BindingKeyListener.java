/*
 * Routes key events that reach the binding dialog to the dialog's own onKeyDown or onKeyUp, chosen
 * by the event's action. The dialog's boolean result is returned to say whether the event was
 * consumed.
 */
package app.ui.listeners;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class BindingKeyListener implements DialogInterface.OnKeyListener {
    public final BindingDialog dialog;

    public BindingKeyListener(BindingDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        // Other actions return false and are left to
        // the dialog's default handling.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            return this.dialog.onKeyDown(keyCode, keyEvent);
        }
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            return this.dialog.onKeyUp(keyCode, keyEvent);
        }
        return false;
    }
}
