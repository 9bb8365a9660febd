/*
 * Holds one game's path, serial, title, CRC and cover path in mutable fields. getPnachPath asks
 * the native library for a pnach path only when the CRC is nonzero, and returns null otherwise.
 */
package app.ui.listeners;

import java.nio.file.Path;

import xyz.calvevia.android.NativeLibrary;

public final class GameInfo {
    public int crc;
    public String title;
    public String coverPath;
    public String path;
    public String serial;

    public final Path getPnachPath() {
        return this.crc != 0 ? NativeLibrary.getPnachPath(this.crc) : null;
    }

    /**
     * Also false without a serial, even when the crc is known.
     */
    public final boolean hasPnach() {
        return this.crc != 0 && this.serial != null;
    }

    public GameInfo(String path, String serial, String title, int crc, String coverPath) {
        this.path = path;
        this.serial = serial;
        this.title = title;
        this.crc = crc;
        this.coverPath = coverPath;
    }
}
