/*
 * Drives the settings activity and its pager pages on a tall phone-sized screen. Each test opens
 * the screen by intent and switches the pager to a tab. It finds the resumed, visible
 * SettingsFragment for that tab and feeds a value to a preference the way its dialog or switch
 * would. The tests then check what the change did outside the screen: the scheduled refresh job,
 * shared preferences, a sticky premium event, an alarm, a restart that relaunches the main screen,
 * or the debug log file. The main looper is idled after each step because fragment changes and
 * listener work are posted, not run at once.
 */
package com.bridatra.palabre.ui.activity;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;
import com.bridatra.palabre.core.event.PremiumEvent;
import com.bridatra.palabre.ui.dialog.RestartDialog;
import com.bridatra.palabre.ui.fragment.SettingsFragment;
import com.bridatra.palabre.ui.views.SlidingTabLayout;
import com.bridatra.palabre.util.AppLog;
import com.bridatra.palabre.util.CsvFileLogger;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen and its pages, through the real activity and fragments, on a phone-sized screen (every row drawn).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PalabreSettingsActivityTest {

    /**
     * The test's application context; later screens, alarms and preferences are all looked up from
     * it.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences file that the settings pages persist into and that the assertions
     * read back.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Runs before each test. Clearing sticky events drops any premium request that an earlier test
     * left behind. The assertion checks that the app starts unpaid (ads on), which the Amoled case
     * relies on.
     */
    @Before
    public void unpaid() {
        EventBus.getDefault().removeAllStickyEvents();
        assertTrue(PalabreApplication.areAdsEnabled());
    }

    /**
     * setup() runs the activity through create, start and resume. The idle afterwards runs posted
     * fragment transactions, so the pager's pages exist when the caller looks for them.
     */
    private PalabreSettingsActivity open(Intent intent) {
        PalabreSettingsActivity activity = Robolectric.buildActivity(PalabreSettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The plain launch, with no category, which opens on the pager's first tab.
     */
    private PalabreSettingsActivity open() {
        return open(new Intent(app, PalabreSettingsActivity.class));
    }

    /** Shows the tab and returns its page. */
    private static SettingsFragment page(PalabreSettingsActivity activity, int tab) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(tab);
        // Idling lets the pager add and resume the fragment for the newly selected tab before the
        // search below.
        shadowOf(Looper.getMainLooper()).idle();
        // The pager also keeps neighbouring pages resumed, so being resumed is not enough. The
        // user-visible hint is what picks the page that is actually on screen.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof SettingsFragment && fragment.isResumed() && fragment.getUserVisibleHint()) {
                return (SettingsFragment) fragment;
            }
        }
        // If no page matches, this returns null, and show() would then fail with a
        // NullPointerException on findPreference.
        return null;
    }

    /** Shows the tab and returns its preference. */
    private static Preference show(PalabreSettingsActivity activity, int tab, String key) {
        // The lookup is limited to the visible page, so a key that lives on another tab gives
        // null.
        return page(activity, tab).findPreference(key);
    }

    /** What a list's dialog or a switch's click does with the user's choice. */
    private static void choose(Preference preference, Object value) {
        // This follows the order the framework uses: the change listener may veto, and only an
        // accepted value, or any value when there is no listener, is stored.
        Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
        if (listener == null || listener.onPreferenceChange(preference, value)) {
            // Only list and two-state preferences are handled; any other type would fail the cast
            // in the else branch.
            if (preference instanceof ListPreference) {
                ((ListPreference) preference).setValue((String) value);
            } else {
                ((TwoStatePreference) preference).setChecked((Boolean) value);
            }
        }
        // Runs whatever the listener or the stored value's change posted, such as rescheduling or
        // finishing the activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks the refresh job up by its tag. It returns null when none is scheduled, and an
     * arbitrary one from the set if there were several.
     */
    private static JobRequest refreshJob() {
        Set<JobRequest> jobs = JobManager.instance().getAllJobRequestsForTag("com.bridatra.palabre.RefreshJob");
        return jobs.isEmpty() ? null : jobs.iterator().next();
    }

    /**
     * There are six pages, and each tab's page holds a known key. The second launch carries the
     * category the system's per-app notification settings send, and it must open straight on tab
     * 4, the notifications page.
     */
    @Test
    public void tabsShowThePagesAndTheNotificationLinkOpensItsPage() {
        PalabreSettingsActivity activity = open();
        SlidingTabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        assertEquals(6, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        assertNotNull(show(activity, 0, "REFRESH_INTERVAL"));
        assertNotNull(show(activity, 1, "USER_THEME"));
        assertNotNull(show(activity, 2, "QA_MAIN_LONG"));
        assertNotNull(show(activity, 3, "FULL_SCREEN"));
        assertNotNull(show(activity, 4, "NOTIFICATION_POPULAR"));
        assertNotNull(show(activity, 5, "CRASHLYTICS_ENABLED"));
        assertTrue(tabs.getChildCount() > 0);

        PalabreSettingsActivity fromSystem = open(new Intent(Intent.ACTION_MAIN).setClass(app, PalabreSettingsActivity.class)
                .addCategory("android.intent.category.NOTIFICATION_PREFERENCES"));
        assertEquals(4, ((ViewPager) fromSystem.findViewById(R.id.pager)).getCurrentItem());
    }

    /**
     * "3600000" ms is one hour. That becomes the job's interval and shows up as the summary "Every
     * hour". Choosing "0" leaves no refresh job scheduled at all.
     */
    @Test
    public void refreshIntervalReschedulesTheRefreshJob() {
        PalabreSettingsActivity activity = open();
        ListPreference interval = (ListPreference) show(activity, 0, "REFRESH_INTERVAL");

        choose(interval, "3600000");
        assertEquals(3600000L, refreshJob().getIntervalMs());
        assertEquals("Every hour", interval.getSummary().toString());

        choose(interval, "0");
        assertNull(refreshJob());
    }

    @Test
    public void cacheSizeSliderShowsAndStoresTheSize() {
        prefs.edit().putBoolean("ENABLE_OFFLINE", true).apply();
        ListView rows = (ListView) page(open(), 0).getView().findViewById(android.R.id.list);
        View cacheSize = rows.getChildAt(rows.getChildCount() - 1);
        assertEquals("Offline cache size: 256 MB", ((TextView) cacheSize.findViewById(android.R.id.title)).getText().toString());

        // The press and release at the bar's centre move the thumb to the middle of its range. The
        // test requires that middle value to be above the 256 default, and requires the same
        // number to be stored under OFFLINE_CACHE_SIZE.
        DiscreteSeekBar bar = (DiscreteSeekBar) cacheSize.findViewById(android.R.id.progress);
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, bar.getWidth() / 2f, bar.getHeight() / 2f, 0));
        assertTrue(bar.getProgress() > 256);
        assertEquals(bar.getProgress(), prefs.getInt("OFFLINE_CACHE_SIZE", 0));
    }

    /**
     * An unpaid user choosing Amoled leaves USER_THEME unset. It posts a sticky premium request
     * for the black-theme card and closes the settings. Choosing Dark afterwards is stored, sets
     * BLACK_THEME, and asks for a restart. Confirming the restart starts MainActivity with
     * FLAG_ACTIVITY_CLEAR_TASK. A screen opened afterwards resolves isLightTheme to 0, so the dark
     * theme is in effect.
     */
    @Test
    public void themeAppliesToTheNextScreenAndAmoledStaysPremium() {
        PalabreSettingsActivity activity = open();
        ListPreference theme = (ListPreference) show(activity, 1, "USER_THEME");

        choose(theme, "Amoled");
        assertEquals("", prefs.getString("USER_THEME", ""));
        assertEquals(PremiumActivity.PremiumCard.BLACK_THEME, EventBus.getDefault().getStickyEvent(PremiumEvent.class).getProduct());
        assertTrue(activity.isFinishing());

        activity = open();
        theme = (ListPreference) show(activity, 1, "USER_THEME");
        choose(theme, "Dark");
        assertEquals("Dark", prefs.getString("USER_THEME", ""));
        assertTrue(prefs.getBoolean("BLACK_THEME", false));
        RestartDialog restart = (RestartDialog) activity.getFragmentManager().findFragmentByTag(RestartDialog.class.getSimpleName());
        ((AlertDialog) restart.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        TypedValue light = new TypedValue();
        open().getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
        assertEquals(0, light.data);
    }

    /**
     * The screen is opened the way the system notification settings open it. An alarm is scheduled
     * first, so that turning the popular notification off can be seen to cancel it and turning it
     * on again to set a new one.
     */
    @Test
    public void popularNotificationOffCancelsItsAlarm() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        PalabreSettingsActivity activity = open(new Intent(Intent.ACTION_MAIN).setClass(app, PalabreSettingsActivity.class)
                .addCategory("android.intent.category.NOTIFICATION_PREFERENCES"));
        Preference popular = show(activity, 4, "NOTIFICATION_POPULAR");
        PalabreApplication.scheduleNotificationAlarm(app);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        choose(popular, false);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        choose(popular, true);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    /**
     * Turning crash reports on shows a consent dialog; its positive button records that consent
     * was asked, stores the setting and checks the switch. Turning them off shows a dialog too,
     * and there the negative button leaves reports off and puts up the restart dialog.
     */
    @Test
    public void crashReportConsentIsStored() {
        PalabreSettingsActivity activity = open();
        TwoStatePreference crash = (TwoStatePreference) show(activity, 5, "CRASHLYTICS_ENABLED");

        choose(crash, true);
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("CRASHLYTICS_CONSENT_ASKED", false));
        assertTrue(prefs.getBoolean("CRASHLYTICS_ENABLED", false));
        assertTrue(crash.isChecked());

        choose(crash, false);
        consent = (AlertDialog) ShadowDialog.getLatestDialog();
        consent.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("CRASHLYTICS_ENABLED", false));
        assertFalse(crash.isChecked());
        FragmentManager fragments = activity.getFragmentManager();
        assertNotNull(fragments.findFragmentByTag(RestartDialog.class.getSimpleName()));
    }

    /**
     * Eight clicks on the version row set DEBUG_MODE. The debug message is written only after
     * that, so it must reach the CSV log file. The send-logs row, which is the first entry of the
     * debug category, starts a chooser. That chooser wraps a SEND intent whose stream URI uses the
     * app's file provider authority.
     */
    @Test
    public void eightTapsOnTheVersionTurnOnTheDebugLogThatIsSentAsAFile() throws Exception {
        PalabreSettingsActivity activity = open();
        Preference version = show(activity, 5, "version");
        SettingsFragment page = null;
        // Finds the page that holds the version row, so that the debug category can be looked up
        // on that same page afterwards.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof SettingsFragment && ((SettingsFragment) fragment).findPreference("version") != null) {
                page = (SettingsFragment) fragment;
            }
        }
        for (int i = 0; i < 8; i++) {
            version.getOnPreferenceClickListener().onPreferenceClick(version);
        }
        assertTrue(prefs.getBoolean("DEBUG_MODE", false));
        AppLog.debug("test", "written to the debug log");

        android.preference.PreferenceCategory debug = (android.preference.PreferenceCategory) page.findPreference("debugscreen");
        Preference sendLogs = debug.getPreference(0);
        sendLogs.getOnPreferenceClickListener().onPreferenceClick(sendLogs);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        android.net.Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.bridatra.palabre.com.levelup.palabre.fileprovider", log.getAuthority());
        assertTrue(read(CsvFileLogger.getLogFile(app)).contains("written to the debug log"));
    }

    /**
     * Reads the whole file as UTF-8, so a substring check can find the logged message.
     */
    private static String read(java.io.File file) throws java.io.IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
