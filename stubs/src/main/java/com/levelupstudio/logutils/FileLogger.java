// Stand-in for the file logger of the com.levelupstudio.logutils library (not served): appends one CSV line per entry
// (time, application tag, level, tag, message) to the file it is given.
package com.levelupstudio.logutils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class FileLogger {

    private final File file;
    private final Writer writer;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /** Opens the file for appending; throws if it can't be written (a folder, say). */
    public FileLogger(File file) throws IOException {
        this.file = file;
        File parent = file.getParentFile();
        if (parent != null) parent.mkdirs();
        this.writer = new FileWriter(file, true);
    }

    /** Written in every line, to tell which build wrote it. */
    public abstract String getApplicationTag();

    public File getFile() {
        return file;
    }

    public synchronized void log(FLogLevel level, String tag, String message, Throwable t) {
        String text = message == null ? "" : message;
        if (t != null) text += "\n" + Log.getStackTraceString(t);
        try {
            writer.write(cell(timeFormat.format(new Date())) + "," + cell(getApplicationTag()) + "," + level + ","
                    + cell(tag) + "," + cell(text) + "\n");
            writer.flush();
        } catch (IOException e) {
            Log.w("FileLogger", "can't write " + file, e);
        }
    }

    private static String cell(String s) {
        return "\"" + (s == null ? "" : s.replace("\"", "\"\"")) + "\"";
    }
}
