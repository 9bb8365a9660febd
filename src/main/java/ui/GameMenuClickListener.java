/*
 * Handles clicks in the in-game menu, with mode choosing the action. 0 opens the save-state grid,
 * 1 calls toggleLimiterMode, 2 shuts emulation down, 3 opens patches, possibly behind a warning,
 * and any other value resets the VM. Every branch calls dismissMenu on the menu dialog and returns
 * true, so the click is treated as handled.
 */
package ui;

import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import java.util.Objects;

import app.ui.listeners.EmulationCancelListener;
import app.ui.listeners.EmulationDialogClickListener;
import app.ui.listeners.EmulationPatchClickListener;
import xyz.calvevia.android.EmulationActivity;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.cturnip.R;

public final class GameMenuClickListener implements Preference.OnPreferenceClickListener {
    // Selects which in-game menu action this listener performs.
    public final int mode;
    public final EmulationActivity.GameMenuFragment host;

    public GameMenuClickListener(EmulationActivity.GameMenuFragment host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        switch (this.mode) {
            case 0:
                EmulationActivity.GameMenuFragment menu = this.host;
                EmulationActivity.showSaveStateGrid(menu.activity, false);
                menu.menuDialog.dismissMenu(false);
                return true;
            case 1:
                EmulationActivity.GameMenuFragment limiterMenu = this.host;
                Objects.requireNonNull(limiterMenu);
                // Unlike the save-state, shutdown and patch branches, this one resumes the game
                // when it closes the menu.
                NativeLibrary.toggleLimiterMode(3);
                limiterMenu.menuDialog.dismissMenu(true);
                return true;
            case 2:
                EmulationActivity.GameMenuFragment shutdownMenu = this.host;
                shutdownMenu.menuDialog.dismissMenu(false);
                // With SaveStateOnShutdown set, the thread is stopped with true and shutdown
                // finishes in SaveStateFlushTask on the pool executor. Otherwise the activity is
                // finished at once.
                if (NativeLibrary.getBooleanSettingValue("EmuCore", "SaveStateOnShutdown", false)) {
                    NativeLibrary.stopEmulationThread(true);
                    EmulationActivity activity = shutdownMenu.activity;
                    Objects.requireNonNull(activity);
                    // SaveStateFlushTask runs on the shared pool executor, away from the UI
                    // thread. This branch does not call finish() itself.
                    new EmulationActivity.SaveStateFlushTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                } else {
                    NativeLibrary.stopEmulationThread(false);
                    shutdownMenu.activity.finish();
                }
                return true;
            case 3:
                EmulationActivity.GameMenuFragment patchMenu = this.host;
                patchMenu.menuDialog.dismissMenu(false);
                EmulationActivity emulationActivity = patchMenu.activity;
                // The preference defaults to true, so the warning keeps appearing until that key
                // is stored as false. Only then does the patches menu open directly.
                if (!emulationActivity.preferences.getBoolean("UI/DisplayPatchCodeWarning", true)) {
                    emulationActivity.showPatchesMenu();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(emulationActivity);
                    builder.setMessage(R.string.emulation_activity_patch_code_warning);
                    // Yes and "don't ask again" both go to EmulationPatchClickListener, with modes
                    // 0 and 1. No goes to EmulationDialogClickListener. Cancelling the dialog,
                    // such as with back, goes to EmulationCancelListener.
                    builder.setPositiveButton(R.string.main_activity_yes, new EmulationPatchClickListener(emulationActivity, 0));
                    builder.setNegativeButton(R.string.main_activity_no, new EmulationDialogClickListener(emulationActivity, 0));
                    builder.setNeutralButton(R.string.emulation_activity_patch_code_warning_dont_ask_again, new EmulationPatchClickListener(emulationActivity, 1));
                    builder.setOnCancelListener(new EmulationCancelListener(emulationActivity));
                    builder.create().show();
                }
                return true;
            default:
                // Any mode outside 0 to 3 resets the VM, closes the menu and resumes.
                EmulationActivity.GameMenuFragment resetMenu = this.host;
                Objects.requireNonNull(resetMenu);
                NativeLibrary.resetVM();
                resetMenu.menuDialog.dismissMenu(true);
                return true;
        }
    }
}
