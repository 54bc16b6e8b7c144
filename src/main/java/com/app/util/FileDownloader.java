/*
 * Downloads a URL to a file on one background thread that all callers share, so downloads run one
 * after another in the order they are queued. downloadAsync queues the work, and download writes
 * the response body to directory/name. The result path, or null, is then posted back to the main
 * looper.
 */
package com.app.util;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a file off the main thread and reports its path, or null on failure, on the main
 * thread.
 */
public final class FileDownloader {

    /**
     * One shared instance, so every caller queues on the same thread.
     */
    private static final FileDownloader INSTANCE = new FileDownloader();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public interface Callback {
        void onDownloaded(String path);
    }

    public static FileDownloader getInstance() {
        return INSTANCE;
    }

    public void downloadAsync(final String url, final String directory, final String name, final Callback callback) {
        // Created on the calling thread but bound to the main looper, so the callback runs on the
        // main thread whichever thread called.
        final Handler main = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            String path = download(url, new File(directory, name));
            main.post(() -> callback.onDownloaded(path));
        });
    }

    private static String download(String url, File target) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200, including redirects and 204, counts as failure and writes
            // no file.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // Creates the folder if needed. Its result isn't checked, so a failure surfaces as an
            // exception when the file is opened.
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                    out.write(buffer, 0, read);
                }
            }
            return target.getAbsolutePath();
        } catch (Exception e) {
            Logger.logException("", e);
            // Removes a partly written file, so a failed download leaves nothing behind.
            target.delete();
            return null;
        } finally {
            // connection is still null when parsing or opening the URL threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
