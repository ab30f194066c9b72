/*
 * Fetches a font family's files on a new thread and reuses any that are already in the app cache
 * directory. It builds the Typeface from the first URL's file and posts it to the callback through
 * a Handler on the main looper. download() streams each file into a side file and renames it into
 * place only after a full copy, so the exists() check in loadFont only finds finished downloads.
 */
package so.plotline.insights.Helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads a font family's files into the cache directory off the main thread, and calls back
 * once on the main thread. A failed download calls back with Typeface.DEFAULT.
 */
public class FontLoader {

    public interface FontLoadCallback {
        void onFontLoaded(Typeface tf);
    }

    public static void loadFont(final Context context, final String family, final List<String> urls, final FontLoadCallback callback) {
        // The Handler is bound to the main looper rather than the caller's, so loadFont can be
        // called from any thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Typeface typeface;
                try {
                    File first = null;
                    for (String url : urls) {
                        // The cache name is the family plus the hex of the URL's hash code. For
                        // example, family Sans with a hash of 255 gives Sans-ff, and a hash of -1
                        // gives Sans-ffffffff.
                        File file = new File(context.getCacheDir(), family + "-" + Integer.toHexString(url.hashCode()));
                        // A file already in the cache is reused
                        if (!file.exists())
                            download(url, file);
                        // Only the first URL's file becomes the typeface. Later URLs are still
                        // downloaded and cached.
                        if (first == null)
                            first = file;
                    }
                    typeface = Typeface.createFromFile(first);
                } catch (Exception e) {
                    // One failed URL among several is enough to fall back to Typeface.DEFAULT. Any
                    // Exception still leads to exactly one posted callback.
                    typeface = Typeface.DEFAULT;
                }
                final Typeface result = typeface;
                // The callback runs on the main thread, so it may touch views.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFontLoaded(result);
                    }
                });
            }
        }).start();
    }

    /**
     * Writes to a temporary file first, so that a broken download is never taken as cached.
     */
    private static void download(String url, File file) throws Exception {
        // The .part name sits next to the final file, and a new attempt truncates any earlier
        // leftover.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // An HTTP error status makes getInputStream throw before the output stream opens, so a 404
        // creates neither the .part file nor the cached file.
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
        } finally {
            connection.disconnect();
        }
        // renameTo reports failure only by returning false. Turning that into an exception lets
        // loadFont fall back to Typeface.DEFAULT.
        if (!part.renameTo(file))
            throw new IOException("Cannot move " + part + " to " + file);
    }
}
