/*
 * Drives the game menu's Patch Codes entry: a warning dialog first, then a four-item patches menu.
 * The tests use item 0 to import, 1 to edit, 2 to delete and 3 to enable. choosePatchItem chains
 * those clicks. The import-edit-enable-delete test must keep its order, because each step works on
 * the per-game pnach file the previous step left. Results are read from that file, from the
 * activity's preferences, and from the on-screen message ShadowNativeLibrary records under
 * "patches".
 */
package xyz.calvevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.calvevia.android.EmulationTestGame.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import xyz.calvevia.cturnip.R;

/** Patch codes: the warning, then importing, editing, deleting and switching the game's patches. */
@RunWith(RobolectricTestRunner.class)
public class EmulationPatchTest {
    /**
     * A single pnach line ending in a newline. The edit step appends a copy with its last field
     * changed, so the patch count goes from 1 to 2.
     */
    static final String PATCH = "patch=1,EE,00100000,word,00000001\n";

    /** Patch Codes, then the warning's button (if it shows), then the patches menu's item. */
    static void choosePatchItem(EmulationActivity activity, int warningButton, int item) {
        chooseFromGameMenu(activity, R.string.emulation_menu_patch_codes);
        // Passing 0 means no warning is expected. The DialogInterface button constants are all
        // negative, so 0 never clashes with one.
        if (warningButton != 0) {
            latestAlert().getButton(warningButton).performClick();
            idle();
        }
        // Clicks the menu row at item, passing it as both position and id.
        latestAlert().getListView().performItemClick(null, item, item);
        idle();
    }

    @Test
    public void warningAnswers() throws Exception {
        final EmulationActivity activity = start(install(), null).get();
        chooseFromGameMenu(activity, R.string.emulation_menu_patch_codes);
        // Answering the warning with the negative button must resume the VM without showing the
        // patches menu.
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(NativeLibrary.isVMPaused());

        // The neutral answer stores UI/DisplayPatchCodeWarning as false and still leads on to the
        // menu, where item 3 is picked.
        choosePatchItem(activity, DialogInterface.BUTTON_NEUTRAL, 3);
        assertFalse(activity.preferences.getBoolean("UI/DisplayPatchCodeWarning", true));
        // Without the warning the patches menu comes at once.
        chooseFromGameMenu(activity, R.string.emulation_menu_patch_codes);
        // With the warning off, the first alert is already the four-item patches menu.
        assertEquals(4, latestAlert().getListView().getCount());
    }

    @Test
    public void importEditEnableAndDeletePatches() throws Exception {
        final String path = install();
        final EmulationActivity activity = start(path, null).get();
        // The pnach path is derived from the game's CRC, so it needs the installed path.
        final File pnach = NativeLibrary.getPnachPath(crc(path)).toFile();

        // Import: the file picker answers with a patch file.
        choosePatchItem(activity, DialogInterface.BUTTON_POSITIVE, 0);
        // The VM already runs again once the picker is launched, before any result arrives.
        assertFalse(NativeLibrary.isVMPaused());
        final Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        final File patchFile = new File(app().getFilesDir(), "codes.pnach");
        Files.write(patchFile.toPath(), PATCH.getBytes(StandardCharsets.UTF_8));
        // After the picker's answer, the game's pnach file must hold the imported text; the edit
        // step later shows it holds nothing else.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(patchFile)));
        assertTrue(new String(Files.readAllBytes(pnach.toPath()), StandardCharsets.UTF_8).contains(PATCH));

        // Enable: the patches become active.
        choosePatchItem(activity, DialogInterface.BUTTON_POSITIVE, 3);
        // Enabling sets EmuCore/EnableCheats, and the core reports one active patch for the single
        // line.
        assertTrue(activity.preferences.getBoolean("EmuCore/EnableCheats", false));
        assertEquals("1 patches active.", ShadowNativeLibrary.osd.get("patches"));
        assertFalse(NativeLibrary.isVMPaused());

        // Edit: the editor opens on the game's patch file; saving reloads the patches.
        choosePatchItem(activity, DialogInterface.BUTTON_POSITIVE, 1);
        final Intent editIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A real FileEditorActivity is built from the captured intent, because
        // startActivityForResult here only records it.
        final ActivityController<FileEditorActivity> editor = Robolectric.buildActivity(FileEditorActivity.class, editIntent).setup();
        final EditText text = editor.get().findViewById(R.id.editor);
        assertEquals(PATCH, text.getText().toString());
        text.setText(PATCH + PATCH.replace("00000001", "00000002"));
        editor.get().findViewById(R.id.save).performClick();
        assertTrue(editor.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor.get()).getResultCode());
        // The editor's result is passed back by hand with no data; that return alone must reload
        // the two patch lines.
        shadowOf(activity).receiveResult(editIntent, Activity.RESULT_OK, null);
        assertEquals("2 patches active.", ShadowNativeLibrary.osd.get("patches"));

        // Delete, Yes.
        choosePatchItem(activity, DialogInterface.BUTTON_POSITIVE, 2);
        // Delete asks again in a second alert. Yes removes the file, and the count drops to 0.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(pnach.exists());
        assertEquals("0 patches active.", ShadowNativeLibrary.osd.get("patches"));
        assertFalse(NativeLibrary.isVMPaused());
    }
}
