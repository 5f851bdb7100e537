/*
 * Robolectric tests of the application's start from the manifest. The first test checks what a
 * fresh start sets up: a refresh job, a StartNotificationReceiver alarm and three notification
 * channels. The second test writes a current extension into the default preferences, reruns
 * onCreate after clearing the singletons, and checks the restored extension and the provider
 * authority it selects. It then checks that an unknown component falls back to RSS.
 */
package com.bridatra.palabre;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.preference.PreferenceManager;

import com.bridatra.palabre.extension.ExtensionComponents;
import com.bridatra.palabre.receiver.StartNotificationReceiver;
import com.bridatra.palabre.testing.Singletons;
import com.evernote.android.job.JobManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The application's start, as Robolectric runs it from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class PalabreApplicationTest {

    @Test
    public void firstStartSchedulesTheRefreshAndThePopularNotificationAndMakesTheChannels() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertNull("a first run has no extension yet", PalabreApplication.getCurrentExtension());
        // The test expects exactly one request, not at least one, so a duplicate scheduling on
        // start fails it.
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag("com.bridatra.palabre.RefreshJob").size());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarm may not be set yet when the test reaches this point, so the loop polls up to
        // 50 times at 100 ms, about 5 seconds, before asserting.
        for (int i = 0; i < 50 && popularAlarms(alarms) == 0; i++)
            Thread.sleep(100);
        assertEquals(1, popularAlarms(alarms));
        Set<String> channels = new HashSet<>();
        for (NotificationChannel channel : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannels())
            channels.add(channel.getId());
        assertTrue(channels.contains("com.bridatra.palabre.NEW_CONTENT_CHANNEL"));
        assertTrue(channels.contains("com.bridatra.palabre.KEYWORDS_CHANNEL"));
        assertTrue(channels.contains("com.bridatra.palabre.MISC_CHANNEL"));
    }

    @Test
    public void aRestartRestoresTheStoredExtensionOrFallsBackToTheFirst() throws Exception {
        PalabreApplication app = (PalabreApplication) RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the onCreate below reads the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("CURRENT_EXTENSION", ExtensionComponents.FEEDLY.flattenToString()).commit();
        restart(app);
        assertEquals(ExtensionComponents.FEEDLY, PalabreApplication.getCurrentExtension());
        // The start is expected to point this static authority at the Feedly extension's provider.
        assertEquals("com.bridatra.palabre.provider.feedly", com.bridatra.palabre.api.provider.PalabreApiProviderAuthority.CONTENT_AUTHORITY);

        // A component the app doesn't have, used to force the fallback.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("CURRENT_EXTENSION", new ComponentName("gone.app", "gone.app.Extension").flattenToString()).commit();
        restart(app);
        assertEquals(ExtensionComponents.RSS, PalabreApplication.getCurrentExtension());
    }

    private static int popularAlarms(ShadowAlarmManager alarms) {
        int count = 0;
        // Alarms without a PendingIntent operation are skipped; the rest count when the saved
        // intent's component class is StartNotificationReceiver.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (alarm.operation != null && StartNotificationReceiver.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                count++;
        return count;
    }

    private static void restart(PalabreApplication app) throws Exception {
        // The singletons are cleared first so that onCreate starts from scratch instead of reusing
        // state from the earlier start.
        Singletons.reset();
        app.onCreate();
    }
}
