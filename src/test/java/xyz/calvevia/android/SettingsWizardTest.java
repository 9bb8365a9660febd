/*
 * Walks through a first start on a fresh store. The main screen writes the default settings and
 * then starts the setup wizard for a result, and the test moves through the wizard's pager with
 * its Back and Next buttons. Along the way it adds a game folder through the document tree picker
 * and chooses the unsafe settings preset. Once the wizard finishes and its result is delivered,
 * the main screen's game list must show the one game in that folder.
 */
package xyz.calvevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.calvevia.android.SettingsScreensTest.prefs;
import static xyz.calvevia.android.SettingsScreensTest.row;
import static xyz.calvevia.android.SettingsScreensTest.settle;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

import app.ui.listeners.DirectoryPickerFragment;
import xyz.calvevia.cturnip.R;

/** The first start: defaults, then the wizard's pages, the game folder and the settings preset. */
@RunWith(RobolectricTestRunner.class)
public class SettingsWizardTest {
    /**
     * A fresh folder for each test, deleted afterwards, that holds the game directory.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    public SetupWizardActivity wizard;

    Fragment page() {
        // Pages are found by the pager's tag "f" plus the current position, as in
        // SettingsScreensTest.tab.
        return wizard.getSupportFragmentManager().findFragmentByTag("f" + wizard.viewPager.getCurrentItem());
    }

    /**
     * Taps a wizard button and gives the pager 500 ms to move and build the next page.
     */
    void press(int button) {
        wizard.findViewById(button).performClick();
        settle(500);
    }

    @Test
    public void firstStartLeadsThroughTheWizardToTheChosenFoldersGames() throws Exception {
        // AsyncTask work runs at once on the calling thread, so scanning the chosen folder has
        // finished before the list is checked.
        AsyncTask.setDefaultExecutor(Runnable::run);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File games = tmp.newFolder("games");
        Files.write(new File(games, "Alpha.iso").toPath(), new byte[]{1, 2, 3});
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(100);
        // The defaults are written before the wizard opens.
        assertEquals(100, prefs().getInt("SPU2/Output/OutputVolume", 0));
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The wizard is started for a result with request code 8; the same intent is later used to
        // deliver its result.
        assertEquals(8, request.requestCode);
        wizard = Robolectric.buildActivity(SetupWizardActivity.class, request.intent).setup().get();
        settle(100);

        Button back = wizard.findViewById(R.id.back), next = wizard.findViewById(R.id.next);
        // Back is disabled on the first page.
        assertFalse(back.isEnabled());
        press(R.id.next);
        press(R.id.next);
        // Two Next taps reach page 2, the BIOS page.
        assertTrue(page() instanceof SettingsFragment.BiosSettingsFragment);
        press(R.id.back);
        assertEquals(1, wizard.viewPager.getCurrentItem());
        press(R.id.next);
        press(R.id.next);

        // After Back and two more Next taps, page 3 is the game folder picker.
        DirectoryPickerFragment folder = (DirectoryPickerFragment) page();
        folder.getView().findViewById(R.id.add_game_directory).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(wizard).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The picker's result carries the games folder as a file URI.
        shadowOf(wizard).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(games)));
        settle(100);

        press(R.id.next);
        SetupWizardActivity.SettingsPage.SettingsPreferenceFragment preset =
                (SetupWizardActivity.SettingsPage.SettingsPreferenceFragment) page().getChildFragmentManager().findFragmentById(R.id.content);
        // Index 0 is the safe preset and index 1 the unsafe one; choosing one unchecks the other.
        RadioButtonPreference safe = preset.radioPreferences.get(0), unsafe = preset.radioPreferences.get(1);
        row(preset, unsafe).performClick();
        assertTrue(unsafe.isChecked());
        assertFalse(safe.isChecked());
        // The unsafe preset runs the game faster than normal.
        assertEquals(3, prefs().getInt("EmuCore/Speedhacks/EECycleRate", 0));

        press(R.id.next);
        // On the last page, the Next button reads Finish.
        assertEquals("Finish", next.getText().toString());
        press(R.id.next);
        assertTrue(wizard.isFinishing());

        // Delivering the wizard's result lets the main screen load its game list from the chosen
        // folder.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        settle(100);
        RecyclerView list = main.findViewById(R.id.game_list);
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
