package xyz.calvevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.ui.listeners.GameDirectories;
import xyz.calvevia.cturnip.R;

/** One test per task of the main screen, driven as a user does on the core stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    public File games;
    public MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AsyncTask.setDefaultExecutor(Runnable::run);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        prefs().edit().putBoolean("UI/HasRunWizard", true).putInt("Main/UpdateNotesVersion", 4).commit();
        games = tmp.newFolder("games");
        for (String name : new String[]{"Gamma.elf", "Alpha.iso", "Beta.m3u"})
            Files.write(new File(games, name).toPath(), new byte[]{1, 2, 3});
    }

    @After
    public void tearDown() {
        AsyncTask.setDefaultExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    void start(boolean withGames) {
        if (withGames)
            GameDirectories.add(RuntimeEnvironment.getApplication(), games.getAbsolutePath(), true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    List<String> shownTitles() {
        RecyclerView list = activity.findViewById(R.id.game_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.game_list_entry_title)).getText().toString());
        return titles;
    }

    View row(int position) {
        return ((RecyclerView) activity.findViewById(R.id.game_list)).getChildAt(position);
    }

    void drawer(int itemId) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        settle();
    }

    AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void clickDialog(int button) {
        dialog().getButton(button).performClick();
        settle();
    }

    ShadowActivity.IntentForResult answer(Intent data) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        settle();
        return request;
    }

    File writeBios() throws Exception {
        File bios = new File(NativeLibrary.getDataDirectory(), "bios/TEST.bin");
        bios.getParentFile().mkdirs();
        Files.write(bios.toPath(), ShadowNativeLibrary.makeBiosImage('A'));
        return bios;
    }

    File image(String name) throws Exception {
        File file = new File(tmp.getRoot(), name);
        file.getParentFile().mkdirs();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void startShowsSortedGamesAndTheDueUpdateNote() {
        prefs().edit().putInt("Main/UpdateNotesVersion", 3).commit();
        start(true);

        assertSame(activity.gameListFragment, activity.currentFragment);
        assertEquals(List.of("Alpha", "Beta", "Gamma"), shownTitles());
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("input profiles"));
        assertEquals(4, prefs().getInt("Main/UpdateNotesVersion", 0));
    }

    @Test
    public void firstRunOpensTheWizardAndALaterStartShowsOnlyTheFirstDueNote() {
        prefs().edit().remove("UI/HasRunWizard").commit();
        start(false);
        ShadowActivity.IntentForResult wizard = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SetupWizardActivity.class.getName(), wizard.intent.getComponent().getClassName());
        assertEquals(8, wizard.requestCode);
        assertNull(ShadowDialog.getLatestDialog());

        prefs().edit().putInt("Main/UpdateNotesVersion", 1).commit();
        start(false);
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("resetting settings"));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.reset_settings_title), shadowOf(dialog()).getTitle().toString());
        assertEquals(4, prefs().getInt("Main/UpdateNotesVersion", 0));
    }

    @Test
    public void switchViewSearchAndTypeFilter() {
        start(true);
        shadowOf(activity).clickMenuItem(R.id.action_switch_view);
        settle();
        assertSame(activity.gameGridFragment, activity.currentFragment);
        assertTrue(prefs().getBoolean("UI/GameGridView", false));
        assertEquals(3, shownTitles().size());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("ALP", false);
        settle();
        assertEquals(List.of("Alpha"), shownTitles());

        search.setQuery("", false);
        drawer(R.id.game_list_filter_playlist);
        assertEquals(List.of("Beta"), shownTitles());
        assertEquals("Playlists", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        drawer(R.id.game_list_filter_all);
        assertEquals(3, shownTitles().size());
        assertEquals("All Games", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void scanRescanAndSwipeToRefresh() throws Exception {
        start(true);
        Files.write(new File(games, "Delta.iso").toPath(), new byte[]{1});
        drawer(R.id.action_scan_for_new_games);
        assertEquals(List.of("Alpha", "Beta", "Delta", "Gamma"), shownTitles());

        new File(games, "Alpha.iso").delete();
        drawer(R.id.action_rescan_all_games);
        assertEquals(List.of("Beta", "Delta", "Gamma"), shownTitles());

        Files.write(new File(games, "Epsilon.iso").toPath(), new byte[]{1});
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        settle();
        assertEquals(List.of("Beta", "Delta", "Epsilon", "Gamma"), shownTitles());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void addGameDirectoryFromTheEmptyState() throws Exception {
        start(false);
        assertSame(activity.emptyFragment, activity.currentFragment);
        assertTrue(((TextView) activity.findViewById(R.id.supported_formats)).getText().toString().contains(".chd"));

        // The picker answers with a content:// tree; its subfolders are scanned too.
        new File(games, "more").mkdir();
        Files.write(new File(games, "more/Delta.iso").toPath(), new byte[]{1});
        activity.findViewById(R.id.add_game_directory).performClick();
        ShadowActivity.IntentForResult request = answer(new Intent().setData(FolderDocumentsProvider.serve(games)));

        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        assertEquals(7, request.requestCode);
        assertSame(activity.gameListFragment, activity.currentFragment);
        assertEquals(List.of("Alpha", "Beta", "Delta", "Gamma"), shownTitles());
    }

    @Test
    public void tapBootsOrOffersTheResumeState() throws Exception {
        start(true);
        writeBios();
        row(0).performClick();
        Intent boot = shadowOf(activity).getNextStartedActivity();
        assertEquals(EmulationActivity.class.getName(), boot.getComponent().getClassName());
        assertEquals(new File(games, "Alpha.iso").getAbsolutePath(), new File(boot.getStringExtra("bootPath")).getAbsolutePath());

        GameListEntry alpha = activity.gameList.entries[0];
        File resume = new File(NativeLibrary.getSaveStatePath(alpha.getSerial(), alpha.getCRC(), -1).toString());
        resume.getParentFile().mkdirs();
        Files.write(resume.toPath(), new byte[]{1});
        row(0).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(resume.getPath(), shadowOf(activity).getNextStartedActivity().getStringExtra("saveStatePath"));

        row(0).performClick();
        clickDialog(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(resume.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    void clickPopupItem(int itemId) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        ListView list = findList(windows.get(windows.size() - 1));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId)
                list.performItemClick(null, i, 0);
        }
        settle();
    }

    static ListView findList(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null)
                return list;
        }
        return null;
    }

    @Test
    public void entryMenuItems() throws Exception {
        start(true);
        row(1).performLongClick();
        clickPopupItem(R.id.game_list_entry_menu_properties);
        Intent properties = shadowOf(activity).getNextStartedActivity();
        assertEquals(GamePropertiesActivity.class.getName(), properties.getComponent().getClassName());
        assertEquals(activity.gameList.entries[1].getPath(), properties.getStringExtra("path"));

        row(1).performLongClick();
        clickPopupItem(R.id.game_list_entry_menu_resume_game);
        assertEquals(activity.getString(R.string.resume_game_state_not_found), ShadowToast.getTextOfLatestToast());

        GameListEntry beta = activity.gameList.entries[1];
        File slot = new File(NativeLibrary.getSaveStatePath(beta.getSerial(), beta.getCRC(), 1).toString());
        slot.getParentFile().mkdirs();
        Files.write(slot.toPath(), new byte[]{1});
        writeBios();
        row(1).performLongClick();
        clickPopupItem(R.id.game_list_entry_menu_load_state);
        SaveStateGridDialog grid = (SaveStateGridDialog) activity.getSupportFragmentManager().findFragmentByTag("SaveStateGridFragment");
        grid.recyclerView.getChildAt(1).performClick();
        assertEquals(slot.getPath(), shadowOf(activity).getNextStartedActivity().getStringExtra("saveStatePath"));

        row(1).performLongClick();
        clickPopupItem(R.id.game_list_entry_menu_start_game);
        assertEquals(beta.getPath(), shadowOf(activity).getNextStartedActivity().getStringExtra("bootPath"));

        row(1).performLongClick();
        clickPopupItem(R.id.game_list_entry_menu_create_launcher_shortcut);
        ShortcutInfo shortcut = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals(beta.getPath(), shortcut.getIntent().getStringExtra("bootPath"));
        assertEquals(Icon.TYPE_BITMAP, shortcut.getIcon().getType());

        row(1).performLongClick();
        clickPopupItem(R.id.game_list_entry_menu_choose_cover_image);
        ShadowActivity.IntentForResult request = answer(new Intent().setData(Uri.fromFile(image("picked.png"))));
        assertEquals(5, request.requestCode);
        File cover = new File(NativeLibrary.getCoversDirectory(), "Beta.png");
        assertTrue(cover.length() > 0);
        assertEquals(cover.getPath(), activity.gameList.entries[1].getCoverPath());
    }

    @Test
    public void drawerItems() throws Exception {
        start(true);
        writeBios();
        Object[][] opens = {
                {R.id.action_start_bios, EmulationActivity.class},
                {R.id.action_settings, SettingsActivity.class},
                {R.id.action_controller_settings, ControllerSettingsActivity.class},
                {R.id.action_save_state_cleanup, SaveStateManagerActivity.class}};
        for (Object[] open : opens) {
            drawer((Integer) open[0]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) open[1]).getName(), started.getComponent().getClassName());
            assertFalse(started.hasExtra("bootPath"));
        }
        drawer(R.id.action_start_file);
        assertEquals(2, answer(new Intent().setData(Uri.parse("content://docs/game.iso"))).requestCode);
        assertEquals("content://docs/game.iso", shadowOf(activity).getNextStartedActivity().getStringExtra("bootPath"));
        drawer(R.id.action_show_faq);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        drawer(R.id.action_show_version);
        clickDialog(AlertDialog.BUTTON_NEUTRAL);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("Java Version:"));

        drawer(R.id.action_reset_settings);
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.reset_settings_unsafe_loaded), ShadowToast.getTextOfLatestToast());

        drawer(R.id.action_change_background);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(9, answer(new Intent().setData(Uri.fromFile(image("picked.png")))).requestCode);
        assertTrue(new File(activity.getBackgroundPath()).exists());
        assertTrue(activity.drawerLayout.getBackground() != null);
        drawer(R.id.action_change_background);
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(new File(activity.getBackgroundPath()).exists());

        drawer(R.id.action_third_party_notices);
        assertTrue(dialog().isShowing());
        drawer(R.id.action_download_covers);
        app.ui.listeners.CoverDownloadFragment covers = (app.ui.listeners.CoverDownloadFragment)
                activity.getSupportFragmentManager().findFragmentByTag("DownloadCoversFragment");
        image("covers/Alpha.png");
        ((TextView) covers.binding.urlList).setText("file://" + tmp.getRoot() + "/covers/${title}.png");
        covers.binding.downloadButton.performClick();
        settle();
        assertEquals(new File(NativeLibrary.getCoversDirectory(), "Alpha.png").getPath(), activity.gameList.entries[0].getCoverPath());
    }

    @Test
    public void missingBiosOffersImportThenBoots() throws Exception {
        start(true);
        row(0).performClick();
        assertEquals(activity.getString(R.string.main_activity_missing_bios_image_prompt), shadowOf(dialog()).getMessage().toString());
        clickDialog(AlertDialog.BUTTON_POSITIVE);

        File image = tmp.newFile("bios.bin");
        Files.write(image.toPath(), ShadowNativeLibrary.makeBiosImage('E'));
        assertEquals(3, answer(new Intent().setData(Uri.fromFile(image))).requestCode);
        assertTrue(new File(NativeLibrary.getDataDirectory(), "bios/" + FileHelper.format("%08X.bin", crc(image))).exists());

        row(0).performClick();
        assertEquals(EmulationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    static long crc(File file) throws Exception {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(Files.readAllBytes(file.toPath()));
        return crc.getValue();
    }
}
