/*
 * Dismiss callback that acts on its owner according to kind: kind 0 wakes one thread waiting on
 * the owner's monitor, kind 1 refreshes an EditMacroButtonFragment, and any other kind finishes a
 * MainActivity.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import xyz.calvevia.android.MainActivity;

public final class DismissListener implements DialogInterface.OnDismissListener{

    public final int kind;
    public final Object owner;


    public DismissListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        switch (this.kind) {
            case 0:
                Object obj = this.owner;
                // notify is only legal while holding the owner's lock; without it the call throws
                // IllegalMonitorStateException.
                synchronized (obj) {
                    obj.notify();
                }
                return;
            case 1:
                ((EditMacroButtonFragment) this.owner).refreshTrigger();
                return;
            default:
                ((MainActivity) this.owner).finish();
        }
    }
}
