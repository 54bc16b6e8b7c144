package com.ads.interstitial;

import com.app.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

/**
 * The ads' cache folder: each ad's media file, with its config written beside it.
 */
public final class AdFiles {

    private AdFiles() { }

    /** The cache folder, under the app's cache (the process's temporary folder on Android). */
    public static String getCacheDir() {
        // The path is rebuilt on each call from java.io.tmpdir, and the folder is not created
        // here.
        return new File(System.getProperty("java.io.tmpdir"), "ads").getAbsolutePath();
    }

    /** An ad's file: named by the ad's id and its media id, with the suffix. */
    public static File getAdFile(String adId, InterstitialConfig config, String suffix) {
        // Ad "a1", media "m7" and suffix ".mp4" give "a1_m7.mp4". config must not be null.
        return new File(getCacheDir(), adId + "_" + config.getMediaId() + suffix);
    }

    private static File configFile(File adFile) {
        // "a1_m7.mp4" gives "a1_m7.mp4.config".
        return new File(adFile.getPath() + ".config");
    }

    /** Writes the config beside the ad's file, where it records the media path. */
    public static void writeConfig(File adFile, InterstitialConfig config) {
        // Any failure, a missing folder included, is logged and leaves no config; the caller is
        // not told.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(configFile(adFile)))) {
            out.writeObject(config);
        } catch (Exception e) {
            Logger.logException("", e);
        }
    }

    /** A downloaded file that is there and not empty. */
    public static boolean isValidFile(File file) {
        // A zero-byte file counts as not downloaded.
        return file.isFile() && file.length() > 0;
    }

    /** Deletes an ad's file and its config; true when nothing of it is left. */
    public static boolean delete(File adFile) {
        // The config's delete result is ignored, so the return reflects only the ad file.
        configFile(adFile).delete();
        return !adFile.exists() || adFile.delete();
    }

    /** Empties the cache folder once an ad is done with. */
    public static void cleanUp() {
        File[] files = new File(getCacheDir()).listFiles();
        if (files != null) {
            for (File file : files) {
                // Only direct children are removed. File.delete fails on a non-empty subfolder.
                file.delete();
            }
        }
    }
}
