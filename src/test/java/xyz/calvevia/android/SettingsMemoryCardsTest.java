/*
 * Drives the memory card tab of the settings screen through its rows and checks the results in the
 * default shared preferences, the card folder and the latest toast. Each test starts from two
 * cards made in setUp, Alpha.ps2 and Beta.ps2, with the settings screen opened on tab 4. The
 * helpers prefs, row, settle and tab come from SettingsScreensTest. Every tap is followed by
 * idling the main looper, because dialogs, summaries and toasts only appear after the posted work
 * has run.
 */
package xyz.calvevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.calvevia.android.SettingsScreensTest.prefs;
import static xyz.calvevia.android.SettingsScreensTest.row;
import static xyz.calvevia.android.SettingsScreensTest.settle;
import static xyz.calvevia.android.SettingsScreensTest.tab;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import xyz.calvevia.cturnip.R;

/** The memory cards tab: slot switches, the card picker, the creator, importing and swapping. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMemoryCardsTest {
    public SettingsActivity settings;
    public PreferenceFragmentCompat page;
    /**
     * The card folder under the native data directory; the created and imported cards are read
     * back from here.
     */
    public File cards;

    @Before
    public void setUp() throws Exception {
        // The native layer is set up before its data directory is asked for or any card is
        // created.
        NativeLibrary.initializeOnce(RuntimeEnvironment.getApplication(), false);
        cards = new File(NativeLibrary.getDataDirectory(), "memcards");
        NativeLibrary.createMemoryCard("Alpha.ps2", 1, 1);
        NativeLibrary.createMemoryCard("Beta.ps2", 2, 0);
        settings = SettingsScreensTest.openSettings();
        // Tab 4 is the Memory Cards tab, which SettingsScreensTest checks by its title.
        page = tab(settings, 4);
    }

    /**
     * Scrolls the preference's row into view, taps it as a user would, then lets the resulting
     * dialog or preference change be posted and run.
     */
    void click(String key) {
        row(page, page.findPreference(key)).performClick();
        settle(100);
    }

    @Test
    public void slotSwitchAndCardPickerStoreTheSlotSettings() {
        click("MemoryCards/Slot1_Enable");
        // The switch starts on, and true is also the fallback of this read, so false can only come
        // from the tap being stored.
        assertFalse(prefs().getBoolean("MemoryCards/Slot1_Enable", true));

        click("MemoryCards/Slot2_Filename");
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Empty slot, then the cards by name.
        assertEquals(3, picker.getListView().getCount());
        // Position 2 is Beta.ps2, because 0 is the empty slot and 1 is Alpha.ps2.
        picker.getListView().performItemClick(null, 2, 2);
        settle(100);
        assertEquals("Beta.ps2", prefs().getString("MemoryCards/Slot2_Filename", null));
        // The summary is refreshed from the stored value at once and shows the file name followed
        // by a suffix.
        assertEquals("Beta.ps2 (folder)", page.findPreference("MemoryCards/Slot2_Filename").getSummary().toString());

        // A card chosen for the other slot is not offered again.
        click("MemoryCards/Slot1_Filename");
        // Only two entries remain, the empty slot and Alpha.ps2, because Beta.ps2 is now taken by
        // slot 2.
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
    }

    @Test
    public void createdCardHasTheChosenSizeAndSuffix() {
        click("__CREATE_NEW_MEMORY_CARD__");
        // The creator is started for a result, so the test builds it from the recorded intent
        // instead of having it launched.
        Intent started = shadowOf(settings).getNextStartedActivityForResult().intent;
        CreateMemoryCardActivity creator = Robolectric.buildActivity(CreateMemoryCardActivity.class, started).setup().get();
        // Create stays disabled until both a name and a size have been chosen.
        assertFalse(creator.binding.create.isEnabled());

        creator.binding.name.setText("Gamma");
        // The name field appends the .ps2 suffix itself as soon as text is set.
        assertEquals("Gamma.ps2", creator.binding.name.getText().toString());
        creator.binding.mcFile16MB.performClick();
        assertTrue(creator.binding.create.isEnabled());
        creator.binding.create.performClick();

        // A 16 MB card is 16384 × 528 × 2 = 17,301,504 bytes long.
        assertEquals(16384L * 528 * 2, new File(cards, "Gamma.ps2").length());
        assertEquals("Memory card 'Gamma.ps2' created.", ShadowToast.getTextOfLatestToast());
        // The creator reports success back to the settings screen and closes itself.
        assertEquals(Activity.RESULT_OK, shadowOf(creator).getResultCode());
        assertTrue(creator.isFinishing());
    }

    @Test
    public void importedCardIsCopiedAndAnExistingOneAsksFirst() throws Exception {
        // The file shares its name with an existing card so that the import meets a name clash.
        // Its two bytes make the copy easy to tell apart from the created card.
        File source = new File(settings.getCacheDir(), "Alpha.ps2");
        Files.write(source.toPath(), new byte[]{4, 2});
        click("__IMPORT_MEMORY_CARD__");
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        // Delivers the picked file as the result of the document picker.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        settle(100);

        // The replace prompt is a platform AlertDialog, not the AppCompat dialog that the slot
        // picker uses.
        android.app.AlertDialog replace = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        replace.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle(100);
        // Accepting the prompt overwrites the existing card, so its length is now that of the
        // two-byte source.
        assertEquals(2, new File(cards, "Alpha.ps2").length());
        assertEquals(settings.getString(R.string.memory_card_imported, "Alpha.ps2"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void swapExchangesTheCardsOfBothSlots() {
        click("__SWAP_MEMORY_CARDS__");
        // Neither slot has a file name yet, so the swap only reports that there are no cards.
        assertEquals(settings.getString(R.string.memory_card_swap_no_cards), ShadowToast.getTextOfLatestToast());

        // Both slots are filled directly, so the swap has two names to exchange.
        prefs().edit().putString("MemoryCards/Slot1_Filename", "Alpha.ps2").putString("MemoryCards/Slot2_Filename", "Beta.ps2").commit();
        click("__SWAP_MEMORY_CARDS__");
        assertEquals("Beta.ps2", prefs().getString("MemoryCards/Slot1_Filename", null));
        assertEquals("Alpha.ps2", prefs().getString("MemoryCards/Slot2_Filename", null));
        assertEquals(settings.getString(R.string.memory_card_swap_done), ShadowToast.getTextOfLatestToast());
    }
}
