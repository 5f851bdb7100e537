/*
 * Copies files one folder level deep between the app's private data folders and matching folders
 * under backup in its external files folder. Each copy is flat: subfolders are skipped, same-named
 * files are overwritten, and a file that fails to copy is logged while the rest go on. A missing
 * source folder makes the call do nothing, so restoring before any export changes nothing.
 */
package com.bridatra.palabre.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Debug tools of the settings: copies of the app's preferences and databases in its external files folder
 * ("backup"), to be collected from there, and the databases copied back.
 */
public class StorageBackup {

    private static final String TAG = "StorageBackup";

    public static void exportPreferences(Context context) {
        File prefs = new File(context.getApplicationInfo().dataDir, "shared_prefs");
        copyFolder(prefs, backupFolder(context, "shared_prefs"));
    }

    public static void copyDatabasesToExternal(Context context) {
        copyFolder(databases(context), backupFolder(context, "databases"));
    }

    public static void restoreDatabases(Context context) {
        copyFolder(backupFolder(context, "databases"), databases(context));
    }

    private static File databases(Context context) {
        return new File(context.getApplicationInfo().dataDir, "databases");
    }

    private static File backupFolder(Context context, String name) {
        return new File(new File(context.getExternalFilesDir(null), "backup"), name);
    }

    private static void copyFolder(File from, File to) {
        File[] files = from.listFiles();
        if (files == null) {
            return;
        }
        // The target folder is created on demand; the result isn't checked, so a failure shows up
        // as per-file errors.
        to.mkdirs();
        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }
            try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(new File(to, file.getName()))) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // This goes through AppLog, so it is printed only when logging is enabled.
                AppLog.errorWithThrowable(TAG, "can't copy " + file, e);
            }
        }
    }
}
