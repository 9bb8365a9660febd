/*
 * Describes one memory card entry by name, path, folder flag and byte size, gives it a one-line
 * label, and orders cards by name alone.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.text.format.Formatter;

/**
 * A memory card in the memory card folder: a file of a fixed size, or a folder.
 */
public final class MemoryCardInfo implements Comparable<MemoryCardInfo> {
    public final String name;
    public final String path;
    public final boolean folder;
    public final long size;

    public MemoryCardInfo(String name, String path, boolean folder, long size) {
        this.name = name;
        this.path = path;
        this.folder = folder;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public String getDescription(Context context) {
        // Folders show the word folder and ignore size; files show the size as the context's
        // locale formats it.
        return FileHelper.format("%s (%s)", name, folder ? "folder" : Formatter.formatShortFileSize(context, size));
    }

    @Override
    public int compareTo(MemoryCardInfo other) {
        // Case-sensitive name order only, so two entries with equal names but different paths
        // compare as equal.
        return name.compareTo(other.name);
    }
}
