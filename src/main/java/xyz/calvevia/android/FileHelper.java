/*
 * Static helpers that read documents by Uri through the content resolver, name them and split off
 * extensions, plus locale-independent formatting. Each reader closes its stream. It returns null
 * instead of throwing when the document can't be opened or read.
 */
package xyz.calvevia.android;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * File and string helpers shared by the screens.
 */
public final class FileHelper {
    private FileHelper() {
    }

    /** Formats with a fixed locale, so numbers in keys and file names never change with the language. */
    public static String format(String format, Object... args) {
        // With Locale.US, %.1f of 3.0 gives "3.0" even where the device language would write
        // "3,0".
        return String.format(Locale.US, format, args);
    }

    public static String getDocumentNameFromUri(Context context, Uri uri) {
        // Plain file Uris are named from their path. Others ask the provider for the display name,
        // falling back to the last path segment when the query fails or returns no row.
        if ("file".equals(uri.getScheme()))
            return new File(uri.getPath()).getName();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst())
                return cursor.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uri.getLastPathSegment();
    }

    /** The part after the last dot of the name, or "" when there is none. */
    public static String getPathExtension(String path) {
        // Only a dot after the last separator counts. "games/a.b.iso" gives "iso", while in
        // "dir.v2/game" the dot at 3 comes before the slash at 6, so the result is "".
        final int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        final int dot = path.lastIndexOf('.');
        return (dot > slash) ? path.substring(dot + 1) : "";
    }

    public static Bitmap loadBitmapFromUri(Context context, Uri uri) {
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            // Null when the stream can't be opened or its bytes aren't a decodable image.
            return (stream != null) ? BitmapFactory.decodeStream(stream) : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The text of the document, or null when it can't be read or is longer than maxSize bytes. */
    public static String readStringFromUri(Context context, Uri uri, int maxSize) {
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            if (stream == null)
                return null;
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int len;
            while ((len = stream.read(buffer)) > 0) {
                out.write(buffer, 0, len);
                // Checked after each chunk, so reading stops as soon as the limit is passed. With
                // maxSize 10000 the first 8192 bytes pass and the next chunk makes it return null;
                // exactly maxSize bytes is allowed.
                if (out.size() > maxSize)
                    return null;
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
