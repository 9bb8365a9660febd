package xyz.calvevia.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import xyz.calvevia.cturnip.R;

/** A BIOS and one scanned game on the core stand-in, and the user's steps on the emulation screen. */
final class EmulationTestGame {
    static final String SERIAL = "SLUS-12345";

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs a BIOS and "Test Game.iso" in a scanned folder; returns the game's path. */
    static String install() throws Exception {
        NativeLibrary.initializeOnce(app(), false);
        Files.write(new File(NativeLibrary.getDataDirectory(), "bios/bios.bin").toPath(), ShadowNativeLibrary.makeBiosImage('A'));
        final File dir = new File(app().getFilesDir(), "games");
        dir.mkdirs();
        final File iso = new File(dir, "Test Game.iso");
        Files.write(iso.toPath(), "BOOT2 = cdrom0:\\SLUS_123.45;1\n".getBytes(StandardCharsets.ISO_8859_1));
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putStringSet("GameList/Paths", Collections.singleton(dir.getPath())).commit();
        NativeLibrary.refreshGameList(false, false, null);
        return iso.getPath();
    }

    static int crc(String path) {
        return NativeLibrary.getGameListEntry(path).getCRC();
    }

    static ActivityController<EmulationActivity> start(String bootPath, String saveStatePath) {
        final Intent intent = new Intent(app(), EmulationActivity.class)
                .putExtra("bootPath", bootPath).putExtra("saveStatePath", saveStatePath);
        final ActivityController<EmulationActivity> controller = Robolectric.buildActivity(EmulationActivity.class, intent).setup();
        surfaceChanged(controller.get());
        return controller;
    }

    /** What the system does when the window's surface gets its size. */
    static void surfaceChanged(EmulationActivity activity) {
        ((ShadowSurfaceView) Shadow.extract(activity.surfaceView)).getFakeSurfaceHolder().emitSurfaceChanged(0, 1280, 720);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks and the VM thread post to it). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** Back, then a tap on the game menu's item with this title. */
    static void chooseFromGameMenu(EmulationActivity activity, int title) {
        activity.onBackPressed();
        idle();
        menuItem(activity, title).performClick();
        idle();
    }

    static Preference menuItem(EmulationActivity activity, int title) {
        final PreferenceFragmentCompat page = (PreferenceFragmentCompat) activity.menuDialog.getChildFragmentManager().findFragmentById(R.id.content);
        for (int i = 0; i < page.getPreferenceScreen().getPreferenceCount(); i++) {
            if (app().getString(title).contentEquals(page.getPreferenceScreen().getPreference(i).getTitle()))
                return page.getPreferenceScreen().getPreference(i);
        }
        throw new AssertionError("no menu item " + app().getString(title));
    }

    /** The list's row at this position, once laid out. */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1280, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The slot's tile in the open save-state grid. */
    static View slotTile(EmulationActivity activity, int slot) {
        return row(((SaveStateGridDialog) activity.getSupportFragmentManager().findFragmentByTag("SaveStateGridFragment")).recyclerView, slot);
    }

    static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
