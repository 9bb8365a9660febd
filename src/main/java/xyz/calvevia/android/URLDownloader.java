/*
 * Performs one blocking GET per call to get, keeps the whole body in data and reports success as a
 * boolean.
 */
package xyz.calvevia.android;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL with a plain HTTP GET and keeps the body. A null user agent sends the default one.
 */
public final class URLDownloader {
    public final String userAgent;
    public byte[] data = null;

    public URLDownloader(String userAgent) {
        this.userAgent = userAgent;
    }

    public boolean get(String url) {
        // Cleared first, so after any failed call getData returns null rather than an earlier
        // body.
        data = null;
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (userAgent != null)
                connection.setRequestProperty("User-Agent", userAgent);
            try {
                // Any status other than 200 counts as failure; the finally block still disconnects
                // on that early return.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return false;
                try (InputStream in = connection.getInputStream()) {
                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                    final byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) > 0)
                        out.write(buffer, 0, read);
                    data = out.toByteArray();
                }
            } finally {
                connection.disconnect();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public byte[] getData() {
        return data;
    }
}
