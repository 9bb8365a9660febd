/*
 * Drives the data transfer drawer action end to end in Robolectric, with folder trees served by a
 * local documents provider. Each test writes files, picks a tree through pick(), starts the copy
 * with start() and polls with waitFor() until the progress dialog closes, then checks the files.
 * FolderProvider maps a document id to an absolute path and registers stream suppliers for each
 * document it lists or creates. Its static flags broken and breaksMidRead are shared by every
 * instance and decide whether opening, creating or reading a document fails.
 */
package app.ui.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.widget.TextView;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.navigation.NavigationView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import xyz.calvevia.android.MainActivity;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.cturnip.R;

/** Transfer data from the drawer: a picked folder tree is served by a folder-backed provider. */
@RunWith(RobolectricTestRunner.class)
public class DataTransferTest {
    /**
     * The provider is registered under this authority in setUp, and pick() builds its tree Uri
     * with it, so the app's resolver calls land in FolderProvider.
     */
    static final String AUTHORITY = "test.documents";

    /**
     * Picked trees live in per-test folders that JUnit deletes after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    MainActivity activity;
    /**
     * The app's own data folder: import copies into it and export copies out of it.
     */
    File data;

    @Before
    public void setUp() {
        // The flags are static, so they are reset before each test to keep one test's failure mode
        // from carrying into the next.
        FolderProvider.broken = FolderProvider.breaksMidRead = false;
        // Registered before the activity is built, so the provider exists when the first document
        // Uri is resolved.
        Robolectric.setupContentProvider(FolderProvider.class, AUTHORITY);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        data = new File(NativeLibrary.getDataDirectory());
    }

    @Test
    public void importCopiesChosenCategoriesIntoDataFolder() throws Exception {
        File tree = tmp.newFolder("picked");
        write(tree, "bios/scph.bin", "bios");
        write(tree, "cheats_ni/SLUS.pnach", "ni");
        write(tree, "memcards/sub/Mcd001.ps2", "card");
        // A root-level file that fits no category, so it must not be copied.
        write(tree, "notes.txt", "skip me");

        AlertDialog files = pick(tree, true);
        // One row per filled category; the no-interlacing patch is not counted as a patch code.
        assertEquals(3, files.getListView().getCount());
        // The row is built from its category's 1 file of 2 bytes, which rounds to 0.0 MiB.
        assertEquals("No-Interlacing Patches (1 files, 0.0 MiB)", files.getListView().getItemAtPosition(1));
        Dialog progress = start(files, DialogInterface.BUTTON_POSITIVE);

        // The copy runs off the main thread, so the test polls until the progress dialog has
        // closed.
        waitFor(() -> !progress.isShowing());
        assertEquals("bios", read(data, "bios/scph.bin"));
        assertEquals("ni", read(data, "cheats_ni/SLUS.pnach"));
        assertEquals("card", read(data, "memcards/sub/Mcd001.ps2"));
        assertFalse(new File(data, "notes.txt").exists());
    }

    @Test
    public void exportCreatesFoldersAndCopiesDataFolder() throws Exception {
        // The picked backup folder starts empty, so the export must create memcards and sstates
        // through the provider's create call before writing.
        write(data, "memcards/Mcd001.ps2", "card");
        write(data, "sstates/SLUS.01.p2s", "state");
        File tree = tmp.newFolder("backup");

        AlertDialog files = pick(tree, false);
        Dialog progress = start(files, DialogInterface.BUTTON_POSITIVE);

        waitFor(() -> !progress.isShowing());
        assertEquals("card", read(tree, "memcards/Mcd001.ps2"));
        assertEquals("state", read(tree, "sstates/SLUS.01.p2s"));
    }

    @Test
    public void existingFileAsksAndApplyToRemainingOverwritesTheRest() throws Exception {
        // Each file exists in both places, so each copy hits an existing target and asks first.
        File tree = tmp.newFolder("picked");
        write(tree, "memcards/a.ps2", "new a");
        write(tree, "memcards/b.ps2", "new b");
        write(data, "memcards/a.ps2", "old a");
        write(data, "memcards/b.ps2", "old b");

        Dialog progress = start(pick(tree, true), DialogInterface.BUTTON_POSITIVE);
        // The copy stops at the first conflict until the question is answered, so the test waits
        // for the dialog that holds the checkbox.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.apply_to_remaining) != null);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("memcards/a.ps2 already exists. Overwrite it?",
                ((TextView) question.findViewById(R.id.message)).getText().toString());
        MaterialCheckBox apply = question.findViewById(R.id.apply_to_remaining);
        // Two conflicts exist and the first is being asked, so 1 remains.
        assertEquals("Apply to the remaining 1 files", apply.getText().toString());
        apply.performClick();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> !progress.isShowing());
        assertEquals("new a", read(data, "memcards/a.ps2"));
        assertEquals("new b", read(data, "memcards/b.ps2"));
        // The latest dialog is still the first question, which proves b.ps2 was overwritten
        // without a second question.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == question);
    }

    @Test
    public void failedCopiesNameTheFileAndCloseTheProgress() throws Exception {
        // With broken set, query registers no streams and call creates nothing, so every open or
        // create fails.
        FolderProvider.broken = true;
        File tree = tmp.newFolder("picked");
        write(tree, "memcards/Mcd001.ps2", "card");
        Dialog progress = start(pick(tree, true), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !progress.isShowing());
        // The toast names only the file's display name, not its relative path.
        assertEquals("Failed to copy 'Mcd001.ps2'. Import cancelled.", ShadowToast.getTextOfLatestToast());

        // The folder is already in the tree, so only the file's document fails.
        write(data, "sstates/SLUS.01.p2s", "state");
        new File(tree, "sstates").mkdir();
        // This export reuses the same tree while broken is still set, so creating the file's
        // document returns a Bundle without a Uri.
        Dialog exportProgress = start(pick(tree, false), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !exportProgress.isShowing());
        assertEquals("Failed to copy 'SLUS.01.p2s'. Export cancelled.", ShadowToast.getTextOfLatestToast());

        // A source that breaks after its first byte leaves no partial card behind.
        FolderProvider.broken = false;
        // Each source now returns one zero byte and then throws, so the import fails after it has
        // started writing.
        FolderProvider.breaksMidRead = true;
        Dialog partialProgress = start(pick(tree, true), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !partialProgress.isShowing());
        assertEquals("Failed to copy 'Mcd001.ps2'. Import cancelled.", ShadowToast.getTextOfLatestToast());
        // The half-written card must be removed from the data folder.
        assertFalse(new File(data, "memcards/Mcd001.ps2").exists());
    }

    // Drawer item, Import or Export, then the tree picker answered with the folder's tree Uri.
    AlertDialog pick(File tree, boolean doImport) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Opens the transfer choice dialog, as a tap on the drawer row would.
        nav.getMenu().performIdentifierAction(R.id.action_transfer_data, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog()
                .getButton(doImport ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(activity);
        Intent picker;
        // The first start also opened the setup wizard.
        do picker = shadow.getNextStartedActivityForResult().intent;
        while (!Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.getAction()));
        // The tree's document id is the folder's absolute path, which matches the id rule
        // FolderProvider uses.
        Uri treeUri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, tree.getPath());
        // Hands the picker's result back to the activity, which then shows the category or
        // confirmation dialog.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(treeUri));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // Clicks a dialog button and returns the progress dialog it opens.
    static Dialog start(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = null;
        // The loop keeps the last ProgressDialog found in the shown list; the result is null if
        // none was shown.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog) progress = d;
        }
        return progress;
    }

    // The copies run on AsyncTask's threads and post back to the main looper.
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms give the copy about five seconds. Each round first runs what the
        // worker posted back to the main looper.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    static void write(File root, String path, String text) throws IOException {
        File f = new File(root, path);
        // Parent folders are created so nested paths such as memcards/sub/Mcd001.ps2 can be
        // written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File root, String path) throws IOException {
        return new String(Files.readAllBytes(new File(root, path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Serves the document Uris of local folders as a documents provider would; a document id is
     * the file's absolute path.
     */
    public static final class FolderProvider extends ContentProvider {
        // Set: no document opens or can be created.
        static boolean broken;
        // Set: each document's stream fails after its first byte.
        static boolean breaksMidRead;
        /**
         * Used when the resolver passes no projection.
         */
        static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE};

        /**
         * Returning true makes the provider available once Robolectric attaches it.
         */
        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The document id taken from the Uri is an absolute path, so it names the file
            // directly.
            File f = new File(DocumentsContract.getDocumentId(uri));
            // A Uri ending in /children asks for a folder's listing; any other Uri asks for the
            // document itself, returned as one row.
            File[] files = uri.getPath().endsWith("/children") ? f.listFiles() : new File[] {f};
            // Sorting by path gives the app the same child order on every run.
            Arrays.sort(files);
            MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS);
            for (File file : files) {
                // Streams are registered for each listed document, so a document can be opened
                // only after it was queried or created. broken skips this step, so those opens
                // fail.
                if (!broken) serve(DocumentsContract.buildDocumentUriUsingTree(uri, file.getPath()), file);
                // Folders get the directory MIME type, which tells them apart from files; the size
                // is the file's length in bytes.
                c.newRow().add(Document.COLUMN_DOCUMENT_ID, file.getPath()).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                        .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                        .add(Document.COLUMN_SIZE, file.length());
            }
            return c;
        }

        // DocumentsContract's create and delete calls.
        @Override public Bundle call(String method, String arg, Bundle extras) {
            // DocumentsContract sends the target document's Uri in extras under "uri".
            Uri uri = extras.getParcelable("uri");
            File f = new File(DocumentsContract.getDocumentId(uri));
            Bundle out = new Bundle();
            if (method.equals("android:deleteDocument")) {
                // The delete result is not checked, so deleting a missing file still returns an
                // empty Bundle.
                f.delete();
                return out;
            }
            // When broken, create returns an empty Bundle with no Uri, so the caller sees no new
            // document.
            if (broken) return out;
            // A new document is created as a child of the target folder, named by the display name
            // the caller passed.
            File created = new File(f, extras.getString(Document.COLUMN_DISPLAY_NAME));
            try {
                // The MIME type picks a folder or an empty file. null is returned when the name
                // already exists or creation fails.
                if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? !created.mkdir() : !created.createNewFile()) return null;
            } catch (IOException e) {
                return null;
            }
            // The new document's streams are registered before its Uri is returned, so the caller
            // can write to it straight away.
            out.putParcelable("uri", serve(DocumentsContract.buildDocumentUriUsingTree(uri, created.getPath()), created));
            return out;
        }

        // File streams for the document, as Robolectric's ParcelFileDescriptor cannot close on Java 17.
        Uri serve(Uri doc, File file) {
            ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
            // Normal reads stream the real file. In breaksMidRead mode the stream yields one zero
            // byte and then throws on the next read.
            resolver.registerInputStreamSupplier(doc, () -> open(() -> !breaksMidRead ? new FileInputStream(file)
                    : new SequenceInputStream(new ByteArrayInputStream(new byte[1]), new InputStream() {
                        @Override public int read() throws IOException { throw new IOException("broken"); }
                    })));
            // FileOutputStream truncates the file, so a write replaces the old contents.
            resolver.registerOutputStreamSupplier(doc, () -> open(() -> new FileOutputStream(file)));
            return doc;
        }

        /**
         * Stream suppliers cannot throw checked exceptions, so a failed open is wrapped in a
         * RuntimeException.
         */
        static <T> T open(Callable<T> stream) {
            try {
                return stream.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
