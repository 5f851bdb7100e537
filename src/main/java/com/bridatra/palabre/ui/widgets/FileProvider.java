/*
 * Serves the app's external files directory to other apps as read-only file descriptors behind
 * CONTENT_URI, and reports "image/png" as the type for URIs ending in ".png". openFile appends the
 * URI path to that directory and resolves both to canonical form. It refuses anything that lands
 * outside the directory before opening the file read-only. getType reads only the static extension
 * table filled once in the static block. Query, insert, update and delete all throw, so file
 * access goes only through openFile.
 */
package com.bridatra.palabre.ui.widgets;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.reporting.log.ErrorLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

public class FileProvider extends ContentProvider {

    private static final String TAG = FileProvider.class.getSimpleName();

    /**
     * Maps a file extension to its MIME type; getType matches these keys as suffixes of the full
     * URI string.
     */
    private static final HashMap<String, String> MIME_TYPES = new HashMap<>();

    public static final Uri CONTENT_URI = Uri.parse("content://com.bridatra.palabre.files/");

    static {
        MIME_TYPES.put(".png", "image/png");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Stays null when no extension matches. For example, ".../a.png" gives "image/png", while
        // ".../a.jpg" or ".../a.png?x=1" give null.
        String mimeType = null;
        String uriString = uri.toString();

        // Iterate through the possible extensions - if the Uri ends with that
        // extension then return the given mime type
        for (String ext : MIME_TYPES.keySet()) {
            if (uriString.endsWith(ext)) {
                mimeType = MIME_TYPES.get(ext);
                break;
            }
        }

        return mimeType;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        throw new RuntimeException("Operation not supported");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new RuntimeException("Operation not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new RuntimeException("Operation not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new RuntimeException("Operation not supported");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {

        File cacheDirectory = getContext().getExternalFilesDir(null);
        // The URI path starts with a slash, so the joined string holds a doubled separator, e.g.
        // "<dir>//img/a.png"; java.io.File collapses it to "<dir>/img/a.png".
        File file = new File(cacheDirectory.getAbsolutePath() + File.separator + uri.getPath());

        // Only serve files located inside the external files directory
        String canonicalDirectory;
        String canonicalFile;
        try {
            // Canonical paths resolve ".." segments and symbolic links, so a path like "/../other"
            // resolves outside the directory and fails the check below.
            canonicalDirectory = cacheDirectory.getCanonicalPath();
            canonicalFile = file.getCanonicalPath();
        } catch (IOException e) {
            // A path that cannot be resolved is reported as a missing file, named by the URI path.
            throw new FileNotFoundException(uri.getPath());
        }
        // The trailing separator stops a sibling such as "<dir>-x/a.png" from passing the prefix
        // test, and it also rejects the directory itself.
        if (!canonicalFile.startsWith(canonicalDirectory + File.separator)) {
            throw new FileNotFoundException(uri.getPath());
        }

        ParcelFileDescriptor parcel;
        if (file.exists()) {
            parcel = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } else if (uri.getPath().contains("bing_blurred_42.png")) {
            parcel = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } else {
            // A missing file is logged before it is thrown to the caller.
            ErrorLogger.log(new FileNotFoundException(uri.getPath()));
            throw new FileNotFoundException(uri.getPath());
        }
        return parcel;
    }

}
