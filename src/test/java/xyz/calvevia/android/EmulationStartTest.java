package xyz.calvevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static xyz.calvevia.android.EmulationTestGame.*;

import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import xyz.calvevia.cturnip.R;

/** Starting the emulation screen: a game, the BIOS alone, a game from a state file; the screen settings. */
@RunWith(RobolectricTestRunner.class)
public class EmulationStartTest {
    @Test
    public void startingAGameRunsItAndTheMenuNamesIt() throws Exception {
        final String path = install();
        final EmulationActivity activity = start(path, null).get();
        waitFor(() -> ShadowNativeLibrary.frames > 0);
        assertTrue(ShadowNativeLibrary.running);

        activity.onBackPressed();
        idle();
        assertTrue(NativeLibrary.isVMPaused());
        assertEquals("Test Game", activity.menuDialog.binding.titleView.getText().toString());
        assertEquals(FileHelper.format("Test Game.iso (%s / %08X)", SERIAL, crc(path)), activity.menuDialog.binding.subtitleView.getText().toString());
        assertTrue(menuItem(activity, R.string.emulation_menu_save_state).isEnabled());
        // The stand-in reports no achievements.
        assertFalse(menuItem(activity, R.string.emulation_menu_achievements).isEnabled());
    }

    @Test
    public void startingTheBiosAloneLeavesTheStateItemsOff() throws Exception {
        install();
        final EmulationActivity activity = start(null, null).get();
        assertTrue(ShadowNativeLibrary.running);

        activity.onBackPressed();
        idle();
        assertEquals("", activity.menuDialog.binding.titleView.getText().toString());
        assertFalse(menuItem(activity, R.string.emulation_menu_save_state).isEnabled());
        assertFalse(menuItem(activity, R.string.emulation_menu_load_state).isEnabled());
    }

    @Test
    public void startingFromAStateFileRestoresIt() throws Exception {
        final String path = install();
        final ActivityController<EmulationActivity> first = start(path, null);
        chooseFromGameMenu(first.get(), R.string.emulation_menu_save_state);
        ShadowNativeLibrary.frames = 100000;
        slotTile(first.get(), 1).performClick();
        first.pause().stop().destroy();

        start(path, NativeLibrary.getSaveStatePath(SERIAL, crc(path), 1).toString());
        assertTrue(ShadowNativeLibrary.frames >= 100000);
    }

    @Test
    public void screenSettingsApplyWhenTheGameStarts() throws Exception {
        final String path = install();
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("UI/EmulationActivityOrientation", "portrait")
                .putString("UI/DisplayAlignment", "right_or_bottom").putBoolean("UI/ExpandToCutout", true).commit();
        final EmulationActivity activity = start(path, null).get();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(NativeLibrary.DISPLAY_ALIGNMENT_RIGHT_OR_BOTTOM, ShadowNativeLibrary.alignment);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }
}
