/*
 * Opens a URL in a Custom Tab when a Custom Tabs provider package is found, or otherwise in the
 * in-app browser activity. The Custom Tab gets a grey toolbar, the page title, a share action that
 * sends the title and a share text, slide animations and a custom close icon. The two toolbar
 * bitmaps are decoded once and kept in static fields.
 */
package com.bridatra.palabre.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;

import com.bridatra.palabre.R;
import com.bridatra.palabre.ui.activity.PalabreBrowserActivity;

public class BrowserLauncher {

    /**
     * Decoded lazily on first use and then reused for every launch in the process.
     */
    private static Bitmap shareIcon;
    private static Bitmap chromeBackIcon;

    public static void openUrl(Activity activity, String url, String title, String sourceInitials) {
        // The provider package is looked up here and again inside launchCustomTab. If the second
        // lookup returns null, the fallback listener passed there is null, so nothing opens.
        if (CustomTabsPackage.findCustomTabsPackage(activity) == null) {
            // No Custom Tabs package available, open the in-app browser
            final Intent intent = new Intent(activity, PalabreBrowserActivity.class);
            // The URL, title and source initials travel as extras under these keys. The browser
            // activity must read the same names.
            intent.putExtra("browsed_url", url);
            intent.putExtra("title", title);
            intent.putExtra("source_title", sourceInitials);
            activity.startActivity(intent);
        } else {
            final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(activity.getResources().getColor(R.color.grey_22));
            builder.setShowTitle(true);

            Intent actionIntent = new Intent();
            actionIntent.setAction(Intent.ACTION_SEND);
            actionIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            // Without source initials only the bare URL is shared. Otherwise the formatted share
            // string holds both the initials and the URL.
            actionIntent.putExtra(Intent.EXTRA_TEXT, (sourceInitials == null ? url :
                    activity.getString(R.string.share_with_text, sourceInitials, url)));
            actionIntent.setType("text/plain");

            // Request code 0 with FLAG_UPDATE_CURRENT means every launch reuses the same
            // PendingIntent and overwrites its extras with the latest title and text.
            PendingIntent actionPendingIntent = PendingIntent.getActivity(activity, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setActionButton(getShareIcon(activity), activity.getString(R.string.share), actionPendingIntent);
            builder.setCloseButtonIcon(getChromeBackIcon(activity));
            builder.setStartAnimations(activity, R.anim.tabs_slide_in_right, R.anim.tabs_slide_out_left);
            builder.setExitAnimations(activity, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            CustomTabsIntent customTabsIntent = builder.build();

            CustomTabsHelper.launchCustomTab(activity, customTabsIntent, Uri.parse(url), null);
        }
    }

    /**
     * Only the first call's context is used for decoding. Later calls return the cached bitmap.
     */
    public static Bitmap getShareIcon(Context context) {
        if (shareIcon == null) {
            shareIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_chrome_tab_share);
        }
        return shareIcon;
    }

    public static Bitmap getChromeBackIcon(Context context) {
        if (chromeBackIcon == null) {
            chromeBackIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_chrome_tab_back);
        }
        return chromeBackIcon;
    }
}
