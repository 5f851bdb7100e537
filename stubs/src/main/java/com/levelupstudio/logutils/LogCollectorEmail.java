// Stand-in for the log mailer of the com.levelupstudio.logutils library (not served): copies the logger's file to the
// file that is shared and opens the system's chooser with an e-mail that has it attached. Nothing is sent by itself.
package com.levelupstudio.logutils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LogCollectorEmail {

    private final Context context;
    private final String[] emails;
    private final String subject;
    private final String chooserTitle;
    private final String text;
    private final Uri attachment;

    public LogCollectorEmail(Context context, String[] emails, String subject, String chooserTitle, String text,
                             Uri attachment) {
        this.context = context;
        this.emails = emails;
        this.subject = subject;
        this.chooserTitle = chooserTitle;
        this.text = text;
        this.attachment = attachment;
    }

    /** {@code file} is the file behind the attachment's uri; the logger's entries are copied into it first. */
    public void sendMail(FileLogger logger, File file) {
        if (logger != null && !logger.getFile().equals(file)) {
            try (InputStream in = new FileInputStream(logger.getFile()); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } catch (IOException e) {
                Log.w("LogCollectorEmail", "can't copy the log to " + file, e);
            }
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/csv")
                .putExtra(Intent.EXTRA_EMAIL, emails)
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, text)
                .putExtra(Intent.EXTRA_STREAM, attachment)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(send, chooserTitle));
    }
}
