/*
 * Runs the native VM on its own thread with a 3 MiB stack. run raises the thread's priority on a
 * best-effort basis and calls NativeLibrary.runVMThread. Once that call returns, and only if
 * running is still true, run posts EmulationRunnable mode 0 to the activity's UI thread and wakes
 * one thread waiting on the activity's monitor.
 */
package app.ui.listeners;

import android.os.Process;
import android.util.Log;

import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.NativeLibrary;

public final class EmulationThread extends Thread {
    public String bootPath;
    public EmulationActivity activity;
    public String saveStatePath;
    public boolean running = true;

    @Override
    public final void run() {
        try {
            // Android priority values rise as they fall, so -1 is slightly more favourable than
            // the default of 0. A failure here is only logged and emulation still starts.
            Process.setThreadPriority(-1);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder("Failed to set priority for emulation thread: ");
            builder.append(e.getMessage());
            Log.i("EmulationThread", builder.toString());
        }
        NativeLibrary.runVMThread(this.activity, this.bootPath, this.saveStatePath);
        Log.i("EmulationThread", "Emulation thread exiting.");
        // running is read while holding this thread's lock, so a write made under the same lock is
        // seen here.
        synchronized (this) {
            if (this.running) {
                EmulationActivity emulationActivity = this.activity;
                // notify() requires holding the activity's monitor, hence the inner synchronized
                // block on the activity.
                synchronized (emulationActivity) {
                    emulationActivity.runOnUiThread(new EmulationRunnable(emulationActivity, 0));
                    emulationActivity.notify();
                }
            }
        }
    }

    public EmulationThread(EmulationActivity emulationActivity, String bootPath, String saveStatePath) {
        // Runs with a 3 MiB stack.
        super(null, null, "EmulationThread", 3145728);
        this.activity = emulationActivity;
        this.bootPath = bootPath;
        this.saveStatePath = saveStatePath;
    }
}
