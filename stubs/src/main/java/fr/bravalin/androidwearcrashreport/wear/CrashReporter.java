// Stands in for the watch crash-report library fr.bravalin.androidwearcrashreport (not served): a plain stand-in, as
// crash reporting is here; start() installs nothing and sends nothing to the phone.
package fr.bravalin.androidwearcrashreport.wear;

import android.content.Context;

public class CrashReporter {
    private static CrashReporter instance;

    public static CrashReporter getInstance(Context context) {
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }

    public void start() {
    }
}
