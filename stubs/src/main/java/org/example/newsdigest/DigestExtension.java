package org.example.newsdigest;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a third-party extension app, "News Digest" (an extension app is a host this machine lacks). Its
 * service answers the app's action com.bridatra.palabre.extension.action.BIND_SERVICE with a binder that takes the
 * app's requests (the ExtensionDataCallback protocol: refresh, read and saved marks, read-as-of markers) and keeps
 * them, in order, in {@link #requests}. {@link #install} registers it under Robolectric as an installed package:
 * the service with its meta-data (content authority, database, settings activity, description) and the action's
 * filter, its settings activity, and its binder for binds to it; {@link #uninstall} removes the package.
 */
public class DigestExtension extends Service {

    public static final String PACKAGE = "org.example.newsdigest";
    public static final ComponentName COMPONENT = new ComponentName(PACKAGE, PACKAGE + ".DigestExtension");
    public static final String AUTHORITY = PACKAGE + ".provider";
    public static final String DATABASE = "newsdigest.db";
    static final String ACTION = "com.bridatra.palabre.extension.action.BIND_SERVICE";
    static final String DESCRIPTOR = "com.bridatra.palabre.api.ExtensionDataCallback";

    /** "refresh", "setRead [ids] true", "setSaved [ids] false", "setReadAsOf type id timestamp". */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final Binder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            int call = code - FIRST_CALL_TRANSACTION;
            if (call < 0 || call > 3)
                return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            if (call == 0)
                requests.add("refresh");
            else if (call == 3)
                requests.add("setReadAsOf " + data.readString() + " " + data.readString() + " " + data.readLong());
            else
                requests.add((call == 1 ? "setRead " : "setSaved ") + data.createStringArrayList() + " " + (data.readInt() != 0));
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return ACTION.equals(intent.getAction()) ? binder : null;
    }

    public static DigestExtension install(Application app) {
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = PACKAGE;
        ServiceInfo service = new ServiceInfo();
        service.packageName = PACKAGE;
        service.name = COMPONENT.getClassName();
        service.nonLocalizedLabel = "News Digest";
        service.exported = true;
        service.applicationInfo = appInfo;
        service.metaData = new Bundle();
        service.metaData.putString("authority", AUTHORITY);
        service.metaData.putString("database", DATABASE);
        service.metaData.putString("settingsActivity", ".SettingsActivity");
        service.metaData.putString("description", "Articles from the News Digest service");
        ActivityInfo settings = new ActivityInfo();
        settings.packageName = PACKAGE;
        settings.name = PACKAGE + ".SettingsActivity";
        settings.exported = true;
        settings.applicationInfo = appInfo;
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = PACKAGE;
        pkg.applicationInfo = appInfo;
        pkg.activities = new ActivityInfo[]{settings};

        ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
        pm.installPackage(pkg);
        pm.addOrUpdateService(service);
        pm.addIntentFilterForService(COMPONENT, new IntentFilter(ACTION));
        DigestExtension extension = new DigestExtension();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setComponent(COMPONENT), COMPONENT, extension.binder);
        return extension;
    }

    public static void uninstall(Application app) {
        ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
        pm.clearIntentFilterForService(COMPONENT);
        pm.removePackage(PACKAGE);
    }
}
