package app.ui.listeners;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import android.util.Pair;
import androidx.documentfile.provider.DocumentFile;

import sorting.LeaderboardComparators;
import xyz.calvevia.android.NativeLibrary;
import xyz.calvevia.cturnip.R;

public final class DataImporter {

	/**
	 * Order is shared with the ten buckets in FileScanner and DocumentScanner and with the
	 * enabledCategories flags, so index i means the same category everywhere. A file goes to the
	 * first category whose folder prefixes its path and whose pattern matches.
	 */
	public static final Category[] CATEGORIES = {
			new Category(R.string.data_importer_bios_images,
					"bios",
					new String[] {".*\\.bin$", ".*\\.mec$", ".*\\.nvr$"}),
			new Category(R.string.data_importer_patch_codes,
					"cheats",
					new String[] {".*\\.pnach$"}),
			new Category(R.string.data_importer_ni_patches,
					"cheats_ni",
					new String[] {".*\\.pnach$"}),
			new Category(R.string.data_importer_ws_patches,
					"cheats_ws",
					new String[] {".*\\.pnach$"}),
			new Category(R.string.data_importer_covers,
					"covers",
					new String[] {".*\\.jpg$", ".*\\.jpeg$", ".*\\.png$", ".*\\.webp$"}),
			new Category(R.string.data_importer_game_settings,
					"gamesettings",
					new String[] {".*\\.ini$"}),
			new Category(R.string.data_importer_input_profiles,
					"inputprofiles",
					new String[] {".*\\.ini$"}),
			new Category(R.string.data_importer_memory_cards,
					"memcards",
					new String[] {".*\\.ps2$"}),
			new Category(R.string.data_importer_save_states,
					"sstates",
					new String[] {".*\\.p2s$"}),
			new Category(R.string.data_importer_textures,
					"textures",
					new String[] {".*\\.dds$", ".*\\.png$"}),
	};

	// The metadata for a category, mainly the human readable name and the patterns of items
	// to accept.
	public static final class Category {
		public final int titleRes;
		/**
		 * Compared with startsWith against the relative path, followed by "/", so "cheats" does
		 * not match "cheats_ni".
		 */
		public final String folder;
		/**
		 * Java regexes that must match the whole string (String.matches), case-sensitive, so
		 * "x.BIN" is not accepted.
		 */
		public final String[] patterns;

		public Category(int titleRes, String folder, String[] patterns) {
			this.titleRes = titleRes;
			this.folder = folder;
			this.patterns = patterns;
		}
	}

	// Information about a file to import. It doesn't contain the destination information
	public static final class FileEntry {
		// Depending on the context, the source may be a File or Uri.
		public final Object source;

		// The relative path of the file.
		public final String path;
		/**
		 * Length in bytes, read once at scan time.
		 */
		public final long size;

		public FileEntry(Object source, String path, long size) {
			this.source = source;
			this.path = path;
			this.size = size;
		}
	}

	/**
	 * Copies entries between the native data directory and a document tree. UI changes go through
	 * runOnUiThread, so the copy methods can run off the main thread.
	 */
	public static final class ImportTask {
		// The list of files to import.
		public final ArrayList<FileEntry> entries = new ArrayList<>();

		// List of unique destination folder names
		public final ArrayList<String> directories = new ArrayList<>();

		// The dialog to block the UI until it is dismissed or the transfer is complete
		public ProgressDialog progressDialog;

		/**
		 * enabledCategories must be at least as long as scannedFiles. Entries keep category order,
		 * then scan order.
		 */
		public ImportTask(List<FileEntry>[] scannedFiles, boolean[] enabledCategories) {
			// Build the initial list of files based on the user's selected categories. The
			// enabledCategories array is aligned with the scannedFiles array.
			for (int i = 0; i < scannedFiles.length; i++) {
				if (!enabledCategories[i]) continue;
				for (FileEntry entry : scannedFiles[i]) {
					entries.add(entry);
				}
			}

			// Create a list of all unique directories of the files.
			for (FileEntry entry : entries) {
				// Break the file path into its directory name parts
				String[] pathSegments = entry.path.split("/");

				// Add the directories up the path if they are not already present
				String path = null;
				// Stops before the last segment, which is the file name. "memcards/sub/a.ps2" adds
				// "memcards", then "memcards/sub"; a path without "/" adds nothing.
				for (int i = 0; i < pathSegments.length - 1; i++) {
					path = (path == null) ? pathSegments[i] : (path + "/" + pathSegments[i]);
					if (directories.indexOf(path) < 0) {
						directories.add(path);
					}
				}
			}

			// Sort the directories
			directories.sort(LeaderboardComparators.BY_PATH);
		}

		// Shows a progress dialog that the user cannot cancel.
		public final void showProgress(Activity activity) {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setIndeterminate(false);
			progressDialog.setMessage(activity.getString(R.string.android_progress_callback_please_wait));

			// Progress counts files, not bytes.
			progressDialog.setMax(entries.size());
			progressDialog.setProgress(0);
			progressDialog.show();
		}

		// Dismisses the progress dialog, if it's showing
		public final void dismissProgress() {
			// The field is cleared after dismissing, so a second call returns here.
			if (progressDialog == null) return;
			progressDialog.dismiss();
			progressDialog = null;
		}

		// Copies the entries from startIndex on into the document tree, stopping to ask when a
		// destination already exists and overwrite is set.
		public final void exportToTree(Activity activity, Uri treeUri, int startIndex, boolean overwrite, boolean ignoreIfExists) {
			// Iterate over each file we need to export
			int i = startIndex;
			// i is declared outside the loop so the check after it can tell a full pass from a
			// break.
			for (; i < entries.size(); i++) {
				FileEntry entry = entries.get(i);
				int index = i;
				activity.runOnUiThread(new ImportProgressUpdater(this, activity, entry, index));

				// Get the parent folder and the filename
				Pair<DocumentFile, String> location = resolveDocument(activity, treeUri, entry.path);

				// Find the destination document if it already exists
				DocumentFile destination = location != null ? location.first.findFile(location.second) : null;

				// An existing destination with overwrite set hands the entry to a dialog and ends
				// this pass; ImportContinuation resumes at index + 1.
				if (destination != null && overwrite) {
					activity.runOnUiThread(new OverwriteDialogRunnable(this, activity, entry, index, location, destination, treeUri));
					break;
				}

				// With ignoreIfExists false an existing destination is skipped; with true it falls
				// through and copyFileToDocument replaces it.
				if (destination != null && !ignoreIfExists) {
					continue;
				}

				// Export only accepts File sources, as FileScanner produces.
				if (!(entry.source instanceof File)) {
					throw new RuntimeException("This file is not a path");
				}
				// A failed copy ends the pass, so the completion runnable below is not posted.
				if (!copyFileToDocument(activity, (File) entry.source, location.first, location.second, destination)) {
					break;
				}
			}
			// Also reached at once when startIndex equals the entry count.
			if (i == entries.size()) {
				// We are done!
				activity.runOnUiThread(new DataImportRunnable(this, 0));
			}
		}

		/**
		 * Reverse of exportToTree: copies Uri sources into the native data directory under the
		 * same overwrite and ignoreIfExists rules.
		 */
		public final void importToData(Activity activity, int startIndex, boolean overwrite, boolean ignoreIfExists) {
			// Iterate over each file we need to import
			String user = NativeLibrary.getDataDirectory();
			int i = startIndex;
			for (; i < entries.size(); i++) {
				FileEntry entry = entries.get(i);
				int index = i;
				activity.runOnUiThread(new DataImportProgressRunnable(this, activity, entry, index));

				// Find the destination file
				String filePath = user + "/" + entry.path;
				// FileOutputStream does not create missing parent folders; opening then fails with
				// an IOException in copyUriToFile.
				File fileDest = new File(filePath);
				boolean exists = fileDest.exists();
				if (exists && overwrite) {
					activity.runOnUiThread(new DataImportStepRunnable(this, activity, entry, index, fileDest, 0));
					break;
				}

				if (exists && !ignoreIfExists) {
					continue;
				}

				// Import only accepts Uri sources, as DocumentScanner produces.
				if (!(entry.source instanceof Uri)) {
					throw new RuntimeException("This file is not a Uri.");
				}
				if (!copyUriToFile(activity, (Uri) entry.source, fileDest)) {
					break;
				}
			}
			if (i == entries.size()) {
				// We are done!
				activity.runOnUiThread(new DataImportRunnable(this, 0));
			}
		}

		/**
		 * Walks from the tree root through every segment but the last and returns (parent, file
		 * name): "cheats/a.pnach" gives the "cheats" node and "a.pnach". Returns null if a folder
		 * is missing; nothing is created.
		 */
		public final Pair<DocumentFile, String> resolveDocument(Context context, Uri treeUri, String relativePath) {
			String[] pathSegments = relativePath.split("/");

			DocumentFile node = DocumentFile.fromTreeUri(context, treeUri);

			// Find the parent document
			for (int i = 0; i < pathSegments.length - 1; i++) {
				node = node.findFile(pathSegments[i]);
				if (node == null) return null;
			}

			return new Pair<>(node, pathSegments[pathSegments.length - 1]);
		}

		// Opens the source file and copies its contents to the destination. Returns true on success.
		public final boolean copyFileToDocument(Activity activity, File sourceFile, DocumentFile parent, String filename, DocumentFile destination) {
			ContentResolver resolver = activity.getContentResolver();
			try {
				try (InputStream in = new FileInputStream(sourceFile)) {
					// Delete the existing file
					if (destination != null && !destination.delete()) {
						// Thrown inside the outer try, so it ends in the error dialog and a false
						// return.
						throw new RuntimeException("Failed to delete " + destination.getUri());
					}
					// Create the destination file
					DocumentFile newFile = parent.createFile("application/octet-stream", filename);
					// No document was created: ends in the error toast like the other failures.
					if (newFile == null) throw new IOException("Failed to create " + filename);
					try (OutputStream out = resolver.openOutputStream(newFile.getUri(), "w")) {
						// 1 << 19 = 524288 bytes, a 512 KiB copy buffer.
						byte[] buf = new byte[1 << 19];
						int bytesRead;
						while ((bytesRead = in.read(buf)) > 0) {
							out.write(buf, 0, bytesRead);
						}
						out.flush();
						Log.i("DataImporter", String.format("Exported %s to %s", sourceFile.getName(), newFile.getUri()));
					} catch (Exception e) {
						e.printStackTrace();
						// A failure while writing removes the partial document, then reports like
						// open failures.
						newFile.delete();
						throw e;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				activity.runOnUiThread(new DialogRunnable(this, activity, filename));
				return false;
			}
			return true;
		}

		// Opens the source Uri, and copies its contents to the destination File. Returns true on success.
		public final boolean copyUriToFile(Activity activity, Uri src, File dest) {
			ContentResolver resolver = activity.getContentResolver();
			// Only IOException is caught below; other exceptions from opening or copying reach the
			// caller.
			try (InputStream in = resolver.openInputStream(src)) {
				try (OutputStream out = new FileOutputStream(dest)) {
					byte[] buf = new byte[1 << 19];
					int bytesRead;
					while ((bytesRead = in.read(buf)) > 0) {
						out.write(buf, 0, bytesRead);
					}
					out.flush();
					Log.i("DataImporter", String.format("Imported %s to %s", src, dest.getPath()));
				} catch (IOException e) {
					// A failure while writing removes the partial file, then reports like open
					// failures.
					dest.delete();
					throw e;
				}
			} catch (IOException e) {
				activity.runOnUiThread(() -> Toast.makeText(activity, String.format("Failed to copy '%s'. Import cancelled.", dest.getName()), Toast.LENGTH_LONG).show());
				// Kind 1 on failure, where exportToTree posts kind 0 on completion.
				activity.runOnUiThread(new DataImportRunnable(this, 1));
				return false;
			}

			return true;
		}
	}

	public static final class FileScanner {
		/**
		 * One list per CATEGORIES entry.
		 */
		public final List<FileEntry>[] buckets = new List[CATEGORIES.length];

		public FileScanner() {
			for (int i = 0; i < buckets.length; i++) {
				buckets[i] = new ArrayList<>();
			}
		}

		// Adds to the categorized buckets as we scan.
		public final void categorize(File file, String path) {
			for (int i = 0; i < CATEGORIES.length; i++) {
				Category category = CATEGORIES[i];
				if (!path.startsWith(category.folder + "/")) continue;
				// Only the file name is tested against the patterns; the folder was checked by
				// prefix above.
				String filename = file.getName();
				boolean valid = false;
				for (String pattern : category.patterns) {
					if (filename.matches(pattern)) {
						valid = true;
						break;
					}
				}
				if (valid) {
					buckets[i].add(new FileEntry(file, path, file.length()));
					// The break keeps each file in at most one bucket.
					break;
				}
			}
		}

		// Recursively fills out the category buckets with file entries
		public final void scanDirectory(String parentPath, final String prefix) {
			// Paths are relative: with an empty prefix, folder "memcards" keeps its name and its
			// file "Mcd001.ps2" becomes "memcards/Mcd001.ps2".
			try {
				File userFolder = new File(parentPath);
				if (!userFolder.exists()) return;
				File[] children = userFolder.listFiles();
				// listFiles returns null when the folder cannot be listed; that folder is then
				// skipped.
				if (children == null) return;
				for (File file : children) {
					// Catching per child keeps one failing entry from ending the scan of its
					// siblings.
					try {
						String path = TextUtils.isEmpty(prefix) ? file.getName() : (prefix + "/" + file.getName());
						if (file.isDirectory()) {
							scanDirectory(file.getPath(), path);
						} else if (file.isFile()) {
							categorize(file, path);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Scans a document tree into the category buckets
	public static final class DocumentScanner {
		public final Uri treeUri;
		public final List<FileEntry>[] buckets;

		public DocumentScanner(Context context, Uri treeUri) {
			this.treeUri = treeUri;

			// Same layout as FileScanner.buckets, indexed like CATEGORIES.
			buckets = new List[CATEGORIES.length];
			for (int i = 0; i < buckets.length; i++) {
				buckets[i] = new ArrayList<>();
			}
		}

		public final void scanDocuments(DocumentFile node, final String prefix) {
			try {
				for (DocumentFile docFile : node.listFiles()) {
					try {
						String docPath = docFile.getName();
						String entryPath = TextUtils.isEmpty(prefix) ? docPath : (prefix + "/" + docPath);
						if (docFile.isDirectory()) {
							scanDocuments(docFile, entryPath);
						} else {
							Uri fileUri = docFile.getUri();
							long fileSize = docFile.length();
							for (int i = 0; i < CATEGORIES.length; i++) {
								Category category = CATEGORIES[i];
								if (!entryPath.startsWith(category.folder + "/")) continue;
								boolean valid = false;
								for (String pattern : category.patterns) {
									// Matches the whole relative path; the leading ".*" in every
									// pattern makes this the same as testing the name's extension.
									if (entryPath.matches(pattern)) {
										valid = true;
										break;
									}
								}
								if (valid) {
									buckets[i].add(new FileEntry(fileUri, entryPath, fileSize));
									break;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
