/*
 * Keeps one CSV log writer for the whole process and names its file after the device maker, model
 * and API level. getInstance creates the writer on its first call and returns that same instance
 * on every later call. getApplicationTag supplies an application tag that contains the app's
 * version code.
 */
package com.bridatra.palabre.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.levelupstudio.logutils.FileLogger;

import java.io.File;
import java.io.IOException;

public class CsvFileLogger extends FileLogger {

    private Context context;

    private final static String TAG = CsvFileLogger.class.getSimpleName();

    private CsvFileLogger(Context context, File logFile) throws IOException {
        super(logFile);
        this.context = context;
    }

    private static boolean debugEnabled = false;

    private static CsvFileLogger instance;

    private static long lastWriteTime;

    /**
     * Only the context and file from the first successful call are used, and later calls ignore
     * their arguments. If the constructor throws IOException, the error is logged and null is
     * returned, and the next call tries to create the writer again.
     */
    public static CsvFileLogger getInstance(Context context, File logFile) {
        if (instance == null)
            try {
                instance = new CsvFileLogger(context, logFile);
            } catch (IOException e) {
                Log.e(TAG, "IOException: " + e.getMessage(), e);
            }
        return instance;
    }

    public static File getLogFile(Context context) {
        // Only the first letter of the maker name is capitalised. For example, with maker "acme",
        // model "M1" and API 28, the file is "Acme - M1 - API28.csv" in the app's external files
        // directory.
        char[] manufacturer = Build.MANUFACTURER.toCharArray();
        manufacturer[0] = Character.toUpperCase(manufacturer[0]);
        String filename = (new String(manufacturer)) + " - " + Build.MODEL + " - API" + android.os.Build.VERSION.SDK_INT;
        return new File(context.getExternalFilesDir(null).getAbsolutePath() + File.separator + filename + ".csv");
    }

    @Override
    public String getApplicationTag() {
        // If the package lookup fails, the tag becomes "Palabre(???)". The error is logged only
        // when AppLog reports that logging is ready.
        try {
            return "Palabre(" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            if (AppLog.isLoggingReady()) {
                AppLog.errorWithThrowable(TAG, "NameNotFoundException: " + e.getMessage(), e);
            }
        }
        return "Palabre(???)";
    }
}
