/*
 * Exercises the in-game pause menu. Each test boots an installed game with start(install(), null)
 * and opens the menu with a back press, or picks a game-menu item through chooseFromGameMenu. The
 * tests then check what the core recorded (the pause flag, limiter, renderer, frame count and
 * disc) through NativeLibrary and ShadowNativeLibrary, and what the views show. page() is the
 * shared way to reach the menu's current page. The achievements test shows its own list fragment
 * and checks that closing it resumes the core.
 */
package xyz.calvevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.calvevia.android.EmulationTestGame.*;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ui.listeners.AchievementListFragment;
import app.ui.listeners.LeaderboardDismissListener;

import xyz.calvevia.cturnip.R;

/** The pause menu: its buttons and pages, the game menu's console actions, the achievements list. */
@RunWith(RobolectricTestRunner.class)
public class EmulationMenuTest {
    /**
     * Looks in the menu dialog's content container. The idle() call comes first because button
     * clicks commit page changes through the main looper; without it the previous page would still
     * be found.
     */
    static Fragment page(EmulationActivity activity) {
        idle();
        return activity.menuDialog.getChildFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void buttonsOpenTheirPagesAndClosingAppliesChanges() throws Exception {
        // A back press on a running game must pause the VM and open the menu on the game-menu
        // page.
        final EmulationActivity activity = start(install(), null).get();
        activity.onBackPressed();
        idle();
        assertTrue(NativeLibrary.isVMPaused());
        assertTrue(page(activity) instanceof EmulationActivity.GameMenuFragment);

        activity.menuDialog.binding.gameInfoButton.performClick();
        assertTrue(page(activity) instanceof GamePropertiesFragment);
        activity.menuDialog.binding.controllerSettingsButton.performClick();
        assertTrue(page(activity) instanceof ControllerSettingsFragment);
        // The menu button brings the game-menu page back from whichever page is showing.
        activity.menuDialog.binding.menuButton.performClick();
        assertTrue(page(activity) instanceof EmulationActivity.GameMenuFragment);
        activity.menuDialog.binding.settingsButton.performClick();
        assertTrue(page(activity) instanceof SettingsFragment);

        // A setting changed on the settings page applies once the menu closes.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("UI/EmulationActivityOrientation", "landscape").commit();
        // The preference is written straight to storage rather than through the settings page, so
        // only closing the menu can pick it up.
        activity.menuDialog.binding.closeButton.performClick();
        // Closing the menu and running the surface callback must both happen before the checks
        // below.
        surfaceChanged(activity);
        // A closed menu leaves menuDialog null and the VM running, and "landscape" maps to
        // SCREEN_ORIENTATION_USER_LANDSCAPE.
        assertNull(activity.menuDialog);
        assertFalse(NativeLibrary.isVMPaused());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());
    }

    /** The first row's title colour on a menu page, as the dark overlay shows it. */
    static int titleColor(Fragment page) {
        // Only works for preference pages: the cast throws ClassCastException for any other
        // fragment, and row 0 must exist.
        return ((TextView) row(((PreferenceFragmentCompat) page).getListView(), 0).findViewById(android.R.id.title)).getCurrentTextColor();
    }

    @Test
    public void menuPagesShowLightTextInTheDayTheme() throws Exception {
        final EmulationActivity activity = start(install(), null).get();
        activity.onBackPressed();
        // A red channel above 0xC0 (192 of 255) is the bar for light text here; dark text would
        // fall well below it.
        assertTrue(Color.red(titleColor(page(activity))) > 0xC0);
        activity.menuDialog.binding.settingsButton.performClick();
        // The settings page nests its own fragments, so its child tagged f0 is checked as well.
        assertTrue(Color.red(titleColor(page(activity).getChildFragmentManager().findFragmentByTag("f0"))) > 0xC0);
    }

    @Test
    public void consoleActionsReachTheCoreAndResume() throws Exception {
        final EmulationActivity activity = start(install(), null).get();

        // Each action must leave the VM running, so the next chooseFromGameMenu again starts from
        // a running game.
        chooseFromGameMenu(activity, R.string.emulation_menu_toggle_frame_limiter);
        assertEquals(NativeLibrary.LIMITER_MODE_UNLIMITED, ShadowNativeLibrary.limiter);
        assertFalse(NativeLibrary.isVMPaused());

        chooseFromGameMenu(activity, R.string.emulation_menu_toggle_software_renderer);
        assertTrue(ShadowNativeLibrary.software);
        assertFalse(NativeLibrary.isVMPaused());

        // Setting the count to 1000 lets a reset show up as the count falling below it.
        ShadowNativeLibrary.frames = 1000;
        chooseFromGameMenu(activity, R.string.emulation_menu_reset_console);
        assertTrue(ShadowNativeLibrary.frames < 1000);
        assertFalse(NativeLibrary.isVMPaused());

        // Change disc: the file picker answers with another image.
        chooseFromGameMenu(activity, R.string.emulation_menu_change_disc);
        // The picker goes out for a result as an ACTION_CHOOSER. The answer is RESULT_OK with a
        // file URI, and the core must receive that exact URI string.
        final Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // The test never creates this file; only the URI string is compared.
        final String disc = Uri.fromFile(new File(app().getFilesDir(), "games/Disc 2.iso")).toString();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(disc)));
        assertEquals(disc, ShadowNativeLibrary.disc);
    }

    @Test
    public void exitSavesTheResumeStateWhenAskedTo() throws Exception {
        final String path = install();
        // Committed before start, so the setting is in place when the activity launches.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("EmuCore/SaveStateOnShutdown", true).commit();
        final EmulationActivity activity = start(path, null).get();

        chooseFromGameMenu(activity, R.string.emulation_menu_exit_game);
        // Exit finishes the activity asynchronously, so the test polls isFinishing before
        // asserting.
        waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertFalse(NativeLibrary.hasEmulationThread());
        // Slot -1 names the resume state. Its file proves the shutdown save ran before the
        // emulation thread was gone.
        assertTrue(NativeLibrary.getSaveStatePath(SERIAL, crc(path), -1).toFile().isFile());
    }

    @Test
    public void achievementsListUnlockedFirstAndClosingResumes() throws Exception {
        final EmulationActivity activity = start(install(), null).get();
        activity.onBackPressed();
        idle();
        activity.menuDialog.dismissMenu(false);
        // The constructor order is Alpha first, Zeta second, so finding Zeta in row 0 proves the
        // list reorders unlocked entries ahead of locked ones.
        final AchievementListFragment list = new AchievementListFragment(new Achievement[]{
                new Achievement(1, "Alpha", "Locked one", null, 5, true), new Achievement(2, "Zeta", "Unlocked one", null, 10, false)});
        list.show(activity.getSupportFragmentManager(), "fragment_achievement_list");
        // The listener is set after show() but before idle(), so it is in place before the close
        // click.
        list.onDismissListener = new LeaderboardDismissListener(activity, 1);
        idle();

        assertEquals("Zeta", ((TextView) row(list.recyclerView, 0).findViewById(R.id.title)).getText().toString());
        // The points value 10 is shown as the text "10 points".
        assertEquals("10 points", ((TextView) row(list.recyclerView, 0).findViewById(R.id.points)).getText().toString());
        list.getView().findViewById(R.id.close).performClick();
        idle();
        // Closing through the close button runs the LeaderboardDismissListener, and the VM must
        // end up running.
        assertFalse(NativeLibrary.isVMPaused());
    }
}
