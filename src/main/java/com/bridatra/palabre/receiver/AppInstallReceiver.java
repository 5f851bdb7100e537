/*
 * Handles package install and removal broadcasts, keeping the extension list and the current
 * extension in step with what is installed. ExtensionRegistry is reloaded first. On install, a
 * component remembered under "recoverable_extension" is re-enabled if it belongs to the new
 * package, and the first extension from that package is announced on the EventBus and may get a
 * notification. On removal, a current extension that is no longer listed is replaced. Unless
 * removal returns early, AppInstallChecker is refreshed when the package is one of its pocket
 * packages or one of three fixed save-target apps.
 */
package com.bridatra.palabre.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;
import com.bridatra.palabre.core.event.ComponentAddedEvent;
import com.bridatra.palabre.core.event.EnabledHolder;
import com.bridatra.palabre.extension.ExtensionRegistry;
import com.bridatra.palabre.ui.activity.FeaturedExtensionsActivity;
import com.bridatra.palabre.util.AppInstallChecker;

import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class AppInstallReceiver extends BroadcastReceiver {

    private static final String tag = "AppInstallReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        ExtensionRegistry extensionRegistry = ExtensionRegistry.getInstance(context);
        // Listed again first, so an added package is found and a removed one is gone.
        extensionRegistry.loadExtensions();
        List<ExtensionRegistry.DataStoreItem> extensionsInstalled = extensionRegistry.getExtensions();
        // Package broadcasts carry the package name as the scheme-specific part of the intent
        // data, which is why it is read that way below.
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            String recoverablePackage = PreferenceManager.getDefaultSharedPreferences(context).getString("recoverable_extension", "");
            ComponentName componentName = ComponentName.unflattenFromString(recoverablePackage);
            // Only a remembered component whose package matches the one just installed is
            // restored.
            if (componentName != null && componentName.getPackageName().equals(intent.getData().getSchemeSpecificPart())) {
                // The key is cleared before re-enabling, so a second install of the same package
                // does not restore the component again.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("recoverable_extension", "").apply();
                // Read-modify-write: the whole enabled set is fetched, extended and written back.
                Set<ComponentName> set = extensionRegistry.getEnabledComponents();
                set.add(componentName);
                extensionRegistry.setEnabledComponents(set);
            }
            for (ExtensionRegistry.DataStoreItem extension : extensionsInstalled) {
                // Only the first listed extension from this package is handled, because both paths
                // below end in a break.
                if (extension.componentName.getPackageName().equals(intent.getData().getSchemeSpecificPart())) {
                    EventBus.getDefault().post(new ComponentAddedEvent(extension.componentName));
                    // A sticky EnabledHolder reporting enabled suppresses the notification; the
                    // ComponentAddedEvent has already been posted either way.
                    EnabledHolder enabled = EventBus.getDefault().getStickyEvent(EnabledHolder.class);
                    if (enabled != null && enabled.isEnabled()) {
                        break;
                    }

                    Intent undoRemoveIntent = new Intent(context, FeaturedExtensionsActivity.class);
                    // Tapping the notification opens FeaturedExtensionsActivity;
                    // FLAG_UPDATE_CURRENT reuses any existing PendingIntent with request code 0
                    // and updates its extras.
                    PendingIntent undoRemovePendingIntent = PendingIntent.getActivity(context, 0, undoRemoveIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder builder =
                            new NotificationCompat.Builder(context, "com.bridatra.palabre.MISC_CHANNEL")
                                    .setTicker(context.getString(R.string.provider_installed, extension.title))
                                    .setContentTitle(context.getString(R.string.provider_installed, extension.title))
                                    .setContentText(context.getString(R.string.provider_installed_description))
                                    .setSmallIcon(R.drawable.ic_ab_logo)
                                    .setAutoCancel(true)
                                    .setColor(ContextCompat.getColor(context, R.color.teal))
                                    .setContentIntent(undoRemovePendingIntent);
                    NotificationManager notificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    // A fixed id of 3 means a later install notification replaces an earlier one
                    // instead of stacking.
                    notificationManager.notify(3, builder.build());
                    break;
                }
            }
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
            // With no current extension set there is nothing to replace, and returning here also
            // skips the AppInstallChecker refresh at the end.
            ComponentName componentName = PalabreApplication.getCurrentExtension();
            if (componentName == null) {
                return;
            }
            boolean isInstalled = false;
            for (ExtensionRegistry.DataStoreItem extension : extensionsInstalled) {
                if (extension.componentName.equals(componentName)) {
                    isInstalled = true;
                    break;
                }
            }
            // Example: if the current extension came from the removed package, it is missing from
            // the reloaded list, so the first remaining extension becomes current, or null when
            // the list is empty.
            if (!isInstalled) {
                if (extensionsInstalled.size() == 0) {
                    PalabreApplication.setCurrentExtension((ComponentName) null);
                } else {
                    PalabreApplication.setCurrentExtension(extensionsInstalled.get(0).componentName);
                }
            }
        }
        // This runs for any action that reaches it.
        String packageName = intent.getData().getSchemeSpecificPart();
        boolean isPocket = false;
        for (String s : AppInstallChecker.getInstance().pocketPackages) {
            if (s.equals(packageName)) {
                isPocket = true;
            }
        }
        // Only Pocket variants and the Evernote, Instapaper and OneNote packages change the
        // install status, so other packages skip the refresh.
        if (isPocket || packageName.equals("com.evernote") || packageName.equals("com.instapaper.android") || packageName.equals("com.microsoft.office.onenote")) {
            AppInstallChecker.getInstance().refreshInstallStatus();
        }
    }
}
