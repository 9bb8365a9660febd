/*
 * Callback for when a cover download finishes.
 */
package xyz.calvevia.android;

/**
 * Told when a cover download has finished, so the covers on screen can be reloaded.
 */
public interface CoverDownloadHost {
    void onCoversDownloaded();
}
