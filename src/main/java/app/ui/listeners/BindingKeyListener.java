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
        // Action 0 is ACTION_DOWN and 1 is ACTION_UP. Other actions return false and are left to
        // the dialog's default handling.
        if (keyEvent.getAction() == 0) {
            return this.dialog.onKeyDown(keyCode, keyEvent);
        }
        if (keyEvent.getAction() == 1) {
            return this.dialog.onKeyUp(keyCode, keyEvent);
        }
        return false;
    }
}
