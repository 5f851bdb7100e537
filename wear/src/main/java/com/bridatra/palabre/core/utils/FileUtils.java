/*
 * Manages the image cache under files/bitmaps/. It builds each URL's file path from its MD5,
 * copies an incoming stream into that file, and deletes cached files older than two days.
 */
package com.bridatra.palabre.core.utils;

import android.content.Context;

import com.bridatra.palabre.common.Md5Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class FileUtils {

    public static final String DATA_PATH = "/bitmaps/";
    private static String TAG = FileUtils.class.getSimpleName();

    /**
     * Copies the stream to the path in 1024-byte chunks and closes the input in the outer finally.
     * Errors are printed rather than thrown, so the caller cannot tell whether the file was fully
     * written.
     */
    public static void saveInputStreamToFile(InputStream inputStream, String inFilePath) {
        InputStream in = inputStream;
        try {
            File file = new File(inFilePath);
            // FileOutputStream replaces an existing file and throws FileNotFoundException if the
            // bitmaps folder is missing; the service creates the folder before calling.
            OutputStream out = new FileOutputStream(file);

            try {
                try {
                    byte buf[] = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }

                    out.flush();
                } finally {
                    // Closing in a finally releases the output file even when a read or write
                    // throws.
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String getPathForImage(Context context, String url) {
        // The file name is Md5Utils.md5(url) under files/bitmaps/, the same path the service
        // writes to.
        return context.getFilesDir() + DATA_PATH + Md5Utils.md5(url);
    }

    /**
     * Deletes files in the cache folder last modified more than two days before now, and skips a
     * missing folder. Example: at 1,000,000,000 ms the cutoff is 1,000,000,000 − 172,800,000 =
     * 827,200,000 ms, so a file modified at 800,000,000 ms is deleted.
     */
    public static void cleanImageCache(Context context) {
        File dataDir = new File(context.getFilesDir() + DATA_PATH);
        long twoDaysAgoMillis = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2L);
        if (dataDir.isDirectory()) {
            for (File articleFile : dataDir.listFiles()) {
                if (articleFile.lastModified() < twoDaysAgoMillis) {
                    articleFile.delete();
                }
            }
        }
    }

}
