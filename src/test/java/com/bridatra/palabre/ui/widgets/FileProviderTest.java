/*
 * Writes a 3-byte PNG into the app's external files directory and a one-byte file just outside it,
 * then reads both through the content resolver. The file inside must come back with the image/png
 * type and all three bytes. A name that climbs out of the directory must fail with
 * FileNotFoundException.
 */
package com.bridatra.palabre.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The plain Application class replaces the app's own here, so the app's own application class is
 * not created for this test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileProviderTest {

    @Test
    public void servesFilesOfTheExternalFilesDirAndNothingOutsideIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = app.getExternalFilesDir(null);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "image_share.png"))) {
            out.write(new byte[]{1, 2, 3});
        }
        // The file sits in the parent of the external files directory, next to it rather than in
        // it.
        File outside = new File(dir.getParentFile(), "secret.png");
        try (FileOutputStream out = new FileOutputStream(outside)) {
            out.write(4);
        }
        ContentResolver resolver = app.getContentResolver();
        Uri shared = Uri.parse(FileProvider.CONTENT_URI + "image_share.png");
        assertEquals("image/png", resolver.getType(shared));
        try (InputStream in = resolver.openInputStream(shared)) {
            // Three bytes available matches the three bytes written above.
            assertEquals(3, in.available());
        }
        try {
            // %2F is an encoded slash, so this last segment decodes to ../secret.png, which points
            // at the file outside the directory.
            resolver.openInputStream(Uri.parse(FileProvider.CONTENT_URI + "..%2Fsecret.png"));
            fail("a file outside the external files directory was served");
        } catch (FileNotFoundException expected) {
        }
    }
}
