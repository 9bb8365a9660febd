/*
 * Drives the controller settings screen through its tabs, dialogs and bindings in Robolectric.
 * setUp connects one fake gamepad with id PAD_ID and descriptor "pad0". Bindings are stored by
 * descriptor, such as "pad0/Button96", and shown by name and id, such as "Pad[5]/Button96".
 * launch() chooses global or per-game mode by setting the fragment's game store between create and
 * start. The helpers page, pref, latestDialog, clickItem, clickButton and pressOnPad then act as a
 * user would, idling the main looper after each step so posted UI work has run before the next
 * assertion.
 */
package xyz.calvevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.CombinedVibration;
import android.os.IBinder;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import app.ui.listeners.EditMacroButtonFragment;
import app.ui.listeners.IniPreferenceStore;
import app.ui.listeners.InputBindingLongClickListener;
import xyz.calvevia.cturnip.R;

@RunWith(RobolectricTestRunner.class)
public class ControllerSettingsActivityTest {
    /**
     * The id appears in shown binding text as "Pad[5]".
     */
    static final int PAD_ID = 5;
    Context context;
    SharedPreferences prefs;
    ControllerSettingsActivity activity;
    ActivityController<ControllerSettingsActivity> controller;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The native side is set up before any activity reads settings.
        NativeLibrary.initializeOnce(context, false);
        // A connected gamepad "Pad" with face buttons, Start and a left stick.
        InputManager im = context.getSystemService(InputManager.class);
        // The descriptor "pad0" is the prefix stored in every binding this device makes.
        shadowOf(im).addInputDevice(new InputDevice.Builder().setId(PAD_ID).setName("Pad").setDescriptor("pad0")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
                .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0).build());
        // The key codes this device reports as present.
        shadowOf(im).addInputDeviceKeys(PAD_ID, new int[]{KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
                KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_START});
    }

    ControllerSettingsActivity launch(IniPreferenceStore gameSettings) {
        // Only create runs here, so gameSettings is set before start builds the pages. null leaves
        // the screen in global mode.
        controller = Robolectric.buildActivity(ControllerSettingsActivity.class).create();
        controller.get().settingsFragment.gameSettings = gameSettings;
        activity = controller.start().resume().visible().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends PreferenceFragmentCompat> T page(int position) {
        ViewPager2 pager = activity.findViewById(R.id.view_pager);
        // Switching without animation and then idling attaches the page's fragment, which
        // ViewPager2 tags "f" plus its position.
        pager.setCurrentItem(position, false);
        idle();
        return (T) activity.settingsFragment.getChildFragmentManager().findFragmentByTag("f" + position);
    }

    static <T extends Preference> T pref(PreferenceFragmentCompat page, String key) {
        return page.getPreferenceScreen().findPreference(key);
    }

    static Dialog latestDialog() {
        // Idling first lets any posted show() run, so the newest dialog is returned.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    static void clickItem(Dialog dialog, int position) {
        // Some dialogs are AppCompat and some are platform dialogs, so both types are handled.
        ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : ((android.app.AlertDialog) dialog).getListView();
        list.performItemClick(null, position, position);
        idle();
    }

    static void clickButton(Dialog dialog, int which) {
        if (dialog instanceof AlertDialog)
            ((AlertDialog) dialog).getButton(which).performClick();
        else
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /** The user presses and lets go of a gamepad button while the binding dialog waits. */
    static void pressOnPad(Dialog dialog, int keyCode) {
        // A full press sends key down and then key up, as a real button does.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(0, 0, action, keyCode, 0, 0, PAD_ID, 0, 0, InputDevice.SOURCE_GAMEPAD);
            // The event carries the device, so the dialog can read its descriptor and name for the
            // binding.
            shadowOf(event).setDevice(InputDevice.getDevice(PAD_ID));
            dialog.dispatchKeyEvent(event);
        }
        idle();
    }

    static void choose(ListPreference list, String value) {
        // What the list dialog does with the tapped entry.
        if (list.callChangeListener(value))
            list.setValue(value);
        idle();
    }

    @Test
    public void opensTabsForPortsUsbAndHotkeysAndUpReturns() {
        launch(null);
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++)
            titles.add(tabs.getTabAt(i).getText().toString());
        // Seven tabs are shown when no multitap is on.
        assertEquals(Arrays.asList("Settings", "Touchscreen", "Port 1", "Port 2", "USB 1", "USB 2", "Hotkeys"), titles);

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resetToDefaultsRestoresPads() {
        // A non-default pad type and binding exist before launch, so the reset has something to
        // undo.
        prefs.edit().putString("Pad1/Type", "Guitar").putStringSet("Pad1/Green", Collections.singleton("pad0/Button96")).commit();
        launch(null);
        PreferenceFragmentCompat settings = page(0);
        // In global mode the copy row is absent and the per-game switch is disabled.
        assertNull(pref(settings, "Pad/CopyGlobalSettings"));
        assertFalse(pref(settings, "Pad/UseGameSettingsForController").isEnabled());

        pref(settings, "Pad/ResetToDefaults").performClick();
        clickButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Controller settings reset to defaults.", ShadowToast.getTextOfLatestToast());
        assertEquals("DualShock2", prefs.getString("Pad1/Type", null));
        assertFalse(prefs.contains("Pad1/Green"));
        // After the reset the controller holds a rebuilt activity, so it differs from the one
        // launched.
        assertTrue(controller.get() != activity); // the screen is rebuilt
    }

    @Test
    public void perGameSwitchAndCopyGlobalSettingsFillTheGameFile() throws Exception {
        prefs.edit().putStringSet("Pad1/Cross", Collections.singleton("pad0/Button96")).commit();
        File ini = new File(context.getCacheDir(), "game.ini");
        launch(new IniPreferenceStore(ini.getPath()));
        ((TwoStatePreference) pref(page(0), "Pad/UseGameSettingsForController")).performClick();
        String text = new String(Files.readAllBytes(ini.toPath()));
        // Turning per-game mode on writes the flag and a copy of the global bindings into the
        // game's file.
        assertTrue(text, text.contains("UseGameSettingsForController = true") && text.contains("pad0/Button96"));

        // Later, in per-game mode, the global bindings change and are copied again.
        prefs.edit().putStringSet("Pad1/Cross", Collections.singleton("pad0/Button97")).commit();
        launch(new IniPreferenceStore(ini.getPath()));
        PreferenceFragmentCompat settings = page(0);
        // In per-game mode the reset row is absent and the copy row is shown instead.
        assertNull(pref(settings, "Pad/ResetToDefaults"));
        pref(settings, "Pad/CopyGlobalSettings").performClick();
        text = new String(Files.readAllBytes(ini.toPath()));
        // The copy replaces Button96 with the new global Button97 rather than adding to it.
        assertTrue(text, text.contains("pad0/Button97") && !text.contains("pad0/Button96"));
    }

    @Test
    public void savesAnInputProfileAndLoadsItBack() {
        prefs.edit().putStringSet("Pad1/Cross", Collections.singleton("pad0/Button96")).commit();
        // The profile folder must exist before a profile can be saved into it.
        new File(NativeLibrary.getInputProfilePath("x")).getParentFile().mkdirs();
        launch(null);
        PreferenceFragmentCompat settings = page(0);
        pref(settings, "Pad/SaveInputProfile").performClick();
        Dialog list = latestDialog();
        // The last row of the save list leads to the name entry dialog.
        clickItem(list, ((AlertDialog) list).getListView().getCount() - 1);
        Dialog name = latestDialog();
        findEditText(name).setText("racing");
        clickButton(name, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Input profile racing saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(NativeLibrary.getInputProfilePath("racing")).exists());

        prefs.edit().putStringSet("Pad1/Cross", Collections.singleton("pad0/Button99")).commit();
        pref(settings, "Pad/LoadInputProfile").performClick();
        // Loading asks for confirmation first; the profile list appears only after the positive
        // button.
        clickButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Dialog profiles = latestDialog();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < ((AlertDialog) profiles).getListView().getCount(); i++)
            names.add(((AlertDialog) profiles).getListView().getItemAtPosition(i).toString());
        // The profile is found by name, so other profiles in the list do not matter.
        clickItem(profiles, names.indexOf("racing"));
        assertEquals("Input profile racing loaded.", ShadowToast.getTextOfLatestToast());
        // Loading restores Button96 over the Button99 set after saving.
        assertEquals(Collections.singleton("pad0/Button96"), prefs.getStringSet("Pad1/Cross", null));
    }

    @Test
    public void multitapOnPortOneRebuildsTheTabs() {
        launch(null);
        ((TwoStatePreference) pref(page(0), "Pad/MultitapPort1")).performClick();
        idle();
        assertTrue(prefs.getBoolean("Pad/MultitapPort1", false));
        assertTrue(controller.get() != activity);
        TabLayout tabs = controller.get().findViewById(R.id.tab_layout);
        // The multitap adds Ports 1B to 1D: 7 tabs plus 3 gives 10, with Port 1A at 2 through 1D
        // at 5, so Port 2 moves to 6.
        assertEquals(10, tabs.getTabCount());
        assertEquals("Port 1A", tabs.getTabAt(2).getText().toString());
        assertEquals("Port 2", tabs.getTabAt(6).getText().toString());
    }

    @Test
    public void padTypeChangesRowsAndAKeyPressBindsARow() {
        launch(null);
        ControllerSettingsFragment.PadSettingsFragment pad = page(2);
        // Port 1's page is position 2. Changing the type to Guitar swaps the rows, so Cross is
        // gone and Green Fret appears.
        choose(pref(pad, "Pad1/Type"), "Guitar");
        assertEquals("Guitar", prefs.getString("Pad1/Type", null));
        assertNull(pref(pad, "Pad1/Cross"));
        InputBindingPreference green = pref(pad, "Pad1/Green");
        assertEquals("Green Fret", green.displayName);

        green.performClick();
        pressOnPad(latestDialog(), KeyEvent.KEYCODE_BUTTON_A);
        // The number after Button is the Android key code of the pressed key, and the prefix is
        // the device's descriptor.
        assertEquals(Collections.singleton("pad0/Button96"), prefs.getStringSet("Pad1/Green", null));
        assertEquals("Pad[5]/Button96", green.valueText);
    }

    /** Robolectric's input service lists no motors: here every device has one, and its buzz is kept. */
    @Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
    public static class ShadowRumbleInput extends ShadowInputManagerGlobal {
        static CombinedVibration buzz;

        @Implementation
        protected int[] getVibratorIds(int deviceId) {
            return new int[]{0};
        }

        @Implementation
        protected void vibrate(int deviceId, CombinedVibration effect, IBinder token) {
            buzz = effect;
        }
    }

    @Test
    @Config(shadows = ShadowRumbleInput.class)
    public void vibrationRowTakesAControllersMotor() {
        launch(null);
        InputBindingPreference large = pref(page(2), "Pad1/LargeMotor");
        large.performClick();
        Dialog motors = latestDialog();
        assertEquals("Pad[5]/Vibrator0", ((AlertDialog) motors).getListView().getItemAtPosition(0).toString());
        clickItem(motors, 0);
        // A motor row stores a single string, not a set as button rows do.
        assertEquals("pad0/Vibrator0", prefs.getString("Pad1/LargeMotor", null));
        assertEquals("Pad[5]/Vibrator0", large.valueText);
        // Choosing a motor also makes it vibrate.
        assertTrue(ShadowRumbleInput.buzz != null);
    }

    @Test
    public void rowKeepsSeveralBindingsAndClearsThemAndThePad() {
        prefs.edit().putStringSet("Pad1/Cross", Collections.singleton("pad0/Button96")).commit();
        launch(null);
        ControllerSettingsFragment.PadSettingsFragment pad = page(2);
        InputBindingPreference cross = pref(pad, "Pad1/Cross");

        new InputBindingLongClickListener(cross).onLongClick(null);
        // Adding a binding keeps the existing one, so the row ends with both keys.
        clickItem(latestDialog(), 1); // "Add New Binding"
        pressOnPad(latestDialog(), KeyEvent.KEYCODE_BUTTON_B);
        assertEquals(new HashSet<>(Arrays.asList("pad0/Button96", "pad0/Button97")), prefs.getStringSet("Pad1/Cross", null));
        // With more than one binding, the row shows a count.
        assertEquals("2 bindings", cross.valueText);

        new InputBindingLongClickListener(cross).onLongClick(null);
        // The neutral button clears every binding of the row.
        clickButton(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(prefs.contains("Pad1/Cross"));

        prefs.edit().putStringSet("Pad1/Circle", Collections.singleton("pad0/Button97")).commit();
        // Clearing the pad empties every row on it, including one set after launch.
        pad.clearBindingsPreference.performClick();
        clickButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.contains("Pad1/Circle"));
        assertEquals("No Binding", ((InputBindingPreference) pref(pad, "Pad1/Circle")).valueText);
    }

    @Test
    public void automaticMappingBindsTheChosenController() {
        launch(null);
        ControllerSettingsFragment.PadSettingsFragment pad = page(2);
        pad.automaticMappingPreference.performClick();
        Dialog devices = latestDialog();
        // The device list shows the device's name.
        assertEquals("Pad", ((AlertDialog) devices).getListView().getItemAtPosition(0).toString());
        clickItem(devices, 0);
        assertEquals(Collections.singleton("pad0/Button96"), prefs.getStringSet("Pad1/Cross", null));
        // AXIS_Y is axis 1 in MotionEvent, and the left stick's up is bound to its negative side.
        assertEquals(Collections.singleton("pad0/-Axis1"), prefs.getStringSet("Pad1/LUp", null));
        assertEquals("Pad[5]/Button96", ((InputBindingPreference) pref(pad, "Pad1/Cross")).valueText);
    }

    @Test
    public void macroTakesButtonsFrequencyAndTrigger() {
        launch(null);
        ControllerSettingsFragment.PadSettingsFragment pad = page(2);
        InputBindingPreference macro = pref(pad, "Pad1/Macro1");
        macro.performClick();
        idle();
        EditMacroButtonFragment sheet = (EditMacroButtonFragment) pad.getChildFragmentManager().findFragmentByTag("EditMacroButtonFragment");

        sheet.binding.macroButtons.performClick();
        Dialog choose = latestDialog();
        // The button dialog allows several choices, and the picks are joined with " & ".
        clickItem(choose, 5); // Circle
        clickItem(choose, 6); // Cross
        clickButton(choose, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Circle & Cross", prefs.getString("Pad1/Macro1Binds", null));

        sheet.binding.increase.performClick();
        sheet.binding.increase.performClick();
        sheet.binding.decrease.performClick();
        // Starting from 0, two increases and one decrease leave a frequency of 1.
        assertEquals(1, prefs.getInt("Pad1/Macro1Frequency", 0));

        sheet.binding.macroTrigger.performClick();
        pressOnPad(latestDialog(), KeyEvent.KEYCODE_BUTTON_X);
        // X gives key code 99 and is shown with the device's name and id.
        assertEquals("Pad[5]/Button99", sheet.binding.macroTriggerValue.getText().toString());
        sheet.dismiss();
        idle();
        // The row's summary joins the trigger, the chosen buttons and the frequency.
        assertEquals("Pad[5]/Button99: Circle & Cross (every 1 frames)", macro.valueText);
    }

    @Test
    public void usbPageTakesDeviceBindingsAndSettings() {
        launch(null);
        ControllerSettingsFragment.UsbDeviceFragment usb = page(4);
        // Choosing guncon2 makes the page show that device's rows, keyed with a guncon2_ prefix.
        choose(pref(usb, "USB1/Type"), "guncon2");
        assertEquals("guncon2", prefs.getString("USB1/Type", null));
        InputBindingPreference trigger = pref(usb, "USB1/guncon2_Trigger");
        trigger.performClick();
        pressOnPad(latestDialog(), KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(Collections.singleton("pad0/Button96"), prefs.getStringSet("USB1/guncon2_Trigger", null));

        ((TwoStatePreference) pref(usb, "USB1/guncon2_custom_config")).performClick();
        assertTrue(prefs.getBoolean("USB1/guncon2_custom_config", false));

        usb.clearBindingsPreference.performClick();
        clickButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.contains("USB1/guncon2_Trigger"));
        // Clearing the USB port removes its bindings and reports the port number.
        assertEquals("Bindings of USB port 1 cleared.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hotkeyIsBoundByAKeyPress() {
        launch(null);
        PreferenceFragmentCompat hotkeys = page(6);
        InputBindingPreference quickSave = pref(hotkeys, "Hotkeys/QuickSave");
        assertEquals("Save Quick State", quickSave.displayName);
        quickSave.performClick();
        // Start is stored as key code 108.
        pressOnPad(latestDialog(), KeyEvent.KEYCODE_BUTTON_START);
        assertEquals(Collections.singleton("pad0/Button108"), prefs.getStringSet("Hotkeys/QuickSave", null));
    }

    @Test
    public void touchscreenPlainSettingsPersist() {
        launch(null);
        PreferenceFragmentCompat touch = page(1);
        ((TwoStatePreference) pref(touch, "TouchscreenController/HapticFeedback")).performClick();
        choose(pref(touch, "TouchscreenController/View"), "digital");
        choose(pref(touch, "TouchscreenController/PortIndex"), "1");
        ((androidx.preference.SeekBarPreference) pref(touch, "TouchscreenController/Opacity")).setValue(40);
        assertTrue(prefs.getBoolean("TouchscreenController/HapticFeedback", false));
        assertEquals("digital", prefs.getString("TouchscreenController/View", null));
        assertEquals("1", prefs.getString("TouchscreenController/PortIndex", null));
        assertEquals(40, prefs.getInt("TouchscreenController/Opacity", 0));
        // Layout editing needs the running game's overlay.
        assertFalse(pref(touch, "TouchscreenController/EditPositions").isEnabled());
    }

    @Test
    public void multitapTabsOpenTheirOwnPads() {
        prefs.edit().putBoolean("Pad/MultitapPort1", true).putBoolean("Pad/MultitapPort2", true).commit();
        launch(null);
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Both multitaps give 13 tabs: Settings, Touchscreen, Ports 1A to 1D at 2 to 5, Ports 2A
        // to 2D at 6 to 9, USB 1 at 10, USB 2 and Hotkeys.
        assertEquals(13, tabs.getTabCount());
        assertEquals("Port 1B", tabs.getTabAt(3).getText().toString());
        assertEquals("Port 2A", tabs.getTabAt(6).getText().toString());
        assertEquals("USB 1", tabs.getTabAt(10).getText().toString());
        // Port 1's slots are pads 1, 3, 4, 5; port 2's are 2, 6, 7, 8.
        assertTrue(pref(page(3), "Pad3/Type") instanceof ListPreference);
        assertTrue(pref(page(6), "Pad2/Type") instanceof ListPreference);
        assertTrue(pref(page(9), "Pad8/Type") instanceof ListPreference);
    }

    @Test
    public void perGameModeBindsIntoTheGameFile() throws Exception {
        File ini = new File(context.getCacheDir(), "pergame.ini");
        // The game file starts with per-game mode already switched on.
        Files.write(ini.toPath(), "[Pad]\nUseGameSettingsForController = true\nGameSettingsInitialized = true\n".getBytes());
        launch(new IniPreferenceStore(ini.getPath()));

        InputBindingPreference quickLoad = pref(page(6), "Hotkeys/QuickLoad");
        quickLoad.performClick();
        pressOnPad(latestDialog(), KeyEvent.KEYCODE_BUTTON_Y);

        ControllerSettingsFragment.PadSettingsFragment pad = page(2);
        pref(pad, "Pad1/Macro2").performClick();
        idle();
        EditMacroButtonFragment sheet = (EditMacroButtonFragment) pad.getChildFragmentManager().findFragmentByTag("EditMacroButtonFragment");
        // No frequency is set in the game file, so the sheet shows the global setting; one
        // increase then gives No Repeat.
        assertEquals("Use Global Setting", sheet.binding.macroFrequencyValue.getText().toString());
        sheet.binding.increase.performClick();
        assertEquals("No Repeat", sheet.binding.macroFrequencyValue.getText().toString());
        sheet.binding.macroTrigger.performClick();
        pressOnPad(latestDialog(), KeyEvent.KEYCODE_BUTTON_B);
        assertEquals("Pad[5]/Button97", sheet.binding.macroTriggerValue.getText().toString());

        // A fresh store re-reads the file, which shows the values were saved to disk.
        IniPreferenceStore game = new IniPreferenceStore(ini.getPath());
        assertEquals(Collections.singleton("pad0/Button100"), game.getStringSet("Hotkeys/QuickLoad", null));
        assertEquals(Collections.singleton("pad0/Button97"), game.getStringSet("Pad1/Macro2", null));
        // No Repeat is stored as 0.
        assertEquals(0, game.getInt("Pad1/Macro2Frequency", -1));
        // Per-game changes leave the global preferences untouched.
        assertFalse(prefs.contains("Hotkeys/QuickLoad") || prefs.contains("Pad1/Macro2"));
    }

    static EditText findEditText(Dialog dialog) {
        // The text field is taken as the first child of the dialog's custom view panel.
        return (EditText) ((android.view.ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    }
}
