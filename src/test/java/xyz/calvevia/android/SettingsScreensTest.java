/*
 * Tests the tabbed settings screen and provides the helpers that the other settings tests import
 * statically: prefs, settle, openSettings, tab and row. Under Robolectric the main looper is
 * paused, so a tap or a tab change only takes effect once settle advances the clock and runs what
 * was posted; that is why each step is followed by a settle. The tests cover the theme choice
 * applied on return to the main screen, the rebuild on recreate, holding a number row, the
 * advanced tab's copy action, BIOS selection and import, and a per-game override stored in the
 * game's ini file.
 */
package xyz.calvevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.zip.CRC32;

import app.ui.listeners.IniPreferenceStore;
import xyz.calvevia.cturnip.R;

/** The settings screen opened from the drawer: its tabs, value rows, number rows and the advanced tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * Set by each test that opens the settings screen itself.
     */
    public SettingsActivity settings;

    @Before
    public void setUp() {
        // Marks the first start as done, so the main screen opens without the setup wizard that
        // SettingsWizardTest walks through.
        prefs().edit().putBoolean("UI/HasRunWizard", true).putInt("Main/UpdateNotesVersion", 4).commit();
        NativeLibrary.initializeOnce(RuntimeEnvironment.getApplication(), false);
    }

    /**
     * The store that the settings rows write to in these tests; the assertions read their values
     * back from here.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Advances the paused main looper's clock by ms and runs everything due by then, including
     * delayed repeats and posted view updates.
     */
    static void settle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static SettingsActivity openSettings() {
        // Creates, starts and resumes the activity; the following settle lets its first tab and
        // page be built.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle(100);
        return activity;
    }

    /** Selects a tab as the user taps it and returns the page it shows. */
    static <T extends Fragment> T tab(SettingsActivity activity, int position) {
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        tabs.getTabAt(position).select();
        // 500 ms lets the pager switch pages and create the page fragment.
        settle(500);
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        // The page is found by the tag "f" plus its position, which the pager gives each page
        // fragment. The cast to T is unchecked, so a wrong type only fails at the caller.
        return (T) settings.getChildFragmentManager().findFragmentByTag("f" + position);
    }

    /** The row view showing a preference in its page's list. */
    static View row(PreferenceFragmentCompat page, Preference preference) {
        RecyclerView list = page.getListView();
        // The preference list's adapter maps a preference to its adapter position. Scrolling there
        // first makes sure a view holder is bound, because rows off screen have none and the last
        // line would then fail with a null.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(preference);
        list.scrollToPosition(position);
        settle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Sends a single touch event at (1, 1) with the given action. Down and up are sent as separate
     * calls, so time can pass between a press and its release.
     */
    static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    @Test
    public void drawerOpensTabbedSettingsAndChangedThemeAppliesOnReturn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        settle(100);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        settle(100);

        TabLayout tabs = settings.findViewById(R.id.tab_layout);
        // Nine tabs, with Memory Cards at 4 and Advanced last at 8; the other tests rely on these
        // positions.
        assertEquals(9, tabs.getTabCount());
        assertEquals("Memory Cards", tabs.getTabAt(4).getText().toString());
        assertEquals("Advanced", tabs.getTabAt(8).getText().toString());

        PreferenceFragmentCompat general = tab(settings, 0);
        row(general, general.findPreference("UI/Theme")).performClick();
        settle(100);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 2 of the theme list is stored as dark and shown as Dark.
        choice.getListView().performItemClick(null, 2, 2);
        settle(100);
        assertEquals("dark", prefs().getString("UI/Theme", null));
        assertEquals("Dark", general.findPreference("UI/Theme").getSummary().toString());

        settings.finish();
        // Even with RESULT_CANCELED, the return makes the main screen apply the changed theme,
        // here night mode.
        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void turningTheScreenOnTheControllersTabBuildsTheSettingsAgain() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Tab 5 is selected before recreating, so the rebuild does not start from the first page.
        tab(controller.get(), 5);
        // recreate destroys the activity and builds a new one from its saved state; the new
        // instance must again show all nine tabs.
        controller.recreate();
        settle(500);
        assertEquals(9, ((TabLayout) controller.get().findViewById(R.id.tab_layout)).getTabCount());
    }

    @Test
    public void numberRowStepsClampsRepeatsWhileHeldAndPersistsOnRelease() {
        // Resets the stored settings to their defaults, so the volume starts at 100%.
        NativeLibrary.setDefaultSettings(false);
        settings = openSettings();
        PreferenceFragmentCompat audio = tab(settings, 3);
        IntSpinBoxPreference volume = audio.findPreference("SPU2/Output/OutputVolume");
        View row = row(audio, volume);
        View increase = row.findViewById(R.id.increase);
        TextView value = row.findViewById(R.id.value);
        assertEquals("100%", value.getText().toString());

        touch(increase, MotionEvent.ACTION_DOWN);
        touch(increase, MotionEvent.ACTION_UP);
        // A single tap steps the value by 5 and writes it at once.
        assertEquals("105%", value.getText().toString());
        assertEquals(105, prefs().getInt("SPU2/Output/OutputVolume", 0));

        // Held: one step on press, then one every 100 ms after the first second.
        touch(increase, MotionEvent.ACTION_DOWN);
        // The press adds 5 at once, giving 110. The repeats at 1000, 1100 and 1200 ms add three
        // more steps, so after 1250 ms the row shows 125%.
        settle(1250);
        assertEquals("125%", value.getText().toString());
        // While the button is held only the display changes; the store still holds 105 from the
        // earlier tap.
        assertEquals(110 - 5, prefs().getInt("SPU2/Output/OutputVolume", 0));
        // Ten more seconds would go far past 200%, so the value is clamped at that maximum.
        settle(10000);
        touch(increase, MotionEvent.ACTION_UP);
        assertEquals("200%", value.getText().toString());
        // The release writes the held value once.
        assertEquals(200, prefs().getInt("SPU2/Output/OutputVolume", 0));
    }

    @Test
    public void advancedTabShowsCopyableDeviceAndDriverInfoAndNoDumpWithoutGame() {
        settings = openSettings();
        PreferenceFragmentCompat advanced = tab(settings, 8);
        Preference device = advanced.findPreference("__DEVICE_INFO__");
        // The device row's summary is the manufacturer and the device name joined by a space.
        assertEquals(Build.MANUFACTURER + " " + Build.DEVICE, device.getSummary().toString());
        // No driver details are reported in this run, so the row reads Unavailable.
        assertEquals("Unavailable", advanced.findPreference("__DRIVER_INFO__").getSummary().toString());

        // A long press opens a menu whose first item copies the row's summary to the clipboard.
        row(advanced, device).performLongClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) settings.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(device.getSummary().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Without a running game, the dump row gets no click handler.
        assertNull(advanced.findPreference("__SAVE_GS_DUMP__").getOnPreferenceClickListener());
    }

    @Test
    public void biosTabListsImagesWithFlagsStoresChoiceAndImports() throws Exception {
        File bios = new File(NativeLibrary.getDataDirectory(), "bios");
        // The images built with region letters 'A' and 'E' must show the US and EU flags.
        Files.write(new File(bios, "usa.bin").toPath(), ShadowNativeLibrary.makeBiosImage('A'));
        Files.write(new File(bios, "eur.bin").toPath(), ShadowNativeLibrary.makeBiosImage('E'));
        // 4 << 20 is 4,194,304 zero bytes: a file with a .bin name but no BIOS content, which the
        // list must leave out.
        Files.write(new File(bios, "notes.bin").toPath(), new byte[4 << 20]);
        settings = openSettings();
        SettingsFragment.BiosSettingsFragment page = tab(settings, 6);
        // The import row, then the two images; the other file is no BIOS.
        assertEquals(3, page.getPreferenceScreen().getPreferenceCount());
        RadioButtonPreference usa = bios(page, "usa.bin");
        assertEquals(R.drawable.flag_us, shadowOf(usa.getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.flag_eu, shadowOf(bios(page, "eur.bin").getIcon()).getCreatedFromResId());

        // The rows act as one radio group: after choosing usa and then eur, only eur is stored and
        // checked.
        row(page, usa).performClick();
        row(page, bios(page, "eur.bin")).performClick();
        assertEquals("eur.bin", prefs().getString("Filenames/BIOS", null));
        assertFalse(usa.isChecked());
        assertTrue(bios(page, "eur.bin").isChecked());

        // Row 0 is the import row, which opens a file picker for a result.
        row(page, page.getPreferenceScreen().getPreference(0)).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        File image = new File(settings.getCacheDir(), "jp.bin");
        Files.write(image.toPath(), ShadowNativeLibrary.makeBiosImage('J'));
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        settle(100);
        // The imported image adds one row. It is stored under its CRC-32 as eight upper-case hex
        // digits plus .bin, and the earlier choice stays selected.
        assertEquals(4, page.getPreferenceScreen().getPreferenceCount());
        assertEquals(R.drawable.flag_jp, shadowOf(bios(page, FileHelper.format("%08X.bin", crc(image))).getIcon()).getCreatedFromResId());
        assertTrue(bios(page, "eur.bin").isChecked());
    }

    /**
     * CRC-32 of the whole file, used to predict the name that an imported image is given.
     */
    static long crc(File file) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(file.toPath()));
        return crc.getValue();
    }

    /**
     * Finds the BIOS row whose summary is the file name; if none matches, the test fails and names
     * that file.
     */
    static RadioButtonPreference bios(SettingsFragment.BiosSettingsFragment page, String file) {
        for (RadioButtonPreference p : page.biosPreferences)
            if (p.getSummary().toString().equals(file))
                return p;
        throw new AssertionError(file);
    }

    @Test
    public void perGameNumberRowFollowsDefaultUntilTicked() throws Exception {
        // A tiny file in a folder registered as a game path; refreshing the list turns it into a
        // game entry that the properties screen can open by path.
        File game = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Racer.iso");
        Files.write(game.toPath(), new byte[]{1, 2, 3});
        prefs().edit().putStringSet("GameList/Paths", Collections.singleton(game.getParent())).commit();
        NativeLibrary.refreshGameList(false, false, null);
        GamePropertiesActivity properties = Robolectric.buildActivity(GamePropertiesActivity.class,
                new Intent().putExtra("path", game.getPath())).setup().get();
        GamePropertiesFragment tabs = (GamePropertiesFragment) properties.getSupportFragmentManager().findFragmentById(R.id.settings);
        // Jumps straight to page 4 without animation; its fragment is then tagged f4.
        tabs.viewPager.setCurrentItem(4, false);
        settle(100);
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) tabs.getChildFragmentManager().findFragmentByTag("f4");
        // Per-game values go to the ini file named from the game's CRC, not to shared preferences.
        String ini = NativeLibrary.getGameSettingsPath(properties.gameEntry.getCRC());
        View row = row(page, page.findPreference("SPU2/Output/OutputVolume"));
        CheckBox box = row.findViewById(R.id.checkbox);
        TextView value = row.findViewById(R.id.value);
        // While unticked, the row follows the global value: it shows Default and its buttons are
        // disabled.
        assertEquals("Default", value.getText().toString());
        assertFalse(row.findViewById(R.id.increase).isEnabled());
        // The greyed + shows another image than the one it has once enabled.
        Object greyed = ((ImageButton) row.findViewById(R.id.increase)).getDrawable().getCurrent();

        box.performClick();
        // Ticking copies the current value, 100%, into the row as a per-game override and enables
        // the buttons.
        assertEquals("100%", value.getText().toString());
        assertNotSame(greyed, ((ImageButton) row.findViewById(R.id.increase)).getDrawable().getCurrent());
        touch(row.findViewById(R.id.decrease), MotionEvent.ACTION_DOWN);
        touch(row.findViewById(R.id.decrease), MotionEvent.ACTION_UP);
        // One decrease writes 95 to the game's ini file.
        assertEquals(95, new IniPreferenceStore(ini).getInt("SPU2/Output/OutputVolume", 0));

        box.performClick();
        assertEquals("Default", value.getText().toString());
        // Unticking removes the key from the ini file, so the game follows the global value again.
        assertFalse(new IniPreferenceStore(ini).hasKey("SPU2/Output/OutputVolume"));
    }
}
