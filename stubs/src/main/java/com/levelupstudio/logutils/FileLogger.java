// Stand-in for the maker's logging library (com.levelupstudio.logutils), which isn't served: appends log lines to a
// CSV file (time, application tag, level, tag, message).
package com.levelupstudio.logutils;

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

    public FileLogger(File file) throws IOException {
        this.file = file;
        this.writer = new FileWriter(file, true);
    }

    public abstract String getApplicationTag();

    public File getFile() {
        return file;
    }

    public synchronized void log(FLogLevel level, String tag, String message, Throwable t) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try {
            writer.write(time + "," + getApplicationTag() + "," + level + "," + tag + ",\"" + String.valueOf(message).replace("\"", "\"\"") + "\"\n");
            if (t != null)
                t.printStackTrace(new PrintWriter(writer));
            writer.flush();
        } catch (IOException ignored) {
        }
    }
}
