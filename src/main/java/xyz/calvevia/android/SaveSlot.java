/*
 * Describes one game's save-state slots and loads their preview screenshots. listSlots asks
 * NativeLibrary for eleven indexed paths and builds a SaveSlot for each, with a null path and a
 * "not present" info string where no file exists. A slot's path then drives deleteFile,
 * getSlotName and loadScreenshot, and deleteFile clears it so later calls see an empty slot.
 * loadScreenshot starts a ScreenshotLoader, which reads the bitmap off the UI thread, optionally
 * through a shared LruCache, and shows it only if the view's tag still holds the same path.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import xyz.calvevia.cturnip.R;

public final class SaveSlot
{
    public final int slotIndex;

    public final long fileSize;
    public final long lastModified;
    public final String title;
    /**
     * A null path marks a slot with no file; path and info are the only fields that deleteFile
     * changes.
     */
    public String path;
    public String info;

    public SaveSlot(int index, long size, long lastModified, String path, String title, String info) {
        this.slotIndex = index;
        this.fileSize = size;
        this.lastModified = lastModified;
        this.path = path;
        this.title = title;
        this.info = info;
    }

    public static List<SaveSlot> listSlots(@NonNull Context context, @NonNull String serial, int crc)
    {
        List<SaveSlot> saves = new ArrayList<>();
        // Full date plus medium-length time, in the device's default locale.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM);
        // Runs 0 to 10 inclusive, so eleven slots: index 0 gets the quick-save title and 1 to 10
        // get the numbered title.
        for (int i = 0; i <= 10; i++)
        {
            String savePath = NativeLibrary.getSaveStatePath(serial, crc, i).toString();
            File saveFile = new File(savePath);
            boolean saveExists = saveFile.exists();

            String title;
            if (i < 0)
                title = context.getString(R.string.save_slot_resume_save);
            else if (i > 0)
                title = context.getString(R.string.save_slot_n, i);
            else
                title = context.getString(R.string.save_slot_quick_save);

            // Absent slots get size and timestamp 0, so those two fields carry no meaning for
            // them.
            if (!saveExists) {
                saves.add(new SaveSlot(i, 0, 0, null, title, context.getString(R.string.save_slot_not_present)));
            } else {
                long timestamp = saveFile.lastModified();
                String date = dateFormat.format(new Date(timestamp));
                saves.add(new SaveSlot(i, saveFile.length(), timestamp, savePath, title, date));
            }
        }

        return saves;
    }

    public final boolean deleteFile(@NonNull Context context)
    {
        // Expects a non-null path (see hasPath), because path goes straight into the File
        // constructor.
        File saveFile = new File(path);
        if (!saveFile.exists())
            return false;

        boolean deleted = saveFile.delete();
        if (deleted) {
            // Clearing the path makes hasPath false and stops loadScreenshot from starting a
            // loader for this slot.
            path = null;
            info = context.getString(R.string.save_slot_not_present);
        }

        return deleted;
    }

    /**
     * Group 1 is the text before " (", group 2 is eight hex digits, and the last part is a
     * two-digit number or "resume"; the character before it is matched by an unescaped dot, so any
     * single character fits.
     */
    public static final Pattern savePattern = Pattern.compile("^([^ ]+) \\(([A-Fa-f0-9]{8})\\).([0-9]{2}|resume)\\.p2s$");

    @Nullable
    public final String getSlotName()
    {
        // Only the file name is matched, so "/x/GAME (0A1B2C3D).05.p2s" returns "GAME"; a name
        // that does not fit the pattern returns null.
        String filename = Paths.get(path).getFileName().toString();
        Matcher m = savePattern.matcher(filename);
        if (!m.matches())
            return null;

        return m.group(1);
    }

    public final void loadScreenshot(@NonNull ImageView image, @Nullable LruCache<String, Bitmap> cache)
    {
        // Locking on the view pairs with onPostExecute, so the tag check there and the reset here
        // cannot interleave.
        synchronized (image)
        {
            // clear the old image
            image.setImageDrawable(image.getContext().getDrawable(R.drawable.ic_placeholder));

            // using the tag to store the expected path on complete
            image.setTag(path);
            if (path != null)
            {
                ScreenshotLoader task = new ScreenshotLoader(image, cache, path);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
            }
        }
    }

    public final boolean hasPath()
    {
        return path != null;
    }

    public static final class ScreenshotLoader extends AsyncTask<String, Integer, Bitmap>
    {
        public WeakReference<ImageView> viewRef;
        public LruCache<String, Bitmap> cache;
        public String path;

        public ScreenshotLoader(@NonNull ImageView view, @Nullable LruCache<String, Bitmap> cache, @NonNull String path) {
            this.viewRef = new WeakReference<>(view);
            this.cache = cache;
            this.path = path;
        }

        @Nullable
        @Override
        public final Bitmap doInBackground(@NonNull String... params)
        {
            Bitmap screenshot;
            // Without a cache every call reads the screenshot from the save file again.
            if (cache == null)
            {
                // no cache, just get the image
                screenshot = NativeLibrary.readSaveStateScreenshot(path);
            }
            else
            {
                // The lock is held only for lookups, so a slow native read does not block other
                // loaders that use the same cache.
                synchronized (cache)
                {
                    Bitmap cached = cache.get(path);
                    if (cached != null)
                        return cached;
                }

                // load the screenshot
                screenshot = NativeLibrary.readSaveStateScreenshot(path);
                // A failed read is not cached, so a later load retries it.
                if (screenshot == null)
                    return null;

                // Two loaders for the same path may both read the file; the second check keeps the
                // first bitmap stored, so both return the same cached object.
                synchronized (cache)
                {
                    Bitmap cached = cache.get(path);
                    if (cached != null) {
                        // another thread cached it meanwhile, use that one
                        screenshot = cached;
                    }
                    else {
                        cache.put(path, screenshot);
                    }
                }
            }
            return screenshot;
        }

        @Override
        public final void onPostExecute(@Nullable Bitmap bitmap)
        {
            if (bitmap == null) {
                return;
            }

            // The view is held weakly, so a pending task does not keep a discarded view alive.
            ImageView image = viewRef.get();
            if (image == null)
                return;

            synchronized (image)
            {
                // did the path change while we were loading?
                if (path.equals(image.getTag())) {
                    image.setImageBitmap(bitmap);
                }
            }
        }
    }
}
