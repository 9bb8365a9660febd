package app.ui.listeners;

import java.nio.file.Path;

import xyz.calvevia.android.NativeLibrary;

public final class GameInfo {
    public int crc;
    public String path;
    public String region;
    public String serial;
    public String title;

    /**
     * A crc of 0 marks an unknown game: there is no pnach path and null is returned.
     */
    public final Path getPnachPath() {
        return this.crc != 0 ? NativeLibrary.getPnachPath(this.crc) : null;
    }

    /**
     * Also false without a title, even when the crc is known.
     */
    public final boolean hasPnach() {
        return this.crc != 0 && this.title != null;
    }

    public GameInfo(String serial, String title, String path, int crc, String region) {
        this.serial = serial;
        this.title = title;
        this.path = path;
        this.crc = crc;
        this.region = region;
    }
}
