/*
 * Static file helpers. They write a bitmap or a stream to a path, turn a uri into a readable file
 * path by copying its content into the cache, store image bytes in ImageUtils' images folder, and
 * measure and format sizes. The copy and save helpers return nothing and log failures only when
 * AppLog is ready, so callers detect a failure by checking for the file, as getFilePath does.
 */
package com.bridatra.palabre.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * File helpers: bitmaps and streams saved to files, cached article images, sizes.
 */
public class FileUtils2 {

    private static final String TAG = "FileUtils2";

    public static void saveBitmap(Bitmap bitmap, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            if (AppLog.isLoggingReady()) AppLog.errorWithThrowable(TAG, "Can't save " + path, e);
        }
    }

    public static void copyStreamToFile(InputStream in, String path) {
        // Both streams are closed here, including the input the caller passed in.
        try (InputStream input = in; OutputStream out = new FileOutputStream(path)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        } catch (IOException e) {
            if (AppLog.isLoggingReady()) AppLog.errorWithThrowable(TAG, "Can't copy to " + path, e);
            // A partial copy is removed, so a failed copy leaves no file behind.
            new File(path).delete();
        }
    }

    /**
     * A file uri's own path; the content of any other uri is copied to the cache first.
     */
    public static String getFilePath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        // Every non-file uri uses this same cache name, so each call replaces the previous copy.
        String path = new File(context.getCacheDir(), "opened_file").getPath();
        try {
            copyStreamToFile(context.getContentResolver().openInputStream(uri), path);
        } catch (IOException e) {
            return null;
        }
        // copyStreamToFile reports no failure, so a missing file here means the copy failed.
        if (!new File(path).exists())
            return null;
        return path;
    }

    /**
     * Stores an article image under its name in the cached images folder; AppException when it can't.
     */
    public static void saveToExternalStorage(Context context, byte[] data, String fileName) throws AppException {
        File dir = ImageUtils.getImagesDir(context);
        // The result of mkdirs is not checked; if the folder can't be made, opening the file below
        // throws and becomes an AppException.
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
            out.write(data);
        } catch (IOException e) {
            throw new AppException("Can't save " + fileName + ": " + e.getMessage());
        }
    }

    public static long getDirectorySize(File dir) {
        long size = 0;
        // This is null for a non-folder or an unreadable folder, which then counts as 0 bytes.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files)
                size += file.isDirectory() ? getDirectorySize(file) : file.length();
        }
        return size;
    }

    /**
     * For example 268435456 gives "256 MB" (binary units), or "268 MB" in SI units.
     */
    public static String formatFileSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit)
            return bytes + " B";
        // Example: 1536 bytes in binary units gives exp = 1 and 1536 / 1024 = 1.5, which %.0f
        // rounds to "2 KB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        return String.format(Locale.US, "%.0f %sB", bytes / Math.pow(unit, exp), "KMGTPE".charAt(exp - 1));
    }
}
