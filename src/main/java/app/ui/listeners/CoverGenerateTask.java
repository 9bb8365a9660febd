/*
 * Builds a cover image for a game path through GameListEntry.generateCover on a background thread,
 * stores it in an LruCache under key when a cache is given, and sets it on an ImageView held only
 * weakly.
 */
package app.ui.listeners;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import xyz.calvevia.android.GameListEntry;

public final class CoverGenerateTask extends AsyncTask
{
    public final Context context;
    public final LruCache<String, Bitmap> cache;
    /**
     * Weak so the task does not keep a closed view alive; a cleared reference means the result is
     * simply not shown.
     */
    public final WeakReference<ImageView> imageView;
    public final String key;
    public final String path;

    public CoverGenerateTask(Context context, LruCache<String, Bitmap> cache, ImageView imageView, String key, String path)
    {
        this.context = context;
        this.cache = cache;
        this.imageView = new WeakReference<ImageView>(imageView);
        this.key = key;
        this.path = path;
    }

    @Override
    public final Object doInBackground(Object[] params)
    {
        Bitmap bitmap = null;
        try
        {
            // The path comes from the constructor rather than from the execute arguments.
            bitmap = GameListEntry.generateCover(this.context, this.path);
            if (this.cache != null)
            {
                // Locks on the cache object so this put is serialized with other code, such as
                // CoverDecodeTask, that synchronizes on the same cache.
                synchronized (this.cache)
                {
                    this.cache.put(this.key, bitmap);
                }
            }
        }
        catch (Exception e)
        {
            // Failures are printed and turned into a null result, which clears the image in
            // onPostExecute.
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    @Override
    public final void onPostExecute(Object objectBitmap)
    {
        Bitmap bitmap = (Bitmap) objectBitmap;
        ImageView imageView = this.imageView.get();
        if (imageView != null)
            imageView.setImageBitmap(bitmap);
    }
}
