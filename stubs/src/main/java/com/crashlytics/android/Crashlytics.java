// Stand-in for Crashlytics (not served): keeps nothing and sends no crash report.
package com.crashlytics.android;

public class Crashlytics {

    public static void setString(String key, String value) {
    }
}
