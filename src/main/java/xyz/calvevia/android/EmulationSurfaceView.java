/*
 * Sends input from bound physical controllers, and all touches, to the native core.
 * refreshInputDevices builds two parallel lists in one pass: the Android devices kept here and the
 * descriptors sent to the core. A device's position in inputDevices is therefore the controller
 * index passed with each button and axis event. The first controller event it handles sets
 * touchActive and asks the hosting EmulationActivity to update its touch controller.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's render surface. Key and axis events of bound controllers go to the core; the index
 * of a device in inputDevices is the controller index the core was given in setInputDevices.
 */
public class EmulationSurfaceView extends SurfaceView {
    /**
     * Only refreshInputDevices rebuilds this list. Events from devices not in it count as unbound
     * and go to the default handlers.
     */
    public final List<InputDevice> inputDevices = new ArrayList<>();
    /** Set once a physical controller was used, so the touch overlay can auto-hide. */
    public boolean touchActive = false;

    public EmulationSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Gamepads and joysticks, the devices refreshInputDevices hands to the core. */
    public static boolean isControllerDevice(InputDevice device) {
        // A device with any gamepad or joystick source bit passes; one that reports only keyboard
        // or touch sources fails.
        return (device.getSources() & (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)) != 0;
    }

    /** Real devices only; the virtual keyboard is never bound. */
    public static boolean isBindableDevice(InputDevice device) {
        return !device.isVirtual();
    }

    public void initialize() {
        refreshInputDevices();
    }

    /**
     * Indices hold only until the next call. If a device earlier in the list goes away, every
     * later one moves down by one, both here and in the core.
     */
    public void refreshInputDevices() {
        inputDevices.clear();
        final List<NativeLibrary.InputDeviceInfo> infos = new ArrayList<>();
        for (int id : InputDevice.getDeviceIds()) {
            final InputDevice device = InputDevice.getDevice(id);
            // A device can disappear between getDeviceIds and getDevice; it then comes back null
            // and is skipped.
            if (device == null || !isControllerDevice(device) || !isBindableDevice(device))
                continue;

            final NativeLibrary.InputDeviceInfo info = new NativeLibrary.InputDeviceInfo();
            info.descriptor = device.getDescriptor();
            // Every device gets a vibrator array, empty when it has none, so the core always
            // receives a non-null array.
            if (!device.getVibrator().hasVibrator()) {
                info.vibrators = new Vibrator[0];
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                final VibratorManager manager = device.getVibratorManager();
                final int[] ids = manager.getVibratorIds();
                info.vibratorManager = manager;
                info.vibrators = new Vibrator[ids.length];
                for (int i = 0; i < ids.length; i++)
                    info.vibrators[i] = manager.getVibrator(ids[i]);
            } else {
                info.vibrators = new Vibrator[] { device.getVibrator() };
            }
            // Both lists grow together here, which keeps device i and info i the same controller.
            inputDevices.add(device);
            infos.add(info);
        }
        NativeLibrary.setInputDevices(infos.toArray(new NativeLibrary.InputDeviceInfo[0]));
    }

    /**
     * Matches by device id, not object identity. A null device or one not in the list gives -1.
     */
    private int getControllerIndex(InputDevice device) {
        if (device == null)
            return -1;
        for (int i = 0; i < inputDevices.size(); i++) {
            if (inputDevices.get(i).getId() == device.getId())
                return i;
        }
        return -1;
    }

    /**
     * Only the first call reaches the activity; later calls return at once, so the overlay update
     * runs once per view.
     */
    private void setTouchActive() {
        if (touchActive)
            return;
        touchActive = true;
        if (getContext() instanceof EmulationActivity)
            ((EmulationActivity) getContext()).updateTouchscreenController();
    }

    private boolean handleKey(int keyCode, KeyEvent event, boolean pressed) {
        final int index = getControllerIndex(event.getDevice());
        // Back and keys without a binding fall through, so Back still opens the pause menu.
        if (index < 0 || keyCode == KeyEvent.KEYCODE_BACK || !NativeLibrary.hasAnyBindingsForControllerButton(index, keyCode))
            return false;
        // Auto-repeated key downs are consumed but not forwarded. The core sees one press per
        // physical press, with the matching up event as its release.
        if (event.getRepeatCount() == 0)
            NativeLibrary.handleControllerButtonEvent(index, keyCode, pressed);
        setTouchActive();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return handleKey(keyCode, event, true) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return handleKey(keyCode, event, false) || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        final int index = getControllerIndex(event.getDevice());
        // Only move events from bound devices are handled here; other actions and devices get the
        // default handling.
        if (index < 0 || event.getAction() != MotionEvent.ACTION_MOVE)
            return super.onGenericMotionEvent(event);

        // Every joystick-class axis of the device is sent on each move, so the core gets the full
        // current state, not only the axis that changed.
        for (InputDevice.MotionRange range : event.getDevice().getMotionRanges()) {
            if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0)
                NativeLibrary.handleControllerAxisEvent(index, range.getAxis(), event.getAxisValue(range.getAxis()));
        }
        setTouchActive();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the core with its masked action and view-relative coordinates. It is
        // always consumed, so no other view sees it.
        NativeLibrary.handlePointerEvent(event.getActionMasked(), event.getX(), event.getY());
        return true;
    }
}
