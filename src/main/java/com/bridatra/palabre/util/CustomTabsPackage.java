package com.bridatra.palabre.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsService;

/**
 * Finds the browser that opens links in a Custom Tab: the default browser when it offers the Custom Tabs
 * service, else the first browser that does, else none.
 */
public class CustomTabsPackage {

    public static String findCustomTabsPackage(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        ResolveInfo defaultBrowser = pm.resolveActivity(view, 0);
        String first = null;
        for (ResolveInfo info : pm.queryIntentActivities(view, 0)) {
            Intent service = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(info.activityInfo.packageName);
            if (pm.resolveService(service, 0) == null)
                continue;
            if (defaultBrowser != null && info.activityInfo.packageName.equals(defaultBrowser.activityInfo.packageName))
                return info.activityInfo.packageName;
            if (first == null)
                first = info.activityInfo.packageName;
        }
        return first;
    }
}
