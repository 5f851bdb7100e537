/*
 * Builds explicit ACTION_SEND intents aimed at Pocket, OneNote, Instapaper or Evernote, and
 * palabre-scheme Uris that identify in-app actions such as new content, popular, keyword and
 * mark-as-read. Package ids come from the AppInstallChecker singleton. Only the Pocket builder
 * checks installation, and it queries the package manager live rather than reading the cached
 * flag.
 */
package com.bridatra.palabre.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

public class ShareIntents {

    private final static String TAG = "o";
    private static final long TWO_MINUTES_MILLIS = TimeUnit.MINUTES.toMillis(2);

    /**
     * Returns null when no Pocket variant is installed, so callers must check before starting it.
     */
    public static Intent createShareIntent(String url, Context context)  {

        // Check available Pocket app
        String validPackage = findInstalledPocketPackage();

        if (validPackage == null)  {
            return null;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(validPackage);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        // Each share intent carries the app's package name in a source extra.
        intent.putExtra("source",context.getPackageName());
        return intent;
    }

    /**
     * Not checked for installation here; the title travels as EXTRA_SUBJECT, whereas the Evernote
     * intent uses EXTRA_TITLE.
     */
    public static Intent createOneNoteIntent(String url, String title, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(AppInstallChecker.getInstance().onenotePackage);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra("source",context.getPackageName());
        return intent;
    }


    public static Uri getNewContentUri() {
        return Uri.parse("palabre" + "://newcontent");
    }
    public static Uri getPopularUri(String text) {
        return Uri.parse("palabre://popular/" + text);
    }
    /**
     * Values are appended as text without encoding: true and 5 give the path
     * newcontentwithactivity/true/5.
     */
    public static Uri getNewContentWithActivityUri(boolean activity, long accountId) {
        return Uri.parse("palabre://newcontentwithactivity/" + activity + "/" + accountId);
    }

    public static Intent createInstapaperIntent(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(AppInstallChecker.getInstance().instapaperPackage);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        intent.putExtra("source",context.getPackageName());
        return intent;
    }

    public static Intent createEvernoteIntent(String url, String title,Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(AppInstallChecker.getInstance().evernotePackage);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        intent.putExtra("source",context.getPackageName());
        return intent;
    }

    public static Uri getDismissedNotificationUri() {
        return Uri.parse("palabre" + "://dismissed" + "/" + "notification");
    }
    /**
     * The URL is appended raw, so its own slashes become extra path segments of the resulting Uri.
     */
    public static Uri getMarkAsReadUri(String url) {
        return Uri.parse("palabre://markasread/" + url);
    }

    public static Uri getKeywordUri(String keyword) {
        return Uri.parse("palabre://keyword/" + keyword);
    }

    /**
     * Returns the first installed id in pocketPackages order, so when several variants are present
     * the earlier one wins.
     */
    private static String findInstalledPocketPackage() {
        for (String pPackageName : AppInstallChecker.getInstance().pocketPackages) {
            if (AppInstallChecker.getInstance().isPackageInstalled(pPackageName)) {
                return pPackageName;
            }
        }
        return null;
    }
}
