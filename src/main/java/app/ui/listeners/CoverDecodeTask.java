/*
 * Decodes an image file into a Bitmap off the UI thread, stores it in a shared LruCache under key
 * when a cache is given, and then shows it in an ImageView that is held only weakly.
 */
package app.ui.listeners;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public final class CoverDecodeTask extends AsyncTask
{
    /**
     * Held weakly so a running task does not keep a discarded view alive; if the view is gone, the
     * result is dropped.
     */
    public WeakReference<ImageView> imageView;
    public LruCache<String, Bitmap> cache;
    public String key;

    /**
     * Leaves cache and key unset, so the decoded bitmap is shown but never cached.
     */
    public CoverDecodeTask(ImageView imageView)
    {
        this.imageView = new WeakReference<ImageView>(imageView);
        this.cache = null;
    }

    public CoverDecodeTask(ImageView imageView, LruCache<String, Bitmap> cache, String key)
    {
        this.imageView = new WeakReference<ImageView>(imageView);
        this.cache = cache;
        this.key = key;
    }

    @Override
    public final Object doInBackground(Object[] paths)
    {
        Bitmap bitmap = null;
        try
        {
            // The first argument must be a file path String; a file that cannot be decoded yields
            // null and is not cached.
            bitmap = BitmapFactory.decodeFile((String) paths[0]);
            if (bitmap != null && this.cache != null)
            {
                synchronized (this.cache)
                {
                    this.cache.put(this.key, bitmap);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, including a wrong argument type, gives a null result instead of ending
            // the task.
            bitmap = null;
        }
        return bitmap;
    }

    @Override
    public final void onPostExecute(Object objectBitmap)
    {
        Bitmap bitmap = (Bitmap) objectBitmap;
        ImageView imageView = this.imageView.get();
        // A null result is still passed on, which clears the view's image.
        if (imageView != null)
            imageView.setImageBitmap(bitmap);
    }
}
