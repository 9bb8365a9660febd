/*
 * Checks the save-state manager screen against four state files written before each test. They are
 * a junk name, a well-formed name for a game that is not installed, and slots 1 and -1 of the
 * installed game. Their modification times of 1000 to 4000 seconds fix the expected order. The
 * list must sort newest first, title rows for the installed game by game name, and fall back to
 * file names otherwise. Load starts EmulationActivity with bootPath and saveStatePath extras or
 * shows a toast with the reason; delete asks first and then removes both the file and the row.
 */
package xyz.calvevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.calvevia.android.EmulationTestGame.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.listeners.SaveStateInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import xyz.calvevia.cturnip.R;

/** The save-state manager: every state file, newest first; load boots its game, delete removes it. */
@RunWith(RobolectricTestRunner.class)
public class EmulationSaveStateManagerTest {
    String game;
    /**
     * older and newer are slots of the installed game; the other two are files the manager cannot
     * match to one.
     */
    File older, newer, unparsable, unknownGame;
    SaveStateManagerActivity activity;

    @Before
    public void setUp() throws Exception {
        game = install();
        final File dir = NativeLibrary.getSaveStateDirectory().toFile();
        ShadowNativeLibrary.crc = crc(game);
        unparsable = state(new File(dir, "junk.p2s"), 1000);
        // Its name parses but names no installed game, so loading it fails with "failed to find
        // game" rather than a parse error.
        unknownGame = state(new File(dir, "SLES-99999 (0000ABCD).02.p2s"), 2000);
        older = state(NativeLibrary.getSaveStatePath(SERIAL, crc(game), 1).toFile(), 3000);
        newer = state(NativeLibrary.getSaveStatePath(SERIAL, crc(game), -1).toFile(), 4000);
        // Built after all four files exist, so its first listing already holds them.
        activity = Robolectric.buildActivity(SaveStateManagerActivity.class).setup().get();
    }

    /**
     * setLastModified takes milliseconds, so seconds are multiplied by 1000. For example, 4000
     * becomes 4,000,000 ms, the newest of the four.
     */
    static File state(File file, long seconds) {
        ShadowNativeLibrary.saveState(file);
        file.setLastModified(seconds * 1000);
        return file;
    }

    View row(int position) {
        return EmulationTestGame.row(activity.findViewById(R.id.recyclerView), position);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsEveryStateNewestFirst() throws Exception {
        // The expected order by time is newer (4000), older (3000), unknownGame (2000), unparsable
        // (1000).
        assertEquals(4, activity.adapter.getItemCount());
        assertEquals("Test Game", text(row(0), R.id.title));
        // For the game's own states, the summary begins with the file name and a line break.
        assertTrue(text(row(0), R.id.summary).startsWith(newer.getName() + "\n"));
        assertTrue(text(row(1), R.id.summary).startsWith(older.getName() + "\n"));
        assertEquals(unknownGame.getName(), text(row(2), R.id.title));
        assertEquals(unparsable.getName(), text(row(3), R.id.title));
        final ImageView image = row(0).findViewById(R.id.image);
        // The screenshot loads asynchronously, so the test polls until a 320-pixel-wide bitmap is
        // shown.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 320);
        assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void loadBootsTheStatesGameOrSaysWhyNot() {
        // Load on row 1 (older) must start EmulationActivity with the game's path and that state's
        // path as extras.
        row(1).findViewById(R.id.load).performClick();
        final Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EmulationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(game, intent.getStringExtra("bootPath"));
        assertEquals(older.getPath(), intent.getStringExtra("saveStatePath"));

        // Tapping a row shows the state's details; their Load does the same.
        row(0).performClick();
        idle();
        // The details appear as a fragment tagged SaveStateInfo, and its confirm button is its
        // Load.
        final SaveStateInfo info = (SaveStateInfo) activity.getSupportFragmentManager().findFragmentByTag("SaveStateInfo");
        assertEquals("Test Game", ((TextView) info.getView().findViewById(R.id.title)).getText().toString());
        info.getView().findViewById(R.id.confirm).performClick();
        idle();
        assertEquals(newer.getPath(), shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("saveStatePath"));
        // After confirm the details must be closing or already gone.
        assertTrue(info.isRemoving() || info.getDialog() == null);

        row(2).findViewById(R.id.load).performClick();
        // Row 2 (unknownGame) and row 3 (unparsable) each give their own failure toast instead of
        // starting anything.
        assertEquals(app().getString(R.string.save_state_load_failed_to_find_game), ShadowToast.getTextOfLatestToast());
        row(3).findViewById(R.id.load).performClick();
        assertEquals(app().getString(R.string.save_state_load_failed_to_parse_filename), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlaylistsStateSavedInGameCarriesItsFirstDiscsSerialAndLoads() throws Exception {
        // The playlist sits beside the ISO and lists it. The game list is refreshed so the
        // playlist becomes a known game before booting it.
        final File playlist = new File(new File(game).getParentFile(), "Test Game.m3u");
        Files.write(playlist.toPath(), "# discs\nTest Game.iso\n".getBytes(StandardCharsets.UTF_8));
        NativeLibrary.refreshGameList(false, false, null);
        final EmulationActivity emulation = start(playlist.getPath(), null).get();
        chooseFromGameMenu(emulation, R.string.emulation_menu_save_state);
        // Tapping slot 2 on the save grid writes a new state, which becomes the newest file.
        slotTile(emulation, 2).performClick();
        idle();

        // A fresh manager is built so its listing includes the new state. Its summary must start
        // with the first disc's serial and " (".
        activity = Robolectric.buildActivity(SaveStateManagerActivity.class).setup().get();
        assertTrue(text(row(0), R.id.summary).startsWith(SERIAL + " ("));
        row(0).findViewById(R.id.load).performClick();
        // Loading that state must boot the playlist, not the disc image it names.
        assertEquals(playlist.getPath(), shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("bootPath"));
    }

    @Test
    public void deleteAsksThenRemovesFileAndRow() {
        row(1).findViewById(R.id.delete).performClick();
        idle();
        // The negative answer must leave the file in place.
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(older.exists());

        row(1).findViewById(R.id.delete).performClick();
        idle();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(older.exists());
        // After deletion three rows remain, and unknownGame moves up to position 1.
        assertEquals(3, activity.adapter.getItemCount());
        assertEquals(unknownGame.getName(), text(row(1), R.id.title));
    }
}
