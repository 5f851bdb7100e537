/*
 * Keeps cached flags saying whether Instapaper, Pocket, OneNote and Evernote are installed, so
 * share menus can read them without querying the package manager each time. The single instance
 * loads the flags from default shared preferences. When the stored check time is more than a day
 * old, it starts a background refresh that queries the package manager, updates the volatile
 * fields and writes them back with a new timestamp. Until that thread finishes, the getters return
 * the stored values, which are false on a first run.
 */
package com.bridatra.palabre.util;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.bridatra.palabre.PalabreApplication;

import java.util.concurrent.TimeUnit;

public class AppInstallChecker {
    public final String instapaperPackage = "com.instapaper.android";
    private volatile boolean instapaperInstalled;

    public final String onenotePackage = "com.microsoft.office.onenote";
    private volatile boolean onenoteInstalled;

    public final String evernotePackage = "com.evernote";
    private volatile boolean evernoteInstalled;

    /**
     * Pocket counts as installed when any one of these ids is present, and the refresh stops at
     * the first match.
     */
    public final String[] pocketPackages = new String[]{"com.ideashower.readitlater.pro", "com.pocket.cn", "com.pocket.ru", "com.pocket.corgi"}; // Pocket application id's
    private volatile boolean pocketInstalled;

    private final SharedPreferences prefs;

    private static AppInstallChecker instance;

    private AppInstallChecker() {

        prefs = PreferenceManager.getDefaultSharedPreferences(PalabreApplication.getInstance());
        instapaperInstalled = prefs.getBoolean("INSTAPAPER_INSTALLED", false);
        pocketInstalled = prefs.getBoolean("POCKET_INSTALLED", false);
        onenoteInstalled = prefs.getBoolean("ONENOTE_INSTALLED", false);
        evernoteInstalled = prefs.getBoolean("EVERNOTE_INSTALLED", false);

        // With no stored time, the default 0 makes the difference the whole epoch, so a first run
        // always refreshes; a check from 25 hours ago triggers a refresh and one from 23 hours ago
        // does not.
        if (System.currentTimeMillis() - prefs.getLong("LAST_TIME_INSTALL_CHECK", 0) > TimeUnit.DAYS.toMillis(1)) {
            refreshInstallStatus();
        }
    }

    public static AppInstallChecker getInstance() {
        if (instance == null)
            instance = new AppInstallChecker();
        return instance;
    }

    /**
     * Queries the package manager live and bypasses the cached flags; getPackageInfo throws
     * NameNotFoundException for an absent package, which maps to false.
     */
    public boolean isPackageInstalled(String packagename) {
        PackageManager pm = PalabreApplication.getInstance().getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Each call starts a new thread; the fields are volatile, so getters on other threads see the
     * new values once they are written.
     */
    public void refreshInstallStatus() {
        (new Thread(new Runnable() {
            @Override
            public void run() {

                boolean foundPocket = false;
                for (String pPackagename : pocketPackages) {
                    if (isPackageInstalled(pPackagename)) {
                        foundPocket = true;
                        break;
                    }
                }


                instapaperInstalled = isPackageInstalled(instapaperPackage);
                pocketInstalled = foundPocket;
                onenoteInstalled = isPackageInstalled(onenotePackage);
                evernoteInstalled = isPackageInstalled(evernotePackage);

                // Save Settings
                prefs.edit()
                        .putBoolean("INSTAPAPER_INSTALLED", instapaperInstalled)
                        .putBoolean("ONENOTE_INSTALLED", onenoteInstalled)
                        .putBoolean("EVERNOTE_INSTALLED", evernoteInstalled)
                        .putBoolean("POCKET_INSTALLED", pocketInstalled)
                        .putLong("LAST_TIME_INSTALL_CHECK", System.currentTimeMillis())
                        .apply();
            }
        })).start();
    }

    public boolean isEvernoteInstalled() {
        return evernoteInstalled;
    }

    public boolean isInstapaperInstalled() {
        return instapaperInstalled;
    }

    public boolean isOnenoteInstalled() {
        return onenoteInstalled;
    }

    public boolean isPocketInstalled() {
        return pocketInstalled;
    }

}
