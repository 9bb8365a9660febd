package xyz.calvevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import xyz.calvevia.cturnip.R;

@RunWith(RobolectricTestRunner.class)
public class GamePropsActivityTest {
    Context context;
    File disc, elf;
    GamePropertiesActivity activity;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        File games = new File(context.getFilesDir(), "games");
        games.mkdirs();
        disc = new File(games, "Racer.iso");
        Files.write(disc.toPath(), "BOOT2 = cdrom0:\\SLUS_203.12;1".getBytes(StandardCharsets.ISO_8859_1));
        elf = new File(games, "Demo.elf");
        Files.write(elf.toPath(), new byte[]{0x7f, 'E', 'L', 'F'});
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putStringSet("GameList/Paths", Collections.singleton(games.getPath())).commit();
        NativeLibrary.initializeOnce(context, true);
    }

    GamePropertiesActivity launch(File game) {
        Intent intent = new Intent(context, GamePropertiesActivity.class).putExtra("path", game.getPath());
        activity = Robolectric.buildActivity(GamePropertiesActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    PreferenceFragmentCompat page(int position) {
        return page((GamePropertiesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings), position);
    }

    static PreferenceFragmentCompat page(GamePropertiesFragment properties, int position) {
        properties.viewPager.setCurrentItem(position, false);
        idle();
        return (PreferenceFragmentCompat) properties.getChildFragmentManager().findFragmentByTag("f" + position);
    }

    static Preference pref(PreferenceFragmentCompat page, String key) {
        return page.getPreferenceScreen().findPreference(key);
    }

    /** Taps the row, then the dialog's item at position; returns the items the dialog offered. */
    static List<String> choose(PreferenceFragmentCompat page, String key, int position) {
        pref(page, key).performClick();
        idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            items.add(list.getAdapter().getItem(i).toString());
        list.performItemClick(null, position, position);
        idle();
        return items;
    }

    String ini() throws Exception {
        File file = new File(NativeLibrary.getGameSettingsPath(activity.gameEntry.getCRC()));
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** The key's row on the page, as the screen shows it. */
    static View row(PreferenceFragmentCompat page, String key) {
        return SettingsScreensTest.row(page, pref(page, key));
    }

    static String summary(PreferenceFragmentCompat page, String key) {
        return String.valueOf(pref(page, key).getSummary());
    }

    @Test
    public void opensTabsAndSummaryRowsCopyOnLongPress() {
        launch(disc);
        assertEquals("Racer", activity.getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++)
            titles.add(tabs.getTabAt(i).getText().toString());
        assertEquals(Arrays.asList("Summary", "General", "System", "Graphics", "Audio", "Memory Cards", "Achievements",
                "Game Fixes", "Advanced"), titles);

        PreferenceFragmentCompat summary = page(0);
        assertEquals("SLUS-20312", summary(summary, "__GAME_PROPERTIES_SERIAL__"));
        assertEquals("NTSC-U", summary(summary, "__GAME_PROPERTIES_REGION__"));
        assertEquals(String.format("%08X", activity.gameEntry.getCRC()), summary(summary, "__GAME_PROPERTIES_CRC__"));
        assertEquals("None", summary(summary, "__GAME_PROPERTIES_TIME_PLAYED__"));
        assertEquals("Never", summary(summary, "__GAME_PROPERTIES_LAST_PLAYED__"));
        assertNull(pref(summary, "__GAME_PROPERTIES_DISC_PATH__"));

        // Long press on the path row, then "Copy" in its menu.
        row(summary, "__GAME_PROPERTIES_PATH__").performLongClick();
        idle();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(null, 0, 0);
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        assertEquals(disc.getPath(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void brokenGameIniShowsAToast() throws Exception {
        File file = new File(NativeLibrary.getGameSettingsPath(NativeLibrary.getGameListEntry(disc.getPath()).getCRC()));
        Files.write(file.toPath(), "[EmuCore\nbroken line\n".getBytes(StandardCharsets.UTF_8));
        launch(disc);
        assertEquals("Failed to parse the game settings file.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listRowWritesTheGameIniAndUseGlobalRemovesIt() throws Exception {
        launch(disc);
        List<String> items = choose(page(3), "EmuCore/GS/Renderer", 3);
        assertEquals(Arrays.asList("Use Global Setting", "Automatic", "Hardware", "Software"), items);
        assertTrue(ini(), ini().contains("Renderer = 2"));

        launch(disc);
        PreferenceFragmentCompat graphics = page(3);
        assertEquals("Software", summary(graphics, "EmuCore/GS/Renderer"));
        choose(graphics, "EmuCore/GS/Renderer", 0);
        assertFalse(ini(), ini().contains("Renderer"));
        assertEquals("Not set", summary(graphics, "EmuCore/GS/Renderer"));
    }

    @Test
    public void triStateRowWritesOnOffOrFollowsTheDefault() throws Exception {
        String key = "EmuCore/Gamefixes/FpuRoundingFix";
        launch(disc);
        View row = row(page(7), key);
        row.findViewById(R.id.tristate_on).performClick();
        assertTrue(ini(), ini().contains("FpuRoundingFix = true"));
        row.findViewById(R.id.tristate_off).performClick();
        assertTrue(ini(), ini().contains("FpuRoundingFix = false"));

        launch(disc);
        row = row(page(7), key);
        assertTrue(((RadioButton) row.findViewById(R.id.tristate_off)).isChecked());
        assertFalse(((RadioButton) row.findViewById(R.id.tristate_default)).isChecked());
        row.findViewById(R.id.tristate_default).performClick();
        assertFalse(ini(), ini().contains("FpuRoundingFix"));

        launch(disc);
        assertTrue(((RadioButton) row(page(7), key).findViewById(R.id.tristate_default)).isChecked());
    }

    @Test
    public void executableDiscImageIsChosenAndCleared() throws Exception {
        launch(elf);
        PreferenceFragmentCompat summary = page(0);
        assertEquals("Not set", summary(summary, "__GAME_PROPERTIES_DISC_PATH__"));

        pref(summary, "__GAME_PROPERTIES_DISC_PATH__").performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri chosen = Uri.parse("content://documents/disc.iso");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(chosen));
        idle();
        assertEquals(chosen.toString(), summary(summary, "__GAME_PROPERTIES_DISC_PATH__"));
        assertTrue(ini(), ini().contains("DiscPath = " + chosen));

        pref(summary, "__GAME_PROPERTIES_CLEAR_DISC_PATH__").performClick();
        assertEquals("Not set", summary(summary, "__GAME_PROPERTIES_DISC_PATH__"));
        assertFalse(ini(), ini().contains("DiscPath"));

        // Clear Game Settings on the General tab drops the disc image too.
        pref(summary, "__GAME_PROPERTIES_DISC_PATH__").performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(chosen));
        pref(page(1), "__CLEAR_GAME_SETTINGS__").performClick();
        assertEquals("Not set", summary(page(0), "__GAME_PROPERTIES_DISC_PATH__"));
    }

    @Test
    public void memoryCardSlotsTakeEnableAndEmptySlot() throws Exception {
        launch(disc);
        PreferenceFragmentCompat cards = page(5);
        choose(cards, "MemoryCards/Slot1_Enable", 2);
        assertEquals("Enabled", summary(cards, "MemoryCards/Slot1_Enable"));
        List<String> items = choose(cards, "MemoryCards/Slot2_Filename", 1);
        assertEquals(Arrays.asList("Use Global Setting", "Empty slot"), items.subList(0, 2));
        assertTrue(ini(), ini().contains("Slot1_Enable = true") && ini().contains("Slot2_Filename ="));

        launch(disc);
        assertEquals("Empty slot", summary(page(5), "MemoryCards/Slot2_Filename"));
        assertEquals("Use Global Setting", summary(page(5), "MemoryCards/Slot1_Filename"));
    }

    @Test
    public void inputProfileIsChosenOrLeftToTheGlobalSetting() throws Exception {
        new File(NativeLibrary.getInputProfilePath("Racing")).createNewFile();
        launch(disc);
        PreferenceFragmentCompat general = page(1);
        assertEquals("Use Global Setting", summary(general, "Pad/InputProfileName"));
        assertEquals(Arrays.asList("Use Global Setting", "Racing"), choose(general, "Pad/InputProfileName", 1));
        assertEquals("Racing", summary(general, "Pad/InputProfileName"));
        assertTrue(ini(), ini().contains("InputProfileName = Racing"));

        choose(general, "Pad/InputProfileName", 0);
        assertEquals("Use Global Setting", summary(general, "Pad/InputProfileName"));
        assertFalse(ini(), ini().contains("InputProfileName"));
    }

    @Test
    public void copyGlobalSettingsFillsTheTabs() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("EmuCore/GS/Renderer", "1")
                .putBoolean("EmuCore/EnableFastBoot", false).putFloat("EmuCore/GS/upscale_multiplier", 3.0f).commit();
        launch(disc);
        PreferenceFragmentCompat graphics = page(3);
        pref(page(1), "__COPY_GAME_SETTINGS__").performClick();
        assertEquals("Settings copied.", ShadowToast.getTextOfLatestToast());
        assertTrue(ini(), ini().contains("Renderer = 1") && ini().contains("EnableFastBoot = false"));
        graphics = page(3);
        assertEquals("Hardware", summary(graphics, "EmuCore/GS/Renderer"));
        assertEquals("3x", summary(graphics, "EmuCore/GS/upscale_multiplier"));
    }

    @Test
    public void clearGameSettingsShowsUseGlobal() throws Exception {
        new File(NativeLibrary.getInputProfilePath("Racing")).createNewFile();
        launch(disc);
        PreferenceFragmentCompat general = page(1);
        choose(general, "Pad/InputProfileName", 1);
        pref(general, "__CLEAR_GAME_SETTINGS__").performClick();
        assertEquals("Game settings cleared.", ShadowToast.getTextOfLatestToast());
        assertEquals("", ini());
        assertEquals("Use Global Setting", summary(page(1), "Pad/InputProfileName"));
    }

    @Test
    public void resetToSafeOrUnsafeDefaults() throws Exception {
        launch(disc);
        pref(page(1), "__RESET_GAME_SETTINGS__").performClick();
        assertEquals("Safe default settings loaded.", ShadowToast.getTextOfLatestToast());
        assertEquals("0", summary(page(2), "EmuCore/Speedhacks/EECycleRate"));

        pref(page(1), "__RESET_GAME_SETTINGS_UNSAFE__").performClick();
        assertEquals("Unsafe default settings loaded.", ShadowToast.getTextOfLatestToast());
        assertEquals("3", summary(page(2), "EmuCore/Speedhacks/EECycleRate"));
        assertTrue(ini(), ini().contains("EECycleRate = 3"));
    }

    @Test
    public void copyHotkeyBindingsWritesSingleBindings() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putStringSet("Hotkeys/QuickSave", Collections.singleton("Keyboard/F1")).commit();
        launch(disc);
        pref(page(1), "__COPY_HOTKEY_BINDINGS__").performClick();
        assertEquals("Hotkey bindings copied.", ShadowToast.getTextOfLatestToast());
        assertTrue(ini(), ini().contains("[Hotkeys]") && ini().contains("QuickSave = Keyboard/F1"));
    }

    @Test
    public void inGamePropertiesApplyWhenTheMenuCloses() throws Exception {
        EmulationActivity emulation = EmulationTestGame.start(EmulationTestGame.install(), null).get();
        emulation.onBackPressed();
        idle();
        emulation.menuDialog.binding.gameInfoButton.performClick();
        idle();
        GamePropertiesFragment properties = (GamePropertiesFragment) emulation.menuDialog.getChildFragmentManager().findFragmentById(R.id.content);
        choose(page(properties, 3), "EmuCore/GS/Renderer", 3);
        assertEquals(-1, NativeLibrary.getIntSettingValue("EmuCore/GS", "Renderer", -1));
        // Turning on per-game controller settings in the same menu keeps the renderer just chosen.
        emulation.menuDialog.binding.controllerSettingsButton.performClick();
        idle();
        ControllerSettingsFragment controller = (ControllerSettingsFragment) emulation.menuDialog.getChildFragmentManager().findFragmentById(R.id.content);
        pref((PreferenceFragmentCompat) controller.getChildFragmentManager().findFragmentByTag("f0"), "Pad/UseGameSettingsForController").performClick();
        idle();

        emulation.menuDialog.binding.closeButton.performClick();
        idle();
        assertEquals(2, NativeLibrary.getIntSettingValue("EmuCore/GS", "Renderer", -1));
    }
}
