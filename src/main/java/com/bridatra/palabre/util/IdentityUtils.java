package com.bridatra.palabre.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IdentityUtils {
    /**
     * Unique, anonymous user ID
     */
    private static UUID installId;

    /**
     * An unmeasured view is measured with the given specs and laid out at the origin. Otherwise
     * the size comes from the layout params, which must then be positive pixel sizes.
     */
    public static Bitmap captureView(View view, int widthSpec, int heightSpec) {
        Bitmap returnedBitmap;

        if (view.getMeasuredHeight() <= 0) {
            view.measure(widthSpec, heightSpec);

            returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

            Canvas c = new Canvas(returnedBitmap);

            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.draw(c);
        } else {
            returnedBitmap = Bitmap.createBitmap(view.getLayoutParams().width, view.getLayoutParams().height, Bitmap.Config.ARGB_8888);

            Canvas c = new Canvas(returnedBitmap);

            view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());

            view.draw(c);
        }

        return returnedBitmap;
    }

    /**
     * Derives the SHA-256 hex hash of the unique installation ID, a salt and the given index
     *
     * @param context A context.
     * @return The hexadecimal hash, or throws an exception in case of an encoding exception.
     */
    public static String deriveUserHash(Context context, int rotationCount) {
        // Hashes the install id, the salt and the index joined as text. Index 2, for example,
        // hashes "<uuid><salt>2".
        return sha256Hex(getInstallId(context).toString() + RtlTextDetector.getSalt() + rotationCount);
    }

    /**
     * Hex SHA-256 from String
     *
     * @return SHA-256 hex hash
     */
    public static String sha256Hex(String word) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(word.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();

            // Each byte is masked to 0..255 and zero-padded to two digits, giving 64 hex
            // characters in all.
            for (int i = 0; i < hash.length; i++) {
                String hex = Integer.toHexString(0xff & hash[i]);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }

            return hexString.toString();
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Utility method to sort a HashMap by its values
     */
    public static HashMap sortByValue(HashMap map, boolean descending) {
        // Every value must be Comparable with the others, or sorting throws. The result is a
        // LinkedHashMap, so iteration follows the sorted order even though the declared type is
        // HashMap.
        List list = new LinkedList(map.entrySet());
        Comparator comparator = new Comparator() {
            public int compare(Object a, Object b) {
                return ((Comparable) ((Map.Entry) a).getValue()).compareTo(((Map.Entry) b).getValue());
            }
        };

        if (descending) {
            Collections.sort(list, Collections.reverseOrder(comparator));
        } else {
            Collections.sort(list, comparator);
        }

        HashMap result = new LinkedHashMap();
        for (Iterator it = list.iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Gets the unique installation id for the current app installation.
     * @param context A context.
     * @return The UUID.
     */
    public static UUID getInstallId(Context context) {
        // Cached in memory after the first call. The UUID is generated once, stored under "uuid",
        // and read back on later runs.
        if (installId != null) {
            return installId;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String KEY = "uuid";

        // Load from preferences
        String uuid = prefs.getString(KEY, null);

        if (uuid == null) {
            // If not found, create and save to disk
            installId = java.util.UUID.randomUUID();
            prefs.edit().putString(KEY, installId.toString()).apply();
        } else {
            installId = java.util.UUID.fromString(uuid);
        }

        return installId;
    }

    /**
     * Ads (and the premium lock) stay on unless the stored user ID is a valid one.
     */
    public static boolean areAdsAllowed(Context context, boolean rotate) {
        return !validateAndRotateUserId(context, rotate);
    }

    /**
     * Checks the stored user ID (hash of the installation UUID) against the known hashes and,
     * if asked, stores the hash with the next index.
     * @param context A context.
     * @param rotate If true the hash is rotated.
     * @return True if the stored user ID matched one of the known hashes, false otherwise.
     */
    public static boolean validateAndRotateUserId(Context context, boolean rotate) {
        // The stored user_id is valid if it matches the fixed index or indices 0 to 2. With rotate
        // set, a match at index i is replaced by index i + 1, so a match at 2 is stored as 3,
        // which the loop no longer accepts.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Accept the hash for this fixed index as valid
        if (prefs.getString("user_id", "").equals(IdentityUtils.deriveUserHash(context, 13317))) {
            return true;
        }

        // Test the user Id
        for (int i = 0; i < 3; ++i) {
            if (prefs.getString("user_id", "").equals(IdentityUtils.deriveUserHash(context, i))) {
                if (!rotate) {
                    return true;
                }

                // Store with incremented index
                prefs.edit().putString("user_id", IdentityUtils.deriveUserHash(context, i + 1)).apply();
                return true;
            }
        }

        return false;
    }
}
