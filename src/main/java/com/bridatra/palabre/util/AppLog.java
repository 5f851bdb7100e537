/*
 * A process-wide static logger whose level methods all pass through write. write drops a line
 * unless logging is switched on and the line's level reaches the threshold. A kept line goes to
 * the device log with any stack trace appended, to the file logger when one is set, and, for error
 * lines with mirroring on, to ErrorLogger. The settings live in static fields, so each setter
 * affects every caller at once, and nothing is written until setLoggingEnabled(true) is called.
 */
package com.bridatra.palabre.util;

import android.util.Log;

import com.levelupstudio.logutils.FLogLevel;
import com.levelupstudio.logutils.FileLogger;
import com.reporting.log.ErrorLogger;

/**
 * The app's log: lines go to the device log and, once set, to the file logger, from the chosen level up.
 * With mirroring on, errors also go to the crash reporter.
 */
public class AppLog {

    private static boolean loggingEnabled = false;
    private static boolean mirrorEnabled = false;
    private static FLogLevel logLevel = FLogLevel.I;
    private static FileLogger fileLogger;

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static boolean isLoggingReady() {
        return loggingEnabled;
    }

    public static boolean isEnabled() {
        return loggingEnabled;
    }

    /**
     * Lets callers skip building debug text: true only when logging is on and the threshold is D
     * or a level declared before it.
     */
    public static boolean isDebugEnabled() {
        return loggingEnabled && logLevel.compareTo(FLogLevel.D) <= 0;
    }

    public static void setLogLevel(FLogLevel level) {
        logLevel = level;
    }

    public static void setFileLogger(FileLogger logger) {
        fileLogger = logger;
    }

    public static FileLogger getFileLogger() {
        return fileLogger;
    }

    public static void setMirrorEnabled(boolean enabled) {
        mirrorEnabled = enabled;
    }

    /**
     * Same level and path as info.
     */
    public static void log(String tag, String message) {
        write(FLogLevel.I, tag, message, null);
    }

    public static void debug(String tag, String message) {
        write(FLogLevel.D, tag, message, null);
    }

    public static void debugWithThrowable(String tag, String message, Throwable t) {
        write(FLogLevel.D, tag, message, t);
    }

    public static void info(String tag, String message) {
        write(FLogLevel.I, tag, message, null);
    }

    public static void infoWithThrowable(String tag, String message, Throwable t) {
        write(FLogLevel.I, tag, message, t);
    }

    public static void warn(String tag, String message) {
        write(FLogLevel.W, tag, message, null);
    }

    public static void warnWithThrowable(String tag, String message, Throwable t) {
        write(FLogLevel.W, tag, message, t);
    }

    public static void error(String tag, String message) {
        write(FLogLevel.E, tag, message, null);
    }

    public static void errorWithThrowable(String tag, String message, Throwable t) {
        write(FLogLevel.E, tag, message, t);
    }

    /**
     * Same as errorWithThrowable.
     */
    public static void exception(String tag, String message, Throwable t) {
        write(FLogLevel.E, tag, message, t);
    }

    private static void write(FLogLevel level, String tag, String message, Throwable t) {
        if (!loggingEnabled || level.compareTo(logLevel) < 0)
            return;
        // The stack trace is joined after a newline, so the device log gets one entry that holds
        // both.
        Log.println(priority(level), tag, message + (t == null ? "" : '\n' + Log.getStackTraceString(t)));
        if (fileLogger != null)
            fileLogger.log(level, tag, message, t);
        // Only the tag and message reach ErrorLogger; the throwable goes only to the device log
        // and the file logger.
        if (mirrorEnabled && level == FLogLevel.E)
            ErrorLogger.log(tag + ": " + message);
    }

    private static int priority(FLogLevel level) {
        switch (level) {
            case V: return Log.VERBOSE;
            case D: return Log.DEBUG;
            case W: return Log.WARN;
            case E: return Log.ERROR;
            // I, and any level not listed above, maps to INFO.
            default: return Log.INFO;
        }
    }
}
