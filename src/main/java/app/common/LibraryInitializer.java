package app.common;

import android.content.Context;

/**
 * Sets up the library's state at the application's start: the time of the last crash is recorded.
 */
public class LibraryInitializer {

    public static void init(Context context) {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (!(handler instanceof CrashTimestampHandler))
            Thread.setDefaultUncaughtExceptionHandler(new CrashTimestampHandler(handler, context));
    }
}
