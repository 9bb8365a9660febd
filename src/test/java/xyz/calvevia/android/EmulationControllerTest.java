package xyz.calvevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.calvevia.android.EmulationTestGame.*;

import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.preference.PreferenceManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A bound gamepad: its keys and sticks reach the core; plugging it in or out refreshes the devices. */
@RunWith(RobolectricTestRunner.class)
public class EmulationControllerTest {
    @Test
    public void boundKeysAndAxesReachTheCore() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putStringSet("Pad1/Cross", Collections.singleton("pad-1/Button" + KeyEvent.KEYCODE_BUTTON_A))
                .putStringSet("Pad1/LRight", Collections.singleton("pad-1/+Axis" + MotionEvent.AXIS_X)).commit();
        final EmulationActivity activity = start(install(), null).get();
        final int sources = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;
        final InputDevice pad = new InputDevice.Builder().setId(7).setName("Pad").setDescriptor("pad-1").setSources(sources)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0).build();

        // Plugged in.
        shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(pad);
        activity.inputDeviceListener.onInputDeviceAdded(7);
        assertEquals(1, ShadowNativeLibrary.devices.length);

        final long now = SystemClock.uptimeMillis();
        KeyEvent dbg = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD); System.out.println("DBG id=" + dbg.getDeviceId() + " dev=" + dbg.getDevice() + " dev7=" + InputDevice.getDevice(7) + " list=" + activity.surfaceView.inputDevices + " down=" + activity.surfaceView.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, dbg));
        assertTrue(activity.surfaceView.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD)));
        assertEquals(1.0f, ShadowNativeLibrary.inputs.get("Pad1/Cross"), 0);
        activity.surfaceView.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD));
        assertEquals(0.0f, ShadowNativeLibrary.inputs.get("Pad1/Cross"), 0);

        final MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        final MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, 0.5f);
        assertTrue(activity.surfaceView.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[]{properties}, new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0)));
        assertEquals(0.5f, ShadowNativeLibrary.inputs.get("Pad1/LRight"), 0.001f);

        // Unplugged: the core no longer knows it.
        shadowOf(activity.getSystemService(InputManager.class)).removeInputDevice(7);
        activity.inputDeviceListener.onInputDeviceRemoved(7);
        assertEquals(0, ShadowNativeLibrary.devices.length);
        assertFalse(activity.surfaceView.onKeyDown(KeyEvent.KEYCODE_BUTTON_B, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD)));
    }
}
