/*
 * Asks the user once whether crash reporting may be enabled and remembers the answer in default
 * shared preferences under two boolean keys. On later calls a stored yes starts Crashlytics and
 * allows Analytics without showing the dialog. A no given in the dialog opts Analytics out. The
 * optional callback runs when the decision is settled, either at once or when the dialog is
 * dismissed.
 */
package com.bridatra.palabre.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;

import io.fabric.sdk.android.Fabric;

public class CrashlyticsConsent {
    @SuppressWarnings("WeakerAccess")
    public interface ConsentCallback {
        void onDone();
    }

    /**
     * Shows the dialog only if no answer has been stored yet.
     */
    public static void askForConsent(final Activity activity, @Nullable final ConsentCallback callback) {
        checkConsent(activity, callback, false);
    }

    public static void checkConsent(final Activity activity, @Nullable final ConsentCallback callback, boolean forceAsk) {
        final Context context = activity.getApplicationContext();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Both keys default to false, so a first run always reaches the dialog.
        if (!forceAsk && prefs.getBoolean("CRASHLYTICS_CONSENT_ASKED", false)) {
            // A stored refusal changes nothing here, so Analytics keeps whatever opt-out state it
            // already has.
            if (prefs.getBoolean("CRASHLYTICS_ENABLED", false))
            {
                enableCrashReporting(context);
                setAnalyticsEnabled(context, true);
            }
            if (callback != null) {
                callback.onDone();
            }
        } else {
            new AlertDialog.Builder(activity,
                    ThemeColors.isDarkTheme(context) ? R.style.AppCompatAlertDialogStyleDark :
                            R.style.AppCompatAlertDialogStyle)
                    .setIcon(ThemeColors.isDarkTheme(context) ? R.drawable.ic_bug_report_dark :
                            R.drawable.ic_bug_report)
                    .setTitle(R.string.crashlytics_consent_title)
                    .setMessage(context.getString(R.string.crashlytics_consent))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The asked flag is written together with the answer, so the dialog
                            // appears again only when forceAsk is true.
                            prefs.edit().putBoolean("CRASHLYTICS_CONSENT_ASKED", true).putBoolean("CRASHLYTICS_ENABLED", true).apply();
                            enableCrashReporting(context);
                            setAnalyticsEnabled(context, true);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On a refusal Crashlytics is not started, and Analytics is explicitly
                            // opted out.
                            prefs.edit().putBoolean("CRASHLYTICS_CONSENT_ASKED", true).putBoolean("CRASHLYTICS_ENABLED", false).apply();
                            setAnalyticsEnabled(context, false);
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if (callback != null) {
                                callback.onDone();
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * Starts Fabric with Crashlytics and turns on AppLog mirroring. It is called both from the
     * dialog and on each later check that finds consent stored.
     */
    public static void enableCrashReporting(Context context) {
        Fabric.with(context, new Crashlytics());
        AppLog.setMirrorEnabled(true);
        // The current extension is attached only when one is set, as its short flattened component
        // name.
        if (PalabreApplication.getCurrentExtension()!=null)
            Crashlytics.setString("current_extension",PalabreApplication.getCurrentExtension().flattenToShortString());
    }

    public static void setAnalyticsEnabled(Context context, boolean enabled) {
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(context);
        // Opt-out is the inverse of enabled, so passing true clears the app-level opt-out.
        googleAnalytics.setAppOptOut(!enabled);
    }

}
