/*
 * Drives the on-screen touch controller of EmulationActivity under Robolectric, checking both its
 * layout and the inputs it feeds the core, which are read back from ShadowNativeLibrary.inputs.
 * Each test first writes settings to the default SharedPreferences, then plays an installed test
 * game. It finds controls through the name index kept in each child's tag and sends synthetic
 * single-pointer MotionEvents straight to the overlay, idling the main looper after each one.
 * Editing goes through the overlay's own menu and the controller settings page, and results are
 * checked in the saved preferences and after a fresh layout pass.
 */
package xyz.calvevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static xyz.calvevia.android.EmulationTestGame.*;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xyz.calvevia.cturnip.R;

@RunWith(RobolectricTestRunner.class)
public class TouchscreenControllerTest {
    /**
     * Per-control keys are written for every layout variant because the variant in use comes from
     * overlay.getVariant() at run time; writing all of them makes a setting apply whichever one is
     * picked.
     */
    static final String[] VARIANTS = ControllerBindings.LAYOUT_VARIANTS;
    SharedPreferences prefs;
    String game;

    @Before
    public void setUp() throws Exception {
        // These are the same default preferences that ShadowNativeLibrary reads its settings from,
        // so values written here reach both the overlay and the stub core.
        prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // A new install runs for each test; install(), start(), waitFor(), idle() and
        // latestAlert() come from the statically imported EmulationTestGame helpers.
        game = install();
    }

    EmulationActivity play() throws Exception {
        EmulationActivity activity = start(game, null).get();
        // Waits until the overlay exists and has a nonzero width, because every test computes
        // touch points and expected sizes from its bounds.
        waitFor(() -> activity.touchscreenOverlay != null && activity.touchscreenOverlay.getWidth() > 0);
        return activity;
    }

    /**
     * Finds a control by name: element 3 of each child's float[] tag is an index into
     * ControllerBindings.CONTROLS. Returns null when no child matches, which the lightgun check
     * relies on; it assumes every child carries such a tag.
     */
    static View control(ControllerBindings overlay, String name) {
        for (int i = 0; i < overlay.getChildCount(); i++) {
            View view = overlay.getChildAt(i);
            if (ControllerBindings.CONTROLS[(int) ((float[]) view.getTag())[3]].equals(name))
                return view;
        }
        return null;
    }

    static void touch(ControllerBindings overlay, int action, float x, float y) {
        // Creates one pointer with down time and event time 0 and no meta state. The coordinates
        // are in the overlay's own space because the event is dispatched to the overlay directly.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        overlay.dispatchTouchEvent(event);
        // The event is recycled once dispatched, and idle() then runs whatever the overlay posted,
        // so inputs have settled when the caller asserts.
        event.recycle();
        idle();
    }

    static void tap(ControllerBindings overlay, View view) {
        // Press and release both land at the view's centre, taken from its bounds in the overlay,
        // so a toggle button flips exactly once per tap.
        touch(overlay, MotionEvent.ACTION_DOWN, view.getLeft() + view.getWidth() / 2f, view.getTop() + view.getHeight() / 2f);
        touch(overlay, MotionEvent.ACTION_UP, view.getLeft() + view.getWidth() / 2f, view.getTop() + view.getHeight() / 2f);
    }

    static float input(String key) {
        Float value = ShadowNativeLibrary.inputs.get(key);
        // An input the core never received reads as 0, the same as a released one, so tests need
        // not tell the two apart.
        return value == null ? 0.0f : value;
    }

    /** Opens an entry of the overlay's own edit menu. */
    static void overlayMenu(ControllerBindings overlay, int item) {
        // extraView opens the overlay's edit menu, and item is a position in its list. As these
        // tests use it, 0 opens the opacity dialog, 1 the list of shown controls, 3 starts
        // resizing, and 5 ends editing and brings the menu back.
        overlay.extraView.performClick();
        idle();
        latestAlert().getListView().performItemClick(null, item, item);
        idle();
    }

    @Test
    public void overlayShowsTheChosenPadAtTheSavedLayoutAndHidesForAController() throws Exception {
        // Sets the digital pad at 40% opacity with auto-hide. In every variant, Cross gets X -0.5
        // and scale 2, and Circle is hidden.
        SharedPreferences.Editor edit = prefs.edit().putString("TouchscreenController/View", "digital")
                .putInt("TouchscreenController/Opacity", 40).putBoolean("TouchscreenController/AutoHide", true);
        for (String variant : VARIANTS) {
            edit.putFloat(ControllerBindings.getControlXKey("digital", "Cross", variant), -0.5f)
                    .putFloat(ControllerBindings.getControlScaleKey("digital", "Cross", variant), 2.0f)
                    .putBoolean(ControllerBindings.getControlVisibleKey("digital", "Circle", variant), false);
        }
        edit.commit();
        EmulationActivity activity = play();
        ControllerBindings overlay = activity.touchscreenOverlay;

        // Opacity 40 is applied as alpha 0.4.
        assertEquals(0.4f, overlay.getAlpha(), 0.001f);
        // The digital pad has no analog stick, so no axes are registered.
        assertTrue(overlay.axes.isEmpty());
        View cross = control(overlay, "Cross");
        // Sizes scale with the overlay's short side, in units of that side over 360. For example,
        // a 720 px short side gives unit 2, so Cross is (int)(46*2*2) = 184 px wide: 46 units
        // times the saved scale of 2.
        float unit = Math.min(overlay.getWidth(), overlay.getHeight()) / 360f;
        assertEquals((int) (46 * unit * 2), cross.getWidth());
        // With X at -0.5, Cross's centre is expected at half the overlay width minus 70 units,
        // within one pixel.
        assertEquals(overlay.getWidth() * 0.5f - 70 * unit, cross.getLeft() + cross.getWidth() / 2f, 1.0f);
        assertEquals(View.INVISIBLE, control(overlay, "Circle").getVisibility());
        assertEquals(View.VISIBLE, control(overlay, "Up").getVisibility());
        // QuickSave exists as a child of this pad but was never made visible, so it stays hidden.
        assertEquals(View.INVISIBLE, control(overlay, "QuickSave").getVisibility());

        // What the surface does once a physical controller is used.
        activity.surfaceView.touchActive = true;
        activity.updateTouchscreenController();
        // Dropping the overlay both clears the field and detaches the view from the root layout.
        assertNull(activity.touchscreenOverlay);
        assertEquals(-1, activity.binding.rootLayout.indexOfChild(overlay));
    }

    @Test
    public void touchingThePadDrivesTheCore() throws Exception {
        // Makes Square a toggle and shows the TogglePause hotkey button on the analog_stick pad,
        // which is the pad this test gets.
        SharedPreferences.Editor edit = prefs.edit()
                .putBoolean(ControllerBindings.getControlToggleKey("analog_stick", "Square"), true);
        for (String variant : VARIANTS)
            edit.putBoolean(ControllerBindings.getControlVisibleKey("analog_stick", "TogglePause", variant), true);
        edit.commit();
        EmulationActivity activity = play();
        ControllerBindings overlay = activity.touchscreenOverlay;

        TouchscreenControllerButtonView cross = (TouchscreenControllerButtonView) control(overlay, "Cross");
        // The press lands 5 px inside Cross's left edge rather than at its centre, so touches near
        // a button's border still count.
        touch(overlay, MotionEvent.ACTION_DOWN, cross.getLeft() + 5, cross.getTop() + cross.getHeight() / 2f);
        assertEquals(1.0f, input("Pad1/Cross"), 0.0f);
        assertTrue(cross.down);
        touch(overlay, MotionEvent.ACTION_UP, cross.getLeft() + 5, cross.getTop() + cross.getHeight() / 2f);
        assertEquals(0.0f, input("Pad1/Cross"), 0.0f);
        assertFalse(cross.down);

        View stick = control(overlay, "LeftAxis");
        // A touch at the stick's right edge, vertically centred, drives LRight close to full while
        // LLeft stays 0, because each direction is a separate non-negative input.
        touch(overlay, MotionEvent.ACTION_DOWN, stick.getRight() - 1, stick.getTop() + stick.getHeight() / 2f);
        assertTrue(input("Pad1/LRight") > 0.9f);
        assertEquals(0.0f, input("Pad1/LLeft"), 0.0f);
        touch(overlay, MotionEvent.ACTION_UP, stick.getRight() - 1, stick.getTop() + stick.getHeight() / 2f);
        assertEquals(0.0f, input("Pad1/LRight"), 0.0f);

        View square = control(overlay, "Square");
        // As a toggle, Square latches on the first tap and is released only by the second tap, not
        // by lifting the finger.
        tap(overlay, square);
        assertEquals(1.0f, input("Pad1/Square"), 0.0f);
        tap(overlay, square);
        assertEquals(0.0f, input("Pad1/Square"), 0.0f);

        // The TogglePause button reaches the core's pause state, which is read back through
        // NativeLibrary.isVMPaused().
        tap(overlay, control(overlay, "TogglePause"));
        assertTrue(NativeLibrary.isVMPaused());

        // Setting USB port 1 to guncon2 switches the overlay to the lightgun view, and the pad
        // buttons such as Cross are removed.
        prefs.edit().putString("USB1/Type", "guncon2").commit();
        activity.updateTouchscreenController();
        idle();
        assertEquals("lightgun", overlay.getViewType());
        assertNull(control(overlay, "Cross"));
        // Forces a layout pass so the lightgun controls have bounds before they are hit-tested.
        overlay.layout(overlay.getLeft(), overlay.getTop(), overlay.getRight(), overlay.getBottom());
        // A touch away from any control is sent as a pointer position in overlay pixels, so X
        // reads back as 100.
        touch(overlay, MotionEvent.ACTION_DOWN, 100, 40);
        assertEquals(100.0f, input("Pointer-0/X"), 0.0f);
        touch(overlay, MotionEvent.ACTION_UP, 100, 40);
        View trigger = control(overlay, "Trigger");
        touch(overlay, MotionEvent.ACTION_DOWN, trigger.getLeft() + trigger.getWidth() / 2f, trigger.getTop() + trigger.getHeight() / 2f);
        // Trigger is the fifth input in the guncon2 list (Up, Down, Left, Right, Trigger), so its
        // bind index is 4 and the core records it under USB/4.
        assertEquals(1.0f, input("USB/4"), 0.0f);
    }

    @Test
    public void glidingMovesThePressToTheButtonUnderTheFinger() throws Exception {
        prefs.edit().putBoolean("TouchscreenController/TouchGliding", true).commit();
        ControllerBindings overlay = play().touchscreenOverlay;
        View up = control(overlay, "Up"), right = control(overlay, "Right");
        touch(overlay, MotionEvent.ACTION_DOWN, up.getLeft() + 2, up.getTop() + 2);
        assertEquals(1.0f, input("Pad1/Up"), 0.0f);
        // With gliding on, sliding the finger from Up onto Right moves the press without lifting:
        // Up drops to 0 and Right rises to 1.
        touch(overlay, MotionEvent.ACTION_MOVE, right.getLeft() + 2, right.getTop() + 2);
        assertEquals(0.0f, input("Pad1/Up"), 0.0f);
        assertEquals(1.0f, input("Pad1/Right"), 0.0f);
        touch(overlay, MotionEvent.ACTION_UP, right.getLeft() + 2, right.getTop() + 2);
        assertEquals(0.0f, input("Pad1/Right"), 0.0f);
    }

    @Test
    public void editingFromTheControllerSettingsPageSavesAndBringsTheMenuBack() throws Exception {
        EmulationActivity activity = play();
        ControllerBindings overlay = activity.touchscreenOverlay;
        // Back opens the emulation menu dialog, whose controller settings button shows
        // ControllerSettingsFragment in R.id.content.
        activity.onBackPressed();
        idle();
        activity.menuDialog.binding.controllerSettingsButton.performClick();
        idle();
        ControllerSettingsFragment settings = (ControllerSettingsFragment) activity.menuDialog.getChildFragmentManager().findFragmentById(R.id.content);
        ((ViewPager2) settings.getView().findViewById(R.id.view_pager)).setCurrentItem(1, false);
        idle();
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) settings.getChildFragmentManager().findFragmentByTag("f1");

        page.findPreference("TouchscreenController/ToggleButtons").performClick();
        idle();
        // The toggle dialog lists controls in overlay.buttons order, so Square's index there is
        // its list position. The choice is saved at once, before the dialog is dismissed.
        int square = overlay.buttons.indexOf(control(overlay, "Square"));
        latestAlert().getListView().performItemClick(null, square, square);
        assertTrue(prefs.getBoolean(ControllerBindings.getControlToggleKey("analog_stick", "Square"), false));
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        page.findPreference("TouchscreenController/EditPositions").performClick();
        idle();
        // Editing positions closes the menu dialog so the overlay itself takes the drags.
        assertFalse(activity.menuDialog.getDialog().isShowing());
        View cross = control(overlay, "Cross");
        float x = cross.getLeft() + cross.getWidth() / 2f, y = cross.getTop() + cross.getHeight() / 2f;
        // Dragging Cross a quarter of the width to the left sends no input while editing, and the
        // saved X becomes -0.25, the drag measured in overlay widths.
        touch(overlay, MotionEvent.ACTION_DOWN, x, y);
        touch(overlay, MotionEvent.ACTION_MOVE, x - overlay.getWidth() / 4f, y);
        touch(overlay, MotionEvent.ACTION_UP, x - overlay.getWidth() / 4f, y);
        assertEquals(0.0f, input("Pad1/Cross"), 0.0f);
        String xKey = ControllerBindings.getControlXKey("analog_stick", "Cross", overlay.getVariant());
        assertEquals(-0.25f, prefs.getFloat(xKey, 0.0f), 0.01f);

        // Ending the edit brings the menu back and puts the overlay in mode 0. After a new layout,
        // Cross keeps its dragged centre.
        overlayMenu(overlay, 5);
        assertTrue(activity.menuDialog.getDialog().isShowing());
        assertEquals(0, overlay.mode);
        overlay.layout(overlay.getLeft(), overlay.getTop(), overlay.getRight(), overlay.getBottom());
        assertEquals(x - overlay.getWidth() / 4f, cross.getLeft() + cross.getWidth() / 2f, 1.0f);

        // Once confirmed, the reset stores X as 0 rather than removing it, since a removed key
        // would read back the default 1.0. It also stores the Square toggle as false.
        page.findPreference("TouchscreenController/ResetLayout").performClick();
        idle();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0.0f, prefs.getFloat(xKey, 1.0f), 0.0f);
        assertFalse(prefs.getBoolean(ControllerBindings.getControlToggleKey("analog_stick", "Square"), true));
    }

    @Test
    public void theOverlaysOwnMenuSetsOpacityVisibilityAndScale() throws Exception {
        EmulationActivity activity = play();
        ControllerBindings overlay = activity.touchscreenOverlay;
        String variant = overlay.getVariant();

        // The opacity slider applies and saves at once: progress 30 gives alpha 0.3 and an Opacity
        // of 30, all before the dialog is closed.
        overlayMenu(overlay, 0);
        AlertDialog opacity = latestAlert();
        SeekBar seekBar = find(opacity.getWindow().getDecorView(), SeekBar.class);
        seekBar.setProgress(30);
        assertEquals(0.3f, overlay.getAlpha(), 0.001f);
        assertEquals(30, prefs.getInt("TouchscreenController/Opacity", 0));
        opacity.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        overlayMenu(overlay, 1);
        AlertDialog choose = latestAlert();
        // Unticking Cross in the visibility list hides it and saves its visible key for the
        // current variant as false.
        int cross = overlay.buttons.indexOf(control(overlay, "Cross"));
        choose.getListView().performItemClick(null, cross, cross);
        assertEquals(View.INVISIBLE, control(overlay, "Cross").getVisibility());
        assertFalse(prefs.getBoolean(ControllerBindings.getControlVisibleKey("analog_stick", "Cross", variant), true));
        choose.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // In resize mode, dragging right from Triangle's centre by an eighth of the width sets its
        // scale to 1.5. The value is checked only after editing ends.
        overlayMenu(overlay, 3);
        View triangle = control(overlay, "Triangle");
        int size = triangle.getWidth();
        float x = triangle.getLeft() + size / 2f, y = triangle.getTop() + size / 2f;
        touch(overlay, MotionEvent.ACTION_DOWN, x, y);
        touch(overlay, MotionEvent.ACTION_MOVE, x + overlay.getWidth() / 8f, y);
        touch(overlay, MotionEvent.ACTION_UP, x + overlay.getWidth() / 8f, y);
        overlayMenu(overlay, 5);
        assertEquals(1.5f, prefs.getFloat(ControllerBindings.getControlScaleKey("analog_stick", "Triangle", variant), 0.0f), 0.01f);
        overlay.layout(overlay.getLeft(), overlay.getTop(), overlay.getRight(), overlay.getBottom());
        // After a new layout, the width is within a pixel of 1.5 times the old one, and the Cross
        // hidden earlier stays hidden.
        assertEquals((int) (size * 1.5f), triangle.getWidth(), 1);
        assertEquals(View.INVISIBLE, control(overlay, "Cross").getVisibility());
    }

    /**
     * Depth-first search that returns the first view of the given type, including the root itself,
     * or null when there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
