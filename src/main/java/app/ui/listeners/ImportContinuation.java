/*
 * Resumes an export after the overwrite prompt: it copies the pending entry over the existing
 * document and, on success, restarts exportToTree at the next index. Every field is captured when
 * the prompt is built, so index, pair and document must describe the entry that raised it.
 */
package app.ui.listeners;

import android.app.Activity;
import android.net.Uri;

import java.io.File;
import java.util.Objects;

import app.ui.listeners.DataImporter.FileEntry;
import app.ui.listeners.DataImporter.ImportTask;
import android.util.Pair;
import androidx.documentfile.provider.DocumentFile;

public final class ImportContinuation implements Runnable{
    public final ImportTask task;
    public final Activity activity;
    public final FileEntry entry;
    public final Pair<DocumentFile, String> pair;
    public final DocumentFile document;
    public final Uri uri;
    public final int index;
    public final OverwriteDialogBinding binding;

    public ImportContinuation(ImportTask task, Activity activity, FileEntry entry, Pair<DocumentFile, String> pair, DocumentFile document, Uri uri, int index, OverwriteDialogBinding binding) {
        this.task = task;
        this.activity = activity;
        this.entry = entry;
        this.pair = pair;
        this.document = document;
        this.uri = uri;
        this.index = index;
        this.binding = binding;
    }

    @Override
    public void run() {
        Objects.requireNonNull(task);
        Object source = entry.source;
        // Only File sources can be exported; any other source type throws instead of being
        // skipped.
        if(source instanceof File) {
            if(task.copyFileToDocument(activity, (File) source, pair.first, pair.second, document)) {
                // With the apply-to-remaining box checked, overwrite becomes false while
                // ignoreIfExists is true, so later existing documents are replaced without asking;
                // unchecked, the next conflict prompts again. For example, after copying entry 3
                // the export resumes at 4.
                task.exportToTree(activity, uri, index + 1, !binding.applyToRemaining.isChecked(), true);
                return;
            }
            // On failure copyFileToDocument has already posted its error dialog runnable, so the
            // export simply stops.
            return;
        }
        throw new RuntimeException("This file is not a path");
    }
}
