/*
 * Robolectric tests for IniPreferenceStore and SettingsStore, each writing into a temporary folder
 * and reading back through a fresh store, so values must come from the file. They cover round
 * trips of five value types, removal by null, batched writes, and copying global SharedPreferences
 * values into a profile file.
 */
package app.ui.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class CoreIniPreferenceStoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void gameIniWrittenThroughDataStoreReadsBack() throws Exception {
        final String path = new File(tmp.getRoot(), "0000ABCD.ini").getPath();
        final IniPreferenceStore store = new IniPreferenceStore(path);
        store.putBoolean("EmuCore/EnableCheats", true);
        store.putInt("EmuCore/Speedhacks/EECycleRate", -1);
        store.putFloat("Pad1/Deadzone", 0.25f);
        store.putString("EmuCore/DiscPath", "C:\\games\\disc 2.iso");
        store.putStringSet("Pad1/Cross", new HashSet<>(Arrays.asList("dev/Button96", "dev/Button99")));

        final String text = new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
        // The assertion shows EmuCore/Speedhacks/EECycleRate stored under its own section
        // [EmuCore/Speedhacks], beside [EmuCore].
        assertTrue(text, text.contains("[EmuCore]") && text.contains("[EmuCore/Speedhacks]"));

        final IniPreferenceStore reread = new IniPreferenceStore(path);
        assertFalse(reread.loadFailed);
        assertTrue(reread.getBoolean("EmuCore/EnableCheats", false));
        assertEquals(-1, reread.getInt("EmuCore/Speedhacks/EECycleRate", 0));
        assertEquals(0.25f, reread.getFloat("Pad1/Deadzone", 0.0f), 0.0f);
        // A value with backslashes and a space must survive the file format unchanged.
        assertEquals("C:\\games\\disc 2.iso", reread.getString("EmuCore/DiscPath", null));
        assertEquals(new HashSet<>(Arrays.asList("dev/Button96", "dev/Button99")), reread.getStringSet("Pad1/Cross", null));

        // null removes the entry.
        reread.putString("EmuCore/DiscPath", null);
        // A third store reads the file again, so the removal has to reach disk, not just memory.
        assertNull(new IniPreferenceStore(path).getString("EmuCore/DiscPath", null));
    }

    @Test
    public void batchDefersTheFileUntilItEnds() {
        final File file = new File(tmp.getRoot(), "batch.ini");
        final IniPreferenceStore store = new IniPreferenceStore(file.getPath());
        store.beginBatch();
        store.putString("Pad1/Type", "Guitar");
        // Nothing is written while the batch is open; endBatch writes the file.
        assertFalse(file.exists());
        store.endBatch();
        assertEquals("Guitar", new IniPreferenceStore(file.getPath()).getString("Pad1/Type", null));
    }

    @Test
    public void settingsStoreCopiesGlobalValuesOfAnyStoredTypeIntoProfile() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putInt("Pad1/AxisScale", 2).putString("Pad1/Deadzone", "7").putString("Pad1/Type", "Jogcon")
                .putString("Pad1/Circle", "dev/Button97").commit();
        final String path = new File(tmp.getRoot(), "profile.ini").getPath();
        final SettingsStore settingsStore = new SettingsStore(RuntimeEnvironment.getApplication(), null, new IniPreferenceStore(path));
        // Each sync is given a default of another type than the stored global value: int 2 comes
        // back as float 2.0, string "7" as int 7, and Jogcon wins over the default DualShock2.
        settingsStore.syncFloat("Pad1/AxisScale", 1.33f);
        settingsStore.syncInt("Pad1/Deadzone", 0);
        settingsStore.syncString("Pad1/Type", "DualShock2");
        // The global value here is a plain string, yet the profile holds it as a one-element set.
        settingsStore.syncStringSet("Pad1/Circle");
        // This key has no global value, and the assertion below still finds it in the profile.
        settingsStore.syncBoolean("Pad/MultitapPort1", false);
        // The profile file is read only after endBatch, which the test calls on the store's
        // backing store.
        settingsStore.backingStore.endBatch();

        final IniPreferenceStore profile = new IniPreferenceStore(path);
        assertEquals(2.0f, profile.getFloat("Pad1/AxisScale", 0.0f), 0.0f);
        assertEquals(7, profile.getInt("Pad1/Deadzone", 0));
        assertEquals("Jogcon", profile.getString("Pad1/Type", null));
        assertEquals(new HashSet<>(Arrays.asList("dev/Button97")), profile.getStringSet("Pad1/Circle", null));
        assertTrue(profile.hasKey("Pad/MultitapPort1"));
    }
}
