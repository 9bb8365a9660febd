/*
 * Hosts the main game-list screen. onCreate builds the toolbar, the navigation drawer and the
 * game-list model. The activity then swaps between list, grid and empty fragments, and drawer
 * picks are handled in handleNavigationItemSelected. Results of started activities return to
 * onActivityResult, keyed by integer request codes: they rescan games, import a BIOS image, save
 * cover or background images, add game folders, or build import and export selection dialogs.
 * currentTheme and currentLanguage let a return from settings recreate the activity only on a
 * change. onStart registers the activity with NativeLibrary and onStop clears it; the first start
 * runs the setup wizard, and later starts may show update notes.
 */
package xyz.calvevia.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import app.ui.listeners.ActivityClickListener;
import app.ui.listeners.ClickHandler;
import app.ui.listeners.CoverDownloadFragment;
import app.ui.listeners.DataExportClickListener;
import app.ui.listeners.DataImportClickListener;
import app.ui.listeners.DataImporter;
import app.ui.listeners.DialogActionListener;
import app.ui.listeners.DialogButtonListener;
import app.ui.listeners.DialogClickHandler;
import app.ui.listeners.DismissListener;
import app.ui.listeners.DismissOnCancelListener;
import app.ui.listeners.EmptyGameListFragment;
import app.ui.listeners.ExportSelectionListener;
import app.ui.listeners.GameDirectories;
import app.ui.listeners.GameListMenuListener;
import app.ui.listeners.ListenerDispatcher;
import app.ui.listeners.LocaleAwareActivity;
import app.ui.listeners.MainDialogClickListener;
import app.ui.listeners.MainSettingsClickListener;
import app.ui.listeners.ModelChangeListener;
import app.ui.listeners.ResumeDialogListener;

import xyz.calvevia.cturnip.R;

public class MainActivity extends LocaleAwareActivity {

    /**
     * Created in onCreate. Its entries, type filter, search query and bitmap cache are read and
     * changed by the drawer handlers, the options menu and onActivityResult.
     */
    public GameListModel gameList;
    public GameListFragment gameListFragment;
    public GameGridFragment gameGridFragment;
    public EmptyGameListFragment emptyFragment;
    /**
     * Fragment now placed in content_fragment. switchFragment compares against it, so choosing the
     * same fragment again runs no transaction.
     */
    public Fragment currentFragment;
    public DrawerLayout drawerLayout;
    /**
     * Mirrors the UI/GameGridView preference. It is loaded in onCreate and flipped by the
     * switch-view action.
     */
    public boolean gridViewEnabled = false;
    /**
     * Path of the game whose cover is being chosen. Request code 5 reads it and resets it to null
     * before checking the result, so a cancelled pick still clears it.
     */
    public String pendingCoverGamePath = null;
    /**
     * Theme value last applied. It is null until the first themeChanged call, so that call counts
     * as a change for any non-null stored value.
     */
    public String currentTheme = null;
    /**
     * Language value last seen. It starts as null, so the first languageChanged call records the
     * stored value and returns true.
     */
    public String currentLanguage = null;
    /**
     * Image last loaded by refreshBackground, or null when no background file exists or it failed
     * to decode.
     */
    public Drawable backgroundDrawable = null;

    /**
     * Closes the start-side navigation drawer only if it is open. Each drawer item handler below
     * calls this first.
     */
    public final void closeDrawer() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * Pops up the per-entry action menu anchored on the given view. Item clicks go to a
     * GameListMenuListener bound to this entry.
     */
    public final void showEntryMenu(View anchorView, GameListEntry entry) {
        PopupMenu menu = new PopupMenu(this, anchorView);
        new SupportMenuInflater(this).inflate(R.menu.menu_game_list_entry, menu.getMenu());
        menu.setOnMenuItemClickListener(new GameListMenuListener(this, entry));

        menu.show();
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW for it. startActivity throws
     * ActivityNotFoundException if no app can.
     */
    public final void openUrl(String url) {
        final Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browseIntent);
    }

    /**
     * Returns true and records the new value when the UI/Language preference differs from
     * currentLanguage. The default is none, so with nothing stored the first call records none and
     * returns true, and later calls return false.
     */
    public final boolean languageChanged() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String languageCode = prefs.getString("UI/Language", "none");

        if (languageCode != null && !languageCode.equals(currentLanguage)) {
            currentLanguage = languageCode;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Applies the UI/Theme preference to the AppCompat default night mode when it differs from
     * currentTheme, then returns true. A value other than the three known ones is recorded without
     * setting any mode. For example, a change from light to dark sets MODE_NIGHT_YES and returns
     * true, so callers can recreate the activity.
     */
    public final boolean themeChanged() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String theme = prefs.getString("UI/Theme", "follow_system");

        // A null or unchanged value reports no change and sets no mode.
        if (theme == null || theme.equals(currentTheme)) {
            return false;
        } else {
            if (theme.equals("follow_system")) {
                // follow_system sets a mode only on Android 10 (Q) and later. Older releases keep
                // the current mode, but the value is still recorded below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                }
            } else if (theme.equals("light")) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else if (theme.equals("dark")) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
            currentTheme = theme;
            return true;
        }
    }

    /**
     * Launches EmulationActivity with optional bootPath and saveStatePath extras. With both null
     * no boot path is sent, which is what the start-BIOS drawer item relies on.
     */
    public final void startEmulation(String gamePath, String saveStatePath) {
        // Without a BIOS nothing is launched; the dialog offers to pick a BIOS image instead.
        if (!NativeLibrary.isBIOSAvailable()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.main_activity_missing_bios_image)
                    .setMessage(R.string.main_activity_missing_bios_image_prompt)
                    .setPositiveButton(R.string.dialog_yes, new MainSettingsClickListener(this, 0))
                    .setNegativeButton(R.string.dialog_no, ClickHandler.CLICK_6)
                    .create()
                    .show();
            return;
        }

        Intent intent = new Intent(this, EmulationActivity.class);
        if (gamePath != null) {
            intent.putExtra("bootPath", gamePath);
        }

        if (saveStatePath != null) {
            intent.putExtra("saveStatePath", saveStatePath);
        }

        startActivity(intent);
    }

    /**
     * Looks up the resume save state for the entry, slot -1, by serial and CRC. If the file is
     * missing the game boots at once. Otherwise a dialog offers to load it, boot fresh or delete
     * it, and shows its screenshot.
     */
    public final void showResumeDialog(GameListEntry entry) {
        String serial = entry.getSerial();
        int crc = entry.getCRC();
        String path = NativeLibrary.getSaveStatePath(serial, crc, -1).toString();
        File file = new File(path);
        SaveSlot resumeSlot;
        if (file.exists()) {
            // A FULL date with a MEDIUM time gives the text for the file's last-modified time,
            // passed as the last SaveSlot argument.
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM);
            long lastModified = file.lastModified();
            Date date = new Date(lastModified);
            String formattedDate = format.format(date);

            resumeSlot = new SaveSlot(
                    -1,
                    file.length(),
                    lastModified,
                    path,
                    getString(R.string.save_slot_resume_save),
                    formattedDate);
        } else {
            resumeSlot = null;
        }

        // resumeSlot is null exactly when the file did not exist, so this path boots the game
        // without a save state.
        if (resumeSlot == null) {
            startEmulation(entry.getPath(), null);
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getString(R.string.resume_game_summary, entry.getTitle(),
                resumeSlot.info));
        // The positive and neutral buttons both use ResumeDialogListener, with the entry and the
        // slot passed in opposite orders, so each button uses a different constructor.
        dialog.setPositiveButton(R.string.emulation_menu_load_state,
                new ResumeDialogListener(this, entry, resumeSlot));
        dialog.setNegativeButton(R.string.resume_game_boot,
                new DialogActionListener(this, entry, 1));
        dialog.setNeutralButton(R.string.resume_game_delete,
                new ResumeDialogListener(this, resumeSlot, entry));

        // Screenshot preview capped at 400 by 300 pixels. adjustViewBounds keeps the image's
        // aspect ratio within those limits.
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setMaxWidth(400);
        imageView.setMaxHeight(300);
        imageView.setAdjustViewBounds(true);

        // The slot fills the image view itself. The view is then set as the dialog's content
        // before the dialog is shown.
        resumeSlot.loadScreenshot(imageView, null);
        dialog.setView(imageView);
        dialog.create().show();
    }

    /**
     * Offers a safe reset, an unsafe reset or cancel. Each button is handled by its own listener
     * with its own code.
     */
    public final void showResetSettingsDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.reset_settings_title);
        dialog.setMessage(R.string.setup_wizard_settings_message);
        dialog.setPositiveButton(R.string.reset_settings_safe,
                new MainSettingsClickListener(this, 2));
        dialog.setNegativeButton(R.string.reset_settings_unsafe,
                new MainDialogClickListener(this, 1));
        dialog.setNeutralButton(R.string.dialog_cancel, DialogButtonListener.action16);
        dialog.create().show();
    }

    /**
     * Lets the user pick any openable document through a chooser. The result returns as request
     * code 2, where the URI string becomes the boot path.
     */
    public final void openDiscImagePicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, "Choose Disc Image");

        startActivityForResult(chooser, 2);
    }

    /**
     * The background image lives at background.jpg in the native data directory. refreshBackground
     * reads it and request code 9 writes it.
     */
    public final String getBackgroundPath() {
        return Paths.get(NativeLibrary.getDataDirectory(), "background.jpg").toString();
    }

    /**
     * Loads the background image if the file exists and sets it on the drawer layout. With an
     * image, the app bar and toolbar get no background so the image shows through. Without one,
     * both take the theme's colorSurface colour.
     */
    public final void refreshBackground() {
        String path = getBackgroundPath();
        // Reset first, so a deleted file clears an image loaded earlier.
        backgroundDrawable = null;

        if (path != null && new File(path).exists()) {
            // createFromPath gives null when the file can't be decoded. That leads to the
            // colorSurface branch below.
            backgroundDrawable = Drawable.createFromPath(path);
            // FILL gravity stretches the bitmap over the whole layout instead of drawing it at its
            // own size.
            if (backgroundDrawable instanceof BitmapDrawable) {
                ((BitmapDrawable) backgroundDrawable).setGravity(Gravity.FILL);
            }
        }

        drawerLayout.setBackground(backgroundDrawable);

        if (backgroundDrawable != null) {
            findViewById(R.id.appbar_layout).setBackground(null);
            findViewById(R.id.toolbar).setBackground(null);
        } else {
            TypedValue value = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorSurface, value, true);
            findViewById(R.id.appbar_layout).setBackgroundColor(value.data);
            findViewById(R.id.toolbar).setBackgroundColor(value.data);
        }
    }

    /**
     * Shows the empty placeholder only when filter is true and the model has no entries; otherwise
     * it shows the grid or the list according to gridViewEnabled. onCreate passes false, so the
     * first screen is never the placeholder. commitAllowingStateLoss lets the swap run even after
     * state has been saved, without throwing.
     */
    public final void switchFragment(boolean filter) {
        Fragment fragment;
        if (filter && gameList.entries.length == 0) {
            fragment = emptyFragment;
        } else if (gridViewEnabled) {
            fragment = gameGridFragment;
        } else {
            fragment = gameListFragment;
        }

        // Compares references, so a repeat call with the same choice leaves the fragment manager
        // untouched.
        if (currentFragment != fragment) {
            currentFragment = fragment;

            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .setReorderingAllowed(true)
                    .replace(R.id.content_fragment, fragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Syncs the drawer's filter check marks and the toolbar title with the model's type filter.
     * For example, with the filter enabled and type Playlist, only the playlist item is checked
     * and the title becomes that item's title.
     */
    public final void updateFilterMenu() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();

        boolean hasFilter = gameList.typeFilterEnabled;
        GameListEntry.GameType type = gameList.typeFilter;

        menu.findItem(R.id.game_list_filter_all).setChecked(!hasFilter);
        menu.findItem(R.id.game_list_filter_disc).setChecked(
                hasFilter && type == GameListEntry.GameType.Disc);
        menu.findItem(R.id.game_list_filter_playlist).setChecked(
                hasFilter && type == GameListEntry.GameType.Playlist);
        menu.findItem(R.id.game_list_filter_executable).setChecked(
                hasFilter && type == GameListEntry.GameType.Executable);

        TextView title = findViewById(R.id.toolbar_title);
        // With the filter on and a type outside these three, no title is set and the previous text
        // stays.
        if (!hasFilter) {
            title.setText(menu.findItem(R.id.game_list_filter_all).getTitle());
        } else if (type == GameListEntry.GameType.Disc) {
            title.setText(menu.findItem(R.id.game_list_filter_disc).getTitle());
        } else if (type == GameListEntry.GameType.Playlist) {
            title.setText(menu.findItem(R.id.game_list_filter_playlist).getTitle());
        } else if (type == GameListEntry.GameType.Executable) {
            title.setText(menu.findItem(R.id.game_list_filter_executable).getTitle());
        }
    }

    @Override
    public final void onActivityResult(
            int request,
            int result,
            Intent data) {
        // Most branches return rather than break, so only codes with no case reach the superclass
        // handler.
        switch (request) {
            // Return from settings, which start with code 1. Because || short-circuits,
            // languageChanged is skipped when the theme changed; the recreated instance reads both
            // values again in its onCreate.
            case 1:
                if (themeChanged() || languageChanged()) {
                    recreate();
                }
                return;

            // The result code isn't checked here. A pick with no data is skipped, and the content
            // URI string is used directly as the boot path.
            case 2:
                if (data != null && data.getData() != null) {
                    String path = data.getData().toString();
                    startEmulation(path, null);
                }
                return;

            // On success, the picked URI is handed to NativeLibrary.importBIOS along with this
            // activity.
            case 3:
                if (result != RESULT_OK) {
                    return;
                }
                NativeLibrary.importBIOS(this, data.getData());
                return;

            // Return from the setup wizard started in onStart. It rescans without forcing, then
            // recreates if the theme or language changed.
            case 8:
                gameList.scanGames(false);
                if (themeChanged() || languageChanged()) {
                    recreate();
                }
                return;

            case 6:
                gameList.scanGames(false);
                return;

            case 7:
                // Read permission is made persistable so the URI stays usable across restarts. If
                // that fails, the user is told, but the folder is still added.
                if (result == RESULT_OK && data.getData() != null) {
                    try {
                        getContentResolver().takePersistableUriPermission(data.getData(),
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Exception e) {
                        Toast.makeText(this, "Failed to take persistable permission.",
                                Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }

                    // The tree URI's string form is stored as a game directory, and
                    // scanGames(false) then picks up its games.
                    GameDirectories.add(this, data.getDataString(), true);
                    gameList.scanGames(false);
                }
                return;

            // Finds the entry for pendingCoverGamePath, decodes the picked image, re-encodes it at
            // quality 100 in a format chosen from the document name, and saves it at the entry's
            // cover path.
            case 5: {
                // Cleared before the result check, so a stale path never applies to a later pick.
                String path = pendingCoverGamePath;
                pendingCoverGamePath = null;
                if (result != RESULT_OK) {
                    return;
                }

                Uri uri = data.getData();
                GameListEntry entry = null;
                // Linear search by path that stops at the first match. If no entry has that path,
                // nothing is saved.
                for (GameListEntry en : gameList.entries) {
                    if (en.getPath().equals(path)) {
                        entry = en;
                        break;
                    }
                }
                if (entry == null) {
                    return;
                }

                Bitmap bitmap = FileHelper.loadBitmapFromUri(this, uri);
                if (bitmap == null) {
                    Toast.makeText(this, "Failed to open/decode image.",
                            Toast.LENGTH_LONG).show();
                    return;
                }

                String uriName = FileHelper.getDocumentNameFromUri(this, uri);
                String extension;
                Bitmap.CompressFormat format;
                // jpeg or jpg is saved as JPEG with extension jpg, webp as WEBP, and anything else
                // or an unknown name as PNG. For example, cover.JPEG lowercases to jpeg and is
                // stored as jpg.
                if (uriName != null) {
                    extension = FileHelper.getPathExtension(uriName).toLowerCase();

                    if (extension.equals("jpeg") || extension.equals("jpg")) {
                        extension = "jpg";
                        format = Bitmap.CompressFormat.JPEG;
                    } else if (extension.equals("webp")) {
                        extension = "webp";
                        format = Bitmap.CompressFormat.WEBP;
                    } else {
                        extension = "png";
                        format = Bitmap.CompressFormat.PNG;
                    }
                } else {
                    extension = "png";
                    format = Bitmap.CompressFormat.PNG;
                }

                // The chosen extension decides the file name of the saved cover.
                String coverPath = entry.getSaveCoverPath(extension);
                try {
                    File file = new File(coverPath);
                    OutputStream stream = new FileOutputStream(file);
                    // Quality 100 keeps JPEG and WEBP at their highest setting. PNG is lossless
                    // and ignores the value.
                    boolean compressed = bitmap.compress(format, 100, stream);
                    stream.close();
                    if (compressed) {
                        entry.setCoverPath(coverPath);
                        // The cached bitmap for this game path is dropped while holding the
                        // cache's lock, so the new cover is decoded fresh. Listeners are notified
                        // afterwards.
                        synchronized (gameList.bitmapCache) {
                            gameList.bitmapCache.remove(entry.getPath());
                        }

                        gameList.notifyListeners();
                    } else {
                        // A failed compress deletes the partial file and is reported through the
                        // same catch as I/O errors.
                        file.delete();
                        throw new Exception("Failed to compress bitmap.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Failed to save image.", Toast.LENGTH_LONG).show();
                }

                // Frees the decoded pixels on both the success and failure paths. The early
                // returns above happen before any bitmap exists.
                bitmap.recycle();
                return;
            }

            // New background image. The decoded image is always written as JPEG, matching the
            // fixed background.jpg name, and refreshBackground then shows it.
            case 9: {
                if (result != RESULT_OK) {
                    return;
                }

                Uri uri = data.getData();

                Bitmap bitmap = FileHelper.loadBitmapFromUri(this, uri);
                if (bitmap == null) {
                    Toast.makeText(this, R.string.choose_cover_image_failed_decode,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                try {
                    File file = new File(getBackgroundPath());
                    // Any old file is deleted first, so a failed write leaves no stale background.
                    if (file.exists()) {
                        file.delete();
                    }

                    OutputStream stream = new FileOutputStream(file);
                    boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    stream.close();
                    if (compressed) {
                        refreshBackground();
                    } else {
                        file.delete();
                        throw new Exception("Failed to compress bitmap.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.choose_cover_image_failed_save,
                            Toast.LENGTH_LONG).show();
                }

                bitmap.recycle();
                return;
            }

            // Import flow. The picked tree is scanned by DocumentScanner into per-category
            // buckets. Only non-empty categories are listed in a multi-choice dialog, all checked
            // at first, and the import button receives the filtered lists.
            case 10: {
                if (result != RESULT_OK || data == null) {
                    return;
                }

                Uri uri = data.getData();
                DataImporter.DocumentScanner scanner =
                        new DataImporter.DocumentScanner(this, uri);

                // Scanning starts at the tree root with an empty relative path.
                scanner.scanDocuments(DocumentFile.fromTreeUri(this, scanner.treeUri), "");

                List<DataImporter.FileEntry>[] categoryLists = scanner.buckets;
                int count = 0;
                // Counts the non-empty buckets to size the arrays below.
                for (List<DataImporter.FileEntry> list : categoryLists) {
                    if (!list.isEmpty()) {
                        count++;
                    }
                }

                if (count == 0) {
                    Toast.makeText(this, R.string.data_importer_no_compatible_files_found,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // These three arrays are parallel: index k of each describes the k-th non-empty
                // category, in bucket order.
                String[] categoryNames = new String[count];
                List<DataImporter.FileEntry>[] filteredCategoryLists = new List[count];
                boolean[] checkedItems = new boolean[count];

                int index = 0;
                // Walks the first ten buckets alongside CATEGORIES. index advances only for
                // non-empty buckets, so it never passes count.
                for (int i = 0; i < 10; i++) {
                    List<DataImporter.FileEntry> list = categoryLists[i];
                    int size = list.size();
                    if (size == 0) {
                        continue;
                    }

                    long totalSize = 0;
                    for (DataImporter.FileEntry entry : list) {
                        totalSize += entry.size;
                    }

                    // The summary shows the category title, the file count and the total size in
                    // MiB. For example, 3 files totalling 5242880 bytes give 3 and 5.0. The float
                    // cast comes before dividing, so fractions are kept.
                    categoryNames[index] = getString(
                            R.string.data_importer_file_summary,
                            getString(DataImporter.CATEGORIES[i].titleRes),
                            size,
                            (float) totalSize / 1024 / 1024);
                    filteredCategoryLists[index] = list;
                    checkedItems[index] = true;

                    index++;
                }

                AlertDialog.Builder filesDialog = new AlertDialog.Builder(this);
                filesDialog.setTitle(R.string.data_importer_select_files);
                // The same checkedItems array goes to the selection listener and to the import
                // button.
                filesDialog.setMultiChoiceItems(categoryNames, checkedItems,
                        new ExportSelectionListener(checkedItems, 0));
                filesDialog.setPositiveButton(R.string.data_importer_import,
                        new DataImportClickListener(filteredCategoryLists, checkedItems, this));
                filesDialog.setNegativeButton(R.string.dialog_cancel, ClickHandler.CLICK_4);
                filesDialog.create().show();

                return;
            }

            // Export flow. The app's own data directory is scanned with FileScanner, and non-empty
            // categories are listed as for import. The returned intent is not scanned; it is
            // passed as-is to the export button along with the selections.
            case 11: {
                if (result != RESULT_OK || data == null) {
                    return;
                }

                DataImporter.FileScanner scanner = new DataImporter.FileScanner();

                // Scanning starts at the native data directory with an empty relative path.
                scanner.scanDirectory(NativeLibrary.getDataDirectory(), "");

                List<DataImporter.FileEntry>[] categoryLists = scanner.buckets;
                int count = 0;
                for (List<DataImporter.FileEntry> list : categoryLists) {
                    if (!list.isEmpty()) {
                        count++;
                    }
                }

                // With nothing to export, only a toast is shown and no dialog opens.
                if (count == 0) {
                    Toast.makeText(this, R.string.data_importer_no_compatible_files_found,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                String[] categoryNames = new String[count];
                List<DataImporter.FileEntry>[] filteredCategoryLists = new List[count];
                boolean[] checkedItems = new boolean[count];

                int index = 0;
                for (int i = 0; i < 10; i++) {
                    List<DataImporter.FileEntry> list = categoryLists[i];
                    int size = list.size();
                    if (size == 0) {
                        continue;
                    }

                    long totalSize = 0;
                    for (DataImporter.FileEntry entry : list) {
                        totalSize += entry.size;
                    }

                    categoryNames[index] = getString(
                            R.string.data_importer_file_summary,
                            getString(DataImporter.CATEGORIES[i].titleRes),
                            size,
                            (float) totalSize / 1024 / 1024);
                    filteredCategoryLists[index] = list;
                    checkedItems[index] = true;

                    index++;
                }

                AlertDialog.Builder filesDialog = new AlertDialog.Builder(this);
                filesDialog.setTitle(R.string.data_importer_select_files);
                filesDialog.setMultiChoiceItems(categoryNames, checkedItems,
                        new ExportSelectionListener(checkedItems, 0));
                // The export button gets the filtered lists, the checked flags, this activity and
                // the returned intent.
                filesDialog.setPositiveButton(R.string.data_importer_export,
                        new DataExportClickListener(filteredCategoryLists, checkedItems,
                                this, data));
                filesDialog.setNegativeButton(R.string.dialog_cancel, DialogButtonListener.action8);
                filesDialog.create().show();

                return;
            }

            default:
                super.onActivityResult(request, result, data);
                break;
        }
    }

    @Override
    public final void onBackPressed() {
        // Default back handling runs only when the drawer is closed.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Theme and language are applied before super.onCreate, so the night mode is set before any
     * view inflates. super receives null, so no saved fragment state is restored and the fragments
     * are always created afresh below.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        themeChanged();
        languageChanged();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        gridViewEnabled = prefs.getBoolean("UI/GameGridView", false);

        // The default title is cleared; updateFilterMenu writes the visible title into
        // toolbar_title.
        setTitle(null);
        super.onCreate(null);

        // On failure the activity finishes when the dialog is dismissed, before setContentView, so
        // none of the views or fields below are set.
        if (!NativeLibrary.initializeOnce(getApplicationContext(), false)) {
            new AlertDialog.Builder(this)
                    .setMessage("Failed to initialize native library")
                    .setOnDismissListener(new DismissListener(this, 2))
                    .show();
            return;
        }

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        getDelegate().setSupportActionBar(toolbar);

        // The toolbar navigation button and the start button use ActivityClickListener with codes
        // 0 and 1.
        toolbar.setNavigationOnClickListener(
                new ActivityClickListener(this, 0));

        drawerLayout = findViewById(R.id.drawer_layout);

        NavigationView navigationView = findViewById(R.id.nav_view);
        // Drawer selections go to a ListenerDispatcher with code 5.
        navigationView.setNavigationItemSelectedListener(
                new ListenerDispatcher(this, 5));

        findViewById(R.id.fab_start).setOnClickListener(
                new ActivityClickListener(this, 1));

        // The model and its change listener exist before the fragments are created and placed.
        gameList = new GameListModel(this);
        gameList.addListener(new ModelChangeListener(this));

        gameListFragment = new GameListFragment(this);
        gameGridFragment = new GameGridFragment(this);
        emptyFragment = new EmptyGameListFragment(this);

        // false means the placeholder is never chosen here; list or grid follows the stored
        // preference.
        switchFragment(false);

        // refreshBackground needs drawerLayout and the toolbar views found above. The first scan
        // runs without forcing a full rescan.
        updateFilterMenu();
        refreshBackground();
        gameList.scanGames(false);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // The switch-view item offers the mode not in use: in grid mode it shows the list title
        // and icon. invalidateOptionsMenu after a toggle reruns this method to update it.
        MenuItem switchViewItem = menu.findItem(R.id.action_switch_view);
        if (switchViewItem != null) {
            switchViewItem.setTitle(gridViewEnabled ? R.string.action_show_game_list :
                    R.string.action_show_game_grid);
            switchViewItem.setIcon(gridViewEnabled ? R.drawable.ic_baseline_view_list_24 :
                    R.drawable.ic_baseline_grid_view_24);
        }

        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            SearchView searchView = (SearchView) searchItem.getActionView();
            // Makes the search field's underline plate transparent, if the view exists.
            View plate = searchView.findViewById(R.id.search_plate);
            if (plate != null) {
                plate.setBackgroundColor(Color.TRANSPARENT);
            }

            // Each text change stores the query and refilters at once. Submit returns false, which
            // leaves default handling to SearchView.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    gameList.setSearchQuery(newText).applyFilters();
                    return false;
                }
            });
        }

        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The toggled mode is saved synchronously with commit. Every cached bitmap is evicted
        // while holding the cache's lock. The fragment is switched with filter true, so an empty
        // list shows the placeholder, and the options menu is rebuilt to flip the item.
        if (item.getItemId() == R.id.action_switch_view) {
            gridViewEnabled = !gridViewEnabled;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit()
                    .putBoolean("UI/GameGridView", gridViewEnabled)
                    .commit();

            synchronized (gameList.bitmapCache) {
                gameList.bitmapCache.evictAll();
            }

            switchFragment(true);
            invalidateOptionsMenu();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Registers this activity with NativeLibrary while it is started; onStop clears it again.
        NativeLibrary.setMainActivity(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // First run. The flag is written before the wizard opens, so the wizard runs only once
        // even if abandoned. Default settings are applied, and the wizard's result arrives as
        // request code 8.
        if (!prefs.getBoolean("UI/HasRunWizard", false)) {
            prefs.edit().putBoolean("UI/HasRunWizard", true).commit();

            NativeLibrary.setDefaultSettings(false);
            NativeLibrary.setDefaultPadSettings();

            Intent intent = new Intent(this, SetupWizardActivity.class);
            startActivityForResult(intent, 8);
        } else {
            // The stored value defaults to 1000. The first branch whose bound exceeds the stored
            // value shows its notes, then 4 is written. For example, a stored 2 shows the third
            // notes and writes 4, and a stored 4 returns without writing. Any other value at or
            // above 4, such as the default 1000, shows nothing and is overwritten with 4.
            final int updateNotesVersion = 4;

            int lastVersion = 1000;
            // getInt throws ClassCastException if the key holds another type; the default 1000
            // then stays.
            try {
                lastVersion = PreferenceManager.getDefaultSharedPreferences(this).getInt("Main/UpdateNotesVersion", 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (lastVersion < 1) {
                // Show update notes
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(R.string.update_notes_title);
                dialog.setMessage("This NetherSX2 update includes support for multiple controllers.\n\nIf you experience performance loss after the update, please try resetting settings.\n\nIf you are using a gamepad controller, you must re-bind it, otherwise it will no longer function.\n\nDo you want to bind your controller now?");
                dialog.setPositiveButton(R.string.main_activity_yes, new MainSettingsClickListener(this, 4));
                dialog.setNegativeButton(R.string.main_activity_no, ClickHandler.CLICK_14);
                dialog.create().show();
            } else if (lastVersion < 2) {
                // Show update notes
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(R.string.update_notes_title);
                dialog.setMessage("This NetherSX2 update includes automatic GS hardware fixes for some games.\n\nAll upscaling and hardware fixes have been moved from global to per-game settings only.\n\nWe recommend resetting settings if you have previously set any of these globally.\n\nDo you want to reset global settings now?");
                dialog.setPositiveButton(R.string.main_activity_yes, new MainSettingsClickListener(this, 5));
                dialog.setNegativeButton(R.string.main_activity_no, ClickHandler.CLICK_15);
                dialog.create().show();
            } else if (lastVersion < 3) {
                // Show update notes
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(R.string.update_notes_title);
                dialog.setMessage(Html.fromHtml("This NetherSX2 update includes support for macro buttons, which can be used to create combo buttons.\n\nA tutorial on creating macros is posted at <a href='https://www.patreon.com/posts/example-macro-tutorial'>https://www.patreon.com/posts/example-macro-tutorial</a>"));
                dialog.setPositiveButton(R.string.dialog_done, ClickHandler.CLICK_13);

                // Links in the HTML message become tappable only after show, when the message view
                // exists and LinkMovementMethod can be set on it.
                Dialog d = dialog.create();
                d.show();
                TextView messageView = d.findViewById(android.R.id.message);
                if (messageView != null) {
                    messageView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            } else if (lastVersion < 4) {
                // Show update notes
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(R.string.update_notes_title);
                dialog.setMessage(Html.fromHtml("This NetherSX2 update includes support for input profiles, which can be used to automatically change the touchscreen controller layout for different games.\n\nFor more details, see <a href='https://www.patreon.com/posts/example-input-profiles'>https://www.patreon.com/posts/example-input-profiles</a>"));
                dialog.setPositiveButton(R.string.dialog_done, DialogButtonListener.action20);

                Dialog d = dialog.create();
                d.show();
                TextView messageView = d.findViewById(android.R.id.message);
                if (messageView != null) {
                    messageView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            } else if (lastVersion == updateNotesVersion) {
                // Update notes already seen
                return;
            }

            // Written with commit, so the notes version is saved before onStart returns.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("Main/UpdateNotesVersion", updateNotesVersion).commit();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Passes this activity, so NativeLibrary knows which instance is being cleared.
        NativeLibrary.clearMainActivity(this);
    }

    // Handles navigation drawer items; items that are not fully handled here
    // are passed on to the default options item handling.
    public static boolean handleNavigationItemSelected(
            final MainActivity activity,
            final MenuItem item)
    {
        // Cases that return true stop here. Cases that break fall through to the superclass
        // handler at the end.
        switch (item.getItemId()) {
            // Shows fixed Java build values plus the native SCM version. The Copy button passes
            // the same StringBuilder to DialogClickHandler.
            case R.id.action_show_version: {
                activity.closeDrawer();

                final StringBuilder sb = new StringBuilder();
                sb.append("Java Version:\n");
                sb.append(13930);
                sb.append(" ");
                sb.append("v1.5-3668");
                sb.append(" ");
                sb.append("release");
                sb.append("\nNative Version:\n");
                sb.append(NativeLibrary.getFullScmVersion());
                new AlertDialog.Builder(activity).setTitle("App Version")
                        .setMessage(sb.toString()).setPositiveButton("Close", DialogButtonListener.action15)
                        .setNeutralButton("Copy", new DialogClickHandler(activity, sb, 1)).create().show();
                return true;
            }
            case R.id.action_show_news_updates: {
                activity.closeDrawer();
                activity.openUrl("https://www.emulator-news.example/updates.html");
                break;
            }
            case R.id.action_show_faq: {
                activity.closeDrawer();
                activity.openUrl("http://emulator-docs.example/faq.html");
                break;
            }
            case R.id.action_third_party_notices: {
                activity.closeDrawer();

                // The notices dialog opens only if the packaged file can be read. The WebView then
                // loads the same file from the android_asset URL.
                if (NativeLibrary.readPackageFileToString("3rdparty.html") == null) {
                    break;
                }

                // The padding is 10 dp, e.g. 30 px at density 3.0.
                final int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, activity.getResources().getDisplayMetrics());
                // Not cancelable, so the Close button is the normal way to dismiss it, although a
                // cancel listener is still set.
                final AlertDialog dialog = new AlertDialog.Builder(activity).setCancelable(false)
                        .setNegativeButton("Close", DialogButtonListener.action14).create();
                final WebView webView = new WebView(activity);
                webView.setVerticalScrollBarEnabled(true);

                webView.loadUrl("file:///android_asset/3rdparty.html");
                dialog.setView(webView, padding, padding, padding, padding);
                dialog.setOnCancelListener(DismissOnCancelListener.INSTANCE);
                dialog.show();
                break;
            }
            case R.id.action_discord_server: {
                activity.closeDrawer();
                activity.openUrl("https://discord.gg/example");
                break;
            }
            case R.id.action_download_covers: {
                activity.closeDrawer();
                // The download dialog receives the game list model and is tagged
                // DownloadCoversFragment in the support fragment manager.
                new CoverDownloadFragment(activity.gameList).show(activity.getSupportFragmentManager(), "DownloadCoversFragment");
                break;
            }
            case R.id.game_list_filter_all: {
                activity.closeDrawer();

                final GameListModel gameList = activity.gameList;
                // Turns the type filter off on the model directly. typeFilter is reset to Disc,
                // but updateFilterMenu checks typeFilterEnabled first, so the All item is checked.
                gameList.typeFilter = GameListEntry.GameType.Disc;
                gameList.typeFilterEnabled = false;
                gameList.applyFilters();

                activity.updateFilterMenu();
                return true;
            }
            case R.id.game_list_filter_disc: {
                activity.closeDrawer();

                // setTypeFilter updates the model, then the drawer checks and title are synced.
                activity.gameList.setTypeFilter(GameListEntry.GameType.Disc);
                activity.updateFilterMenu();
                return true;
            }
            case R.id.game_list_filter_playlist: {
                activity.closeDrawer();

                activity.gameList.setTypeFilter(GameListEntry.GameType.Playlist);
                activity.updateFilterMenu();
                return true;
            }
            case R.id.game_list_filter_executable: {
                activity.closeDrawer();

                activity.gameList.setTypeFilter(GameListEntry.GameType.Executable);
                activity.updateFilterMenu();
                return true;
            }
            case R.id.action_reset_settings: {
                activity.closeDrawer();
                activity.showResetSettingsDialog();
                break;
            }
            case R.id.action_change_background: {
                activity.closeDrawer();

                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.game_list_change_background);
                builder.setPositiveButton(R.string.game_list_change_background_change,
                        new MainDialogClickListener(activity, 2));
                builder.setNegativeButton(R.string.game_list_change_background_clear,
                        new MainSettingsClickListener(activity, 3));
                builder.create().show();
                return true;
            }
            case R.id.action_transfer_data: {
                activity.closeDrawer();

                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.data_importer_title);
                builder.setMessage(R.string.data_importer_help);
                builder.setPositiveButton(R.string.data_importer_import,
                        new MainSettingsClickListener(activity, 1));
                builder.setNegativeButton(R.string.data_importer_export,
                        new MainDialogClickListener(activity, 0));
                builder.create().show();
                return true;
            }
            case R.id.action_settings: {
                activity.closeDrawer();
                // The settings result returns as request code 1, where theme and language changes
                // are checked.
                activity.startActivityForResult(new Intent(activity, SettingsActivity.class), 1);
                return true;
            }
            case R.id.action_controller_settings: {
                activity.closeDrawer();
                activity.startActivity(new Intent(activity, ControllerSettingsActivity.class));
                return true;
            }
            case R.id.action_rescan_all_games: {
                activity.closeDrawer();
                // true forces a full rescan of all games; the next item passes false to look only
                // for new games.
                activity.gameList.scanGames(true);
                return true;
            }
            case R.id.action_scan_for_new_games: {
                activity.closeDrawer();
                activity.gameList.scanGames(false);
                return true;
            }
            case R.id.action_save_state_cleanup: {
                activity.closeDrawer();
                activity.startActivity(new Intent(activity, SaveStateManagerActivity.class));
                return true;
            }
            case R.id.action_start_file: {
                activity.closeDrawer();
                activity.openDiscImagePicker();
                return true;
            }
            case R.id.action_start_bios: {
                activity.closeDrawer();
                // With both arguments null, the BIOS boots with no game path, still behind the
                // BIOS check in startEmulation.
                activity.startEmulation(null, null);
                return true;
            }
        }
        // Reached by unmatched ids and by the cases that break. A static method can't call super,
        // so it goes through the instance helper.
        return activity.callSuperOptionsItemSelected(item);
    }

    /**
     * Lets the static handler reach the superclass onOptionsItemSelected directly, skipping this
     * class's override and its switch-view logic.
     */
    private boolean callSuperOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
