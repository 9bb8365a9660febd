/*
 * Covers launching EmulationActivity in four ways: booting an installed game, booting the BIOS
 * alone with a null path, a boot that fails because the BIOS file was deleted, and booting
 * straight from a state file. It also checks that screen preferences committed before launch take
 * effect at start, and that a gamepad bound in preferences reaches the core while plugged in. Core
 * activity is observed through ShadowNativeLibrary's running flag, frame count, alignment, device
 * list and input map. The static pad field and fromPad attach a built InputDevice to hand-made
 * events.
 */
package xyz.calvevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.calvevia.android.EmulationTestGame.*;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowToast;

import xyz.calvevia.cturnip.R;

/** Starting the emulation screen (a game, the BIOS, a state file), its screen settings and a bound gamepad. */
@RunWith(RobolectricTestRunner.class)
public class EmulationStartTest {
    @Test
    public void startingAGameRunsItAndTheMenuNamesIt() throws Exception {
        final String path = install();
        // A 30x40 PNG cover is saved under the serial's name before the game list refresh; the
        // menu's cover is later checked for both sizes.
        try (FileOutputStream cover = new FileOutputStream(new File(NativeLibrary.getCoversDirectory(), SERIAL + ".png"))) {
            Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, cover);
        }
        NativeLibrary.refreshGameList(false, false, null);
        final EmulationActivity activity = start(path, null).get();
        // A frame count above zero shows the core has actually run.
        waitFor(() -> ShadowNativeLibrary.frames > 0);
        assertTrue(ShadowNativeLibrary.running);

        activity.onBackPressed();
        idle();
        assertTrue(NativeLibrary.isVMPaused());
        assertEquals("Test Game", activity.menuDialog.binding.titleView.getText().toString());
        // The subtitle is the file name, the serial and the CRC as eight upper-case hex digits;
        // for example, CRC 0xABC shows as 00000ABC.
        assertEquals(FileHelper.format("Test Game.iso (%s / %08X)", SERIAL, crc(path)), activity.menuDialog.binding.subtitleView.getText().toString());
        final ImageView cover = activity.menuDialog.binding.coverImage;
        waitFor(() -> cover.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 30);
        assertEquals(40, ((BitmapDrawable) cover.getDrawable()).getBitmap().getHeight());
        assertTrue(menuItem(activity, R.string.emulation_menu_save_state).isEnabled());
        // The stand-in reports no achievements.
        assertFalse(menuItem(activity, R.string.emulation_menu_achievements).isEnabled());
    }

    @Test
    public void startingTheBiosAloneLeavesTheStateItemsOff() throws Exception {
        install();
        // A null boot path starts the BIOS alone, so the title is empty and both state items are
        // disabled.
        final EmulationActivity activity = start(null, null).get();
        assertTrue(ShadowNativeLibrary.running);

        activity.onBackPressed();
        idle();
        assertEquals("", activity.menuDialog.binding.titleView.getText().toString());
        assertFalse(menuItem(activity, R.string.emulation_menu_save_state).isEnabled());
        assertFalse(menuItem(activity, R.string.emulation_menu_load_state).isEnabled());
    }

    @Test
    public void aFailedBootEndsTheScreenWithItsReason() throws Exception {
        final String path = install();
        // With the BIOS file removed, the boot fails: the activity finishes and its toast names
        // the BIOS.
        new File(NativeLibrary.getDataDirectory(), "bios/bios.bin").delete();
        final EmulationActivity activity = start(path, null).get();
        waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("BIOS"));
    }

    @Test
    public void startingFromAStateFileRestoresIt() throws Exception {
        final String path = install();
        final ActivityController<EmulationActivity> first = start(path, null);
        chooseFromGameMenu(first.get(), R.string.emulation_menu_save_state);
        // Raising the count to 100000 before saving lets the restore be seen later.
        ShadowNativeLibrary.frames = 100000;
        slotTile(first.get(), 1).performClick();
        // The first activity is fully destroyed before the second starts, so only one emulation
        // exists at a time.
        first.pause().stop().destroy();

        // The second argument is the state file to restore at boot.
        start(path, NativeLibrary.getSaveStatePath(SERIAL, crc(path), 1).toString());
        assertTrue(ShadowNativeLibrary.frames >= 100000);
    }

    @Test
    public void screenSettingsApplyWhenTheGameStarts() throws Exception {
        final String path = install();
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("UI/EmulationActivityOrientation", "portrait")
                .putString("UI/DisplayAlignment", "right_or_bottom").putBoolean("UI/ExpandToCutout", true).commit();
        // The three settings are committed before start. Portrait maps to USER_PORTRAIT,
        // right_or_bottom maps to the alignment constant, and ExpandToCutout maps to the
        // short-edges cutout mode.
        final EmulationActivity activity = start(path, null).get();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(NativeLibrary.DISPLAY_ALIGNMENT_RIGHT_OR_BOTTOM, ShadowNativeLibrary.alignment);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    /**
     * Static so the static fromPad can reach it. It must be set before any event is passed through
     * fromPad.
     */
    static InputDevice pad;

    /** The event as it comes from the pad (Robolectric keeps an event's device apart). */
    static <T extends InputEvent> T fromPad(T event) {
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(pad);
        return event;
    }

    @Test
    public void boundKeysAndAxesReachTheCore() throws Exception {
        // Bindings are string sets of descriptor/input. Here pad-1's button A maps to Cross and
        // pad-1's positive X axis maps to LRight, so the device below must use descriptor pad-1.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putStringSet("Pad1/Cross", Collections.singleton("pad-1/Button" + KeyEvent.KEYCODE_BUTTON_A))
                .putStringSet("Pad1/LRight", Collections.singleton("pad-1/+Axis" + MotionEvent.AXIS_X)).commit();
        final EmulationActivity activity = start(install(), null).get();
        final int sources = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;
        // Id 7 has to match the id given to the listener and to every event.
        pad = new InputDevice.Builder().setId(7).setName("Pad").setDescriptor("pad-1").setSources(sources)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0).build();

        // Plugged in.
        shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(pad);
        // The listener is called directly with the same id after the device is added to
        // InputManager; the core must then know one device.
        activity.inputDeviceListener.onInputDeviceAdded(7);
        assertEquals(1, ShadowNativeLibrary.devices.length);

        final long now = SystemClock.uptimeMillis();
        // Button A down on device 7 must set Cross to 1.0.
        assertTrue(activity.surfaceView.dispatchKeyEvent(fromPad(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD))));
        assertEquals(1.0f, ShadowNativeLibrary.inputs.get("Pad1/Cross"), 0);

        final MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        final MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, 0.5f);
        // An X value of 0.5 on the positively bound axis must come through as 0.5 on LRight.
        assertTrue(activity.surfaceView.dispatchGenericMotionEvent(fromPad(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[]{properties}, new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0))));
        assertEquals(0.5f, ShadowNativeLibrary.inputs.get("Pad1/LRight"), 0.001f);

        // Unplugged: the core no longer knows it.
        shadowOf(activity.getSystemService(InputManager.class)).removeInputDevice(7);
        // After removal and the listener call, the core's device list must be empty.
        activity.inputDeviceListener.onInputDeviceRemoved(7);
        assertEquals(0, ShadowNativeLibrary.devices.length);
    }
}
