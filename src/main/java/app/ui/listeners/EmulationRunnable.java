/*
 * Runnable posted for an EmulationActivity: kind 0 finishes the activity, and any other kind flips
 * its digitalStickMode flag and rebuilds the touchscreen controller.
 */
package app.ui.listeners;

import xyz.calvevia.android.EmulationActivity;

public final class EmulationRunnable implements Runnable{
    public final int kind;
    public final EmulationActivity activity;


    public EmulationRunnable(EmulationActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch(kind) {
            case 0:
                activity.finish();
                return;
            default:
                boolean current = activity.digitalStickMode;
                // current always differs from !current, so this branch runs on every call and each
                // run toggles the mode.
                if(current != !current) {
                    activity.digitalStickMode = !current;
                    activity.updateTouchscreenController();
                }
        }
    }
}
