/*
 * Builds one page of the settings screen. The page chosen at creation decides which preference XML
 * is inflated and which listeners, removals and premium gates are attached to it. Per-preference
 * change listeners can refuse or redirect a choice before it is saved. The shared-preference
 * listener, registered only between onResume and onPause, reacts to saved values by rescheduling
 * refresh jobs or notification alarms. A debug category is added or removed at runtime by tapping
 * the version entry, and the fragment retints its switches when a sticky EventBus event arrives
 * between onStart and onStop.
 */
package com.bridatra.palabre.ui.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;
import com.bridatra.palabre.core.PrefKeys;
import com.bridatra.palabre.core.event.ClickTarget;
import com.bridatra.palabre.core.event.PremiumEvent;
import com.bridatra.palabre.core.event.SearchEvent;
import com.bridatra.palabre.core.event.WidgetSettingHolder;
import com.bridatra.palabre.core.jobs.RefreshJob;
import com.bridatra.palabre.extension.ExtensionComponents;
import com.bridatra.palabre.extension.ExtensionRegistry;
import com.bridatra.palabre.receiver.StartNotificationReceiver;
import com.bridatra.palabre.ui.activity.MainActivity;
import com.bridatra.palabre.ui.activity.PalabreSettingsActivity;
import com.bridatra.palabre.ui.activity.PremiumActivity;
import com.bridatra.palabre.ui.activity.ThemedActivity;
import com.bridatra.palabre.ui.dialog.RestartDialog;
import com.bridatra.palabre.ui.views.ListViewUtils;
import com.bridatra.palabre.ui.views.MaterialColorPreference;
import com.bridatra.palabre.ui.views.PSwitch;
import com.bridatra.palabre.ui.views.PSwitchPreference;
import com.bridatra.palabre.ui.views.SeekBarPreference;
import com.bridatra.palabre.ui.views.SourceView;
import com.bridatra.palabre.util.AppLog;
import com.bridatra.palabre.util.CrashlyticsConsent;
import com.bridatra.palabre.util.CsvFileLogger;
import com.bridatra.palabre.util.FileUtils2;
import com.bridatra.palabre.util.StorageBackup;
import com.bridatra.palabre.util.ThemeColors;
import com.bridatra.palabre.util.ViewTreeWalker;
import com.levelupstudio.logutils.LogCollectorEmail;

import de.psdev.licensesdialog.LicensesDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The page kind in settingPage drives everything: onCreate switches on it to pick one builder
 * method, onSaveInstanceState stores its ordinal, and the shared-preference listener checks it so
 * a change only acts on the page that owns that key.
 */
public class SettingsFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Demo article card shown above the list on the quick actions page; it stays null on every
     * other page.
     */
    private View quickActionsHeader;
    /**
     * Inflated layout root, kept so applyThemeColors can walk every child view when the theme
     * event arrives.
     */
    private ViewGroup rootView;
    /**
     * The preference list inside rootView, found by the platform list id; its overscroll edge is
     * tinted when custom colors are enabled.
     */
    private ListView listView;
    private static final String TAG = "f";

    /**
     * Which settings page this instance shows. It is set by newInstance or restored from the saved
     * ordinal, and it must be non-null when onCreate switches on it.
     */
    private PalabreSettingsActivity.SettingsPage settingPage;
    /**
     * Default shared preferences, assigned at the end of onCreate; each use is in a click handler
     * or lifecycle callback that runs after that point.
     */
    private SharedPreferences prefs;
    /**
     * Counts taps on the version entry; it is reset to zero as soon as it passes 7 and debug mode
     * flips.
     */
    private int debugTapCount;
    /**
     * A single toast reused for every tap, so rapid taps update its text instead of stacking new
     * toasts.
     */
    private Toast debugToast;

    /**
     * Preferences shown inside the debug category. Only addOtherPreferences fills this list, so it
     * stays empty on the other pages.
     */
    private List<Preference> debugPreferences = new ArrayList<>();

    /**
     * The page goes into a field rather than into fragment arguments; onSaveInstanceState and
     * onCreate carry it across recreation instead.
     */
    public static final SettingsFragment newInstance(PalabreSettingsActivity.SettingsPage type) {
        SettingsFragment f = new SettingsFragment();
        f.settingPage = type;
        return f;
    }

    /**
     * Persists the flag first, so onResume and the version tap handler read the new state. It then
     * toggles logging and shows or hides the debug category built from debugPreferences.
     */
    private void setDebugMode(boolean set) {

        prefs.edit().putBoolean("DEBUG_MODE", set).apply();

        // Toggle debug mode
        PalabreApplication.setDebugLogging(set);

        // Writes the change to the app log only once the logger is ready.
        if (AppLog.isLoggingReady())
            AppLog.info(SettingsFragment.TAG, "Debug mode set to: " + set);

        if (set) {
            // Add debug Category

            PreferenceCategory debug = new PreferenceCategory(getActivity());
            debug.setTitle(getString(com.bridatra.palabre.R.string.debug));
            debug.setKey("debugscreen");
            // The category is added to the screen before its children, so it is already attached
            // to the preference manager when each child is added.
            getPreferenceScreen().addPreference(debug);
            for (Preference deb : debugPreferences)
                debug.addPreference(deb);

        } else {
            // Remove debug Category

            PreferenceCategory debug = (PreferenceCategory) getPreferenceScreen()
                    .findPreference("debugscreen");

            // Null when no debug category is on the screen; in that case there is nothing to
            // remove.
            if (debug != null) {
                for (Preference deb : debugPreferences)
                    debug.removePreference(deb);

                getPreferenceScreen().removePreference(debug);
            }
        }
    }

    /**
     * Re-applies tint after a color change. It walks every view under rootView, retints each
     * PSwitch and invalidates it so it redraws, then retints the list edge when custom colors are
     * on. It needs rootView, so it can only run after onCreateView.
     */
    private void applyThemeColors() {
        ViewTreeWalker.of(new ViewTreeWalker.ViewVisitor() {
            @Override
            public void visit(View v) {
                if (v instanceof PSwitch) {
                    ((PSwitch)v).applyTint();
                    v.invalidate();
                }
            }
        }).walk(rootView);
        if (ThemeColors.isCustomColorsEnabled())
            ListViewUtils.setEdgeColor(listView,
                    ThemeColors.getPrimaryColor(getActivity()));
    }

    /**
     * Opens the system ringtone picker for notification sounds and preselects the stored
     * NOTIFICATION_SOUND URI. The result comes back to onActivityResult under request code 5,
     * which must match the check there.
     */
    private void pickNotificationSound() {

        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                Uri.parse(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("NOTIFICATION_SOUND", "")));
        startActivityForResult(intent, 5);
    }

    /**
     * Collects diagnostics and hands them to an email intent. Each scheduled job request is first
     * written to the app log so it lands in the file, then the log file is attached through a
     * FileProvider URI and the body carries the app version.
     */
    private void sendLogs() {
        for (JobRequest job : JobManager.instance().getAllJobRequests())
            if (AppLog.isLoggingReady())
                AppLog.info(SettingsFragment.TAG, job.toString());

        // These defaults are kept when the package lookup fails, so the body then shows an empty
        // name and code 0.
        int versionCode = 0;
        String versionName = "";
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity()
                    .getPackageName(), 0);
            versionCode = pInfo.versionCode;
            versionName = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
        }
        final String emails[] = new String[1];
        emails[0] = "support@app.example";
        String subject = "Logs from application";
        String text = "Here are my logs for Palabre. Version : " + versionName + "(" +
                versionCode + ")";
        String chooserTitle = subject;

        File f = CsvFileLogger.getLogFile(getActivity());
        LogCollectorEmail logsemail;
        // The authority must match a FileProvider the app declares, and the file must sit under
        // its configured paths; otherwise getUriForFile throws IllegalArgumentException.
        logsemail = new LogCollectorEmail(getActivity(), emails, subject, chooserTitle, text,
                FileProvider.getUriForFile(getActivity(),
                        "com.bridatra.palabre.com.levelup.palabre.fileprovider", f));
        logsemail.sendMail(AppLog.getFileLogger(), f);

    }

    /**
     * Builds the "other" page: external links, licenses, the crash-report consent switch, the
     * version entry that toggles debug mode, and the debug-only actions gathered into
     * debugPreferences.
     */
    public void addOtherPreferences() {
        addPreferencesFromResource(R.xml.other_preferences);

        // Returning false reports the click as unhandled, so an intent set on the preference, if
        // any, still runs after the browser is opened.
        findPreference("feedback").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://feedback.app.example/forums/feedback")));

                return false;
            }
        });

        findPreference("community").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("https://plus.google.com/communities/000000000000000000000")));
                return false;
            }
        });

        // Shows the bundled license notices from R.raw.notices in a dialog each time the entry is
        // tapped.
        findPreference("licenses").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new LicensesDialog.Builder(getActivity())
                        .setNotices(R.raw.notices)
                        .build()
                        .show();
                return false;
            }
        });

        final PSwitchPreference crash = ((PSwitchPreference) findPreference("CRASHLYTICS_ENABLED"));
        // The consent flow drives the switch, not the tap. This listener always returns false, so
        // the framework never saves the tapped value, and onDone re-reads CRASHLYTICS_ENABLED to
        // match the switch to whatever the flow stored.
        crash.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                CrashlyticsConsent.checkConsent(getActivity(), new CrashlyticsConsent.ConsentCallback() {
                    @Override
                    public void onDone() {
                        // A restart dialog is offered only when the stored result ends up off.
                        if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("CRASHLYTICS_ENABLED", false))
                            RestartDialog.newInstance(getActivity()).show(getFragmentManager(), RestartDialog.class.getSimpleName());
                        crash.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("CRASHLYTICS_ENABLED", false));

                    }
                }, true);
                return false;
            }
        });

        final Preference version = findPreference("version");

        int versionCode = 0;
        String versionName = "";
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity()
                    .getPackageName(), 0);
            versionCode = pInfo.versionCode;
            versionName = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
        }
        // The summary shows the version name, then the code in parentheses; both keep their
        // defaults if the lookup failed.
        version.setSummary(versionName + " (" + versionCode + ")");

        // Created once here so the tap handler below can reuse it.
        debugToast = Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);

        // Eight taps toggle debug mode. From the third tap on, the toast counts down 7 minus the
        // taps already made: the third tap shows 5 and the eighth shows 0. On the eighth tap the
        // count reaches 8, exceeds 7, resets to 0 and flips the stored DEBUG_MODE.
        version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                boolean debugMode = prefs.getBoolean("DEBUG_MODE", false);
                if (debugTapCount > 1) {
                    String msg = debugMode ? " more clicks to leave debug mode." : " more clicks to enter the debug mode.";
                    debugToast.setText(String.valueOf(7 - debugTapCount) + msg);
                    debugToast.show();
                }

                debugTapCount++;

                if (debugTapCount > 7) {
                    debugTapCount = 0;
                    setDebugMode(!debugMode);
                }
                return false;

            }
        });

        // Debug actions are built in code rather than XML. They are not on screen until
        // setDebugMode or onResume places them in the debug category.
        Preference send_logs = new Preference(getActivity());
        send_logs.setTitle(getString(R.string.send_logs));
        send_logs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                sendLogs();
                return true;
            }
        });

        Preference db_copy = new Preference(getActivity());
        db_copy.setTitle(getString(R.string.db_copy));
        // Exports preferences and copies databases to external storage on a worker thread, keeping
        // the file work off the UI thread. The confirmation toast is posted back afterward.
        db_copy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        StorageBackup.exportPreferences(getActivity());
                        StorageBackup.copyDatabasesToExternal(getActivity());
                        // Checked because the fragment may have detached from its activity while
                        // the copy ran; in that case no toast is shown.
                        Activity a = getActivity();
                        if (a != null)
                            a.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), getString(R.string.db_collected), Toast.LENGTH_LONG).show();
                                }
                            });
                    }
                }).start();
                return false;
            }
        });

        Preference db_restore = new Preference(getActivity());
        db_restore.setTitle("Reimport DB");
        // Reimports databases on a worker thread, then posts a toast to the UI thread through the
        // current activity.
        db_restore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        StorageBackup.restoreDatabases(getActivity());
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), getString(R.string.db_collected), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }).start();
                return false;
            }
        });

        // These two entries make up the debug category's contents whenever it is shown.
        debugPreferences.add(send_logs);
        debugPreferences.add(db_copy);


        // Opens the privacy policy page in a browser; returning true marks the click as handled.
        findPreference("privacy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/privacy-policy"));
                startActivity(i);
                return true;
            }
        });

    }

    /**
     * Builds the notifications page. It keeps one of two sound entries depending on the platform
     * release, and hides the popular-notification option unless the required extensions are
     * active.
     */
    public void addNotificationPreferences() {

        addPreferencesFromResource(R.xml.notification_preferences);
        Preference sound = findPreference("notif_sound");
        Preference sound_oreo = findPreference("notif_pref_oreo");


        // The in-app sound picker, used below API 26.
        sound.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                pickNotificationSound();
                return false;
            }
        });

        // Opens the system's notification settings screen for this app's package instead of
        // picking a sound in-app.
        sound_oreo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                i.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                getActivity().startActivity(i);
                return false;
            }
        });

        // An SDK above 25 means API 26 or later. There the system-settings link stays; below that,
        // the in-app picker stays.
        if (Build.VERSION.SDK_INT > 25) {
            getPreferenceScreen().removePreference(sound);
        } else {
            getPreferenceScreen().removePreference(sound_oreo);
        }

        // Remove the popular notification option unless both components are present
        boolean hasPopularProvider = false;
        boolean hasPopularWidget = false;

        // Scans the active extensions for the two required components; each match sets only its
        // own flag.
        for (ComponentName pk : ExtensionRegistry.getInstance(getActivity()).getActiveExtensions()) {
            if (pk.equals(ExtensionComponents.FEEDLY) )
                hasPopularProvider = true;
            else if (pk.equals(ExtensionComponents.RSS) )
                hasPopularWidget = true;
        }

        // Removed if either flag is still false after the scan.
        if ( ! hasPopularProvider || ! hasPopularWidget ) {
            getPreferenceScreen().removePreference(findPreference(PrefKeys.POPULAR_NOTIFICATION_EXTENSION_KEY));
        }
    }

    /**
     * Builds the widget page: it trims options by widget size, formats the transparency sliders,
     * fills the provider list from active extensions, and gates the theme choices when ads are
     * enabled.
     */
    @SuppressWarnings("deprecation")
    public void addWidgetPreferences() {
        addPreferencesFromResource(R.xml.full_widget_preferences);

        ListPreference theme = (ListPreference) findPreference("WIDGET_THEME");
        MaterialColorPreference color = (MaterialColorPreference) findPreference("WIDGET_COLOR");

        ListPreference provider = (ListPreference) findPreference("WIDGET_PROVIDER");

        SeekBarPreference title_transparency = (SeekBarPreference) findPreference("WIDGET_TITLE_TRANSPARENCY");
        SeekBarPreference background_transparency = (SeekBarPreference) findPreference("WIDGET_BACKGROUND_TRANSPARENCY");

        PSwitchPreference show_images = (PSwitchPreference) findPreference("WIDGET_SHOW_IMAGES");

        // Requires a sticky WidgetSettingHolder to have been posted already; it selects which
        // options survive. WIDGET_11 drops theme, color, both transparencies and images. WIDGET_42
        // drops all of those except theme. Any other setting keeps everything.
        switch (EventBus.getDefault().getStickyEvent(WidgetSettingHolder.class).getSetting()) {
            case WIDGET_11:
                getPreferenceScreen().removePreference(theme);
                getPreferenceScreen().removePreference(color);
                getPreferenceScreen().removePreference(title_transparency);
                getPreferenceScreen().removePreference(background_transparency);
                getPreferenceScreen().removePreference(show_images);
                break;

            case WIDGET_42:
                getPreferenceScreen().removePreference(title_transparency);
                getPreferenceScreen().removePreference(background_transparency);
                getPreferenceScreen().removePreference(color);
                getPreferenceScreen().removePreference(show_images);
                break;
            default:
                break;
        }

        // Both transparency sliders run from 0 to 255.
        background_transparency.setMaxValue(255);
        background_transparency.setMinValue(0);

        title_transparency.setMaxValue(255);
        title_transparency.setMinValue(0);

        // Keeps the stored value unchanged but labels it as a percentage of 255 using integer
        // division. For example, 128 shows 12800 / 255 = 50%, 255 shows 100% and 0 shows 0%.
        DiscreteSeekBar.NumericTransformer formatter = new DiscreteSeekBar.NumericTransformer() {
            @Override
            public int transform(int value) {
                return value;
            }

            @Override
            public boolean useStringTransform() {
                return true;
            }

            @Override
            public String transformToString(int value) {
                return value * 100 / 255 + "%";
            }
        };

        title_transparency.setNumericTransformer(formatter);
        background_transparency.setNumericTransformer(formatter);


        // Provider choices come only from active extensions, each looked up for its registry
        // entry.
        List<ExtensionRegistry.DataStoreItem> allProviders = new ArrayList<>();
        for (ComponentName provd : ExtensionRegistry.getInstance(getActivity()).getActiveExtensions())
            allProviders.add(ExtensionRegistry.getInstance(getActivity()).getExtension(provd));

        // Labels are extension titles and values are flattened short component names. The two
        // arrays share an index, so values[i] and sources[i] describe the same extension.
        String[] values = new String[allProviders.size()];
        String[] sources = new String[allProviders.size()];

        provider.setEntries(values);
        provider.setEntryValues(sources);

        for (int i = 0; i < allProviders.size(); i++) {
            values[i] = allProviders.get(i).title;
            sources[i] = allProviders.get(i).componentName.flattenToShortString();
        }

        // Chooses the initial provider. If nothing is stored, it falls back to the current
        // extension; if there is none either, the user is sent to the main screen and this
        // activity closes. A stored name is applied only if it matches an entry in the full
        // extension registry.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String cn = sharedPref.getString("WIDGET_PROVIDER", "");
        if (TextUtils.isEmpty(cn))
            if (PalabreApplication.getCurrentExtension() == null) {
                Toast.makeText(getActivity(), R.string.initiate_app_first, Toast.LENGTH_LONG).show();
                Intent myIntent = new Intent(getActivity(), MainActivity.class);
                getActivity().startActivity(myIntent);
                getActivity().finish();
            } else
                provider.setValue(PalabreApplication.getCurrentExtension().flattenToShortString());
        else {

            for (ExtensionRegistry.DataStoreItem config : ExtensionRegistry.getInstance(getActivity()).getExtensions())
                if (config.componentName.flattenToShortString().equals(cn))
                    provider.setValue(config.componentName.flattenToShortString());

        }


        // Posts the chosen component name as a SearchEvent and returns true so the framework saves
        // it.
        provider.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {

                // Send search event
                EventBus.getDefault().post(new SearchEvent((String) o));
                return true;
            }
        });

        // With ads enabled, the theme list switches to the non-premium entries and the color
        // picker is disabled.
        if (PalabreApplication.areAdsEnabled()) {
            theme.setEntries(R.array.app_user_theme_not_premium);
            color.setEnabled(false);

        }

        // Choosing Amoled while ads are enabled is refused. A sticky PremiumEvent for the black
        // theme card is posted, the main screen opens, and returning false keeps the old value.
        theme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newTheme) {

                String theme = (String) newTheme;
                if (PalabreApplication.areAdsEnabled() && theme.equals("Amoled")) {
                    EventBus.getDefault().postSticky(new PremiumEvent(PremiumActivity.PremiumCard.BLACK_THEME));

                    getActivity().startActivity(new Intent(getActivity(), MainActivity.class));

                    return false;
                } else return true;
            }
        });
    }

    /**
     * Builds the reading page from its XML. Below API 19 it also drops the FULL_SCREEN entry.
     */
    public void addReadingPreferences() {
        addPreferencesFromResource(R.xml.reading_preferences);

        // Remove full screen options (pre 4.4)

        if (Build.VERSION.SDK_INT < 19) {
            Preference full_screen = findPreference("FULL_SCREEN");
            getPreferenceScreen().removePreference(full_screen);
        }

    }

    /**
     * Builds the display page: a theme list gated by ads, and a custom-colors switch that writes
     * its own value so colors can be recomputed right away.
     */
    public void addDisplayPreferences() {

        addPreferencesFromResource(R.xml.display_preferences);
        final ListPreference theme = (ListPreference) findPreference("USER_THEME");

        if (PalabreApplication.areAdsEnabled()) {
            theme.setEntries(R.array.app_user_theme_not_premium);

        }

        PSwitchPreference primaryColorPreference = (PSwitchPreference) findPreference("USE_CUSTOM_COLORS");
        primaryColorPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // With ads enabled the switch never changes. A sticky premium event is posted, the
                // settings activity finishes, and false discards the new value.
                if (PalabreApplication.areAdsEnabled()) {
                    EventBus.getDefault().postSticky(new PremiumEvent(PremiumActivity.PremiumCard.BLACK_THEME));

                    getActivity().finish();

                    return false;
                } else {
                    // The value is written here, before returning true, so ThemeColors.resetColors
                    // and the host's applyThemeColors already see it; the framework saves only
                    // after this listener returns. The host activity must be a ThemedActivity for
                    // the cast below.
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = sharedPref.edit();
                    Boolean value = (Boolean) newValue;
                    editor.putBoolean("USE_CUSTOM_COLORS", value).apply();
                    ThemeColors.resetColors(getActivity());

                    ((ThemedActivity) getActivity()).applyThemeColors();

                    // A restart is offered only when custom colors are turned off; turning them on
                    // is applied to the running activity.
                    if (!value)
                        RestartDialog.newInstance(getActivity()).show(getFragmentManager(),
                                RestartDialog.class.getSimpleName());

                    return true;
                }
            }
        });
        theme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newTheme) {

                String theme = (String) newTheme;
                // Same premium gate as the widget theme, except this one finishes the settings
                // activity instead of opening the main screen.
                if (PalabreApplication.areAdsEnabled() && theme.equals("Amoled")) {
                    EventBus.getDefault().postSticky(new PremiumEvent(PremiumActivity.PremiumCard.BLACK_THEME));

                    getActivity().finish();

                    return false;
                } else {

                    if (theme != null) {
                        // Dark and Amoled both set BLACK_THEME_KEY to true; any other name, or
                        // null, sets it false. commit() writes synchronously, so the flag is
                        // stored before the dark-theme cache is reset and the restart dialog
                        // appears.
                        boolean darkTheme = theme.equals("Dark");
                        boolean blackTheme = theme.equals("Amoled");
                        if (blackTheme | darkTheme) {

                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                                    .putBoolean(PrefKeys.BLACK_THEME_KEY, true).commit();
                            ThemeColors.resetDarkThemeCache();
                        } else {
                            // Light theme
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                                    .putBoolean(PrefKeys.BLACK_THEME_KEY, false).commit();
                            ThemeColors.resetDarkThemeCache();
                        }
                    } else {
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                                .putBoolean(PrefKeys.BLACK_THEME_KEY, false).commit();
                        ThemeColors.resetDarkThemeCache();
                    }
                    // Every accepted theme change offers a restart.
                    RestartDialog.newInstance(getActivity()).show(getFragmentManager(),
                            RestartDialog.class.getSimpleName());

                    return true;
                }

            }
        });
    }

    /**
     * Builds the quick actions page. With ads enabled, both quick-action switches are forced off
     * and disabled so they cannot be turned back on here.
     */
    public void addQuickActionsPreferences() {
        addPreferencesFromResource(R.xml.quick_actions_preferences);
        if (PalabreApplication.areAdsEnabled()) {
            PSwitchPreference longPreference = (PSwitchPreference) findPreference("ENABLE_LONG_QUICK_ACTIONS");
            PSwitchPreference simplePreference = (PSwitchPreference) findPreference("ENABLE_SIMPLE_QUICK_ACTIONS");
            longPreference.setChecked(false);
            simplePreference.setChecked(false);
            longPreference.setEnabled(false);
            simplePreference.setEnabled(false);
        }
    }

    /**
     * Builds the syncing page: an interval list that shows its current label, and an offline cache
     * slider whose value is shown as a formatted size.
     */
    public void addSyncingPreferences() {
        addPreferencesFromResource(R.xml.syncing_preferences);
        ListPreference interval = (ListPreference) findPreference("REFRESH_INTERVAL");
        // The summary shows the label of the current entry; onSharedPreferenceChanged refreshes it
        // after each change.
        interval.setSummary(interval.getEntry());

        final SeekBarPreference offline_cache_size = (SeekBarPreference) findPreference("OFFLINE_CACHE_SIZE");
        // The slider runs from 0 to 2048 and is multiplied by 1024 × 1024 before formatting, so it
        // is treated as megabytes; for example, 512 becomes 536870912 bytes.
        offline_cache_size.setMaxValue(2048);
        offline_cache_size.setMinValue(0);
        offline_cache_size.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
            @Override
            public int transform(int value) {
                return value;
            }

            @Override
            public boolean useStringTransform() {
                return true;
            }

            @Override
            public String transformToString(int value) {
                String size = FileUtils2.formatFileSize(value * 1024L * 1024L, false);
                // Size text that contains G is padded with one space on each side.
                return size.contains("G") ? " " + size + " " : size;
            }
        });
        // Rebuilds the same formatted size for the title each time the value changes, then returns
        // true so the value is saved.
        offline_cache_size.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String size = FileUtils2.formatFileSize((((int) newValue) * 1024L * 1024L), false);
                size = size.contains("G") ? " " + size + " " : size;

                offline_cache_size.setTitle(getString(R.string.cache_size_with_value, size));
                return true;
            }
        });
    }

    /**
     * Acts only on a successful ringtone pick under request code 5. A null picked URI stores an
     * empty string, which is then passed to the picker as the existing selection next time.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK && requestCode == 5) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putString("NOTIFICATION_SOUND", uri.toString()).apply();
            } else {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putString("NOTIFICATION_SOUND", "").apply();
            }
        }

    }

    /**
     * setRetainInstance keeps this instance across configuration changes, so its fields survive.
     * After a full recreation, settingPage is restored from the saved ordinal through
     * SettingsPage.fromId, with 0 used when the key is missing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        if (savedInstanceState != null)
            settingPage = PalabreSettingsActivity.SettingsPage.fromId(
                    savedInstanceState.getInt("settingPage", 0));

        // Exactly one builder runs for the page, adding its XML to this fragment's preference
        // screen.
        switch (settingPage) {
            case SYNCING:
                addSyncingPreferences();
                break;
            case DISPLAY:
                addDisplayPreferences();
                break;
            case QUICK_ACTIONS:
                addQuickActionsPreferences();
                break;
            case READING:
                addReadingPreferences();
                break;
            case NOTIFICATIONS:
                addNotificationPreferences();
                break;
            case FULL_WIDGET:
                addWidgetPreferences();
                break;
            case OTHER:
                addOtherPreferences();
                break;
        }
        // Assigned after the builder runs; the builders use prefs only inside listeners that fire
        // later.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the custom layout, then finds the list by the platform id and tints its edge
        // when custom colors are on.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_settings, container, false);
        listView = (ListView) rootView.findViewById(android.R.id.list);
        if (ThemeColors.isCustomColorsEnabled())
            ListViewUtils.setEdgeColor(
                    listView, ThemeColors.getPrimaryColor(getActivity()));

        // On the quick actions page, a static demo article card is added as a list header so the
        // actions have something to act on.
        if (settingPage == PalabreSettingsActivity.SettingsPage.QUICK_ACTIONS) {
            // Set demo quick actions
            quickActionsHeader = View.inflate(getActivity(), R.layout.quick_actions_header, null);
            listView.addHeaderView(quickActionsHeader);
            ((TextView) quickActionsHeader.findViewById(R.id.title)).setText(getString(R.string.quick_actions));
            ((TextView) quickActionsHeader.findViewById(R.id.description)).setText(R.string.quick_actions_description);
            ((TextView) quickActionsHeader.findViewById(R.id.time)).setText(getString(R.string.a_minute_ago));
            ((ImageView) quickActionsHeader.findViewById(R.id.image)).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.placeholder));

            // All four corner action areas get the same translucent teal background.
            quickActionsHeader.findViewById(R.id.quick_action_top_left).setBackgroundColor(getActivity().getResources().getColor(R.color.teal_transp));
            quickActionsHeader.findViewById(R.id.quick_action_top_right).setBackgroundColor(getActivity().getResources().getColor(R.color.teal_transp));
            quickActionsHeader.findViewById(R.id.quick_action_bottom_right).setBackgroundColor(getActivity().getResources().getColor(R.color.teal_transp));
            quickActionsHeader.findViewById(R.id.quick_action_bottom_left).setBackgroundColor(getActivity().getResources().getColor(R.color.teal_transp));

            ((SourceView) quickActionsHeader.findViewById(R.id.source_name)).showSource(getString(R.string.app_name), BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_launcher));

            // The saved marker is hidden on the demo card.
            quickActionsHeader.findViewById(R.id.saved).setVisibility(View.GONE);

            View buy = quickActionsHeader.findViewById(R.id.quick_action_buy);
            // The buy button appears only when ads are enabled; with custom colors on, its
            // background is tinted with the accent color through MULTIPLY. Tapping the button or
            // anywhere on the card posts a sticky PremiumEvent for the quick actions card and
            // finishes the settings activity.
            if (PalabreApplication.areAdsEnabled()) {
                if (ThemeColors.isCustomColorsEnabled()) {
                    buy.getBackground().setColorFilter(ThemeColors.getAccentColor(getActivity()), PorterDuff.Mode.MULTIPLY);
                }
                buy.setVisibility(View.VISIBLE);

                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        EventBus.getDefault().postSticky(new PremiumEvent(PremiumActivity.PremiumCard.QUICK_ACTIONS));

                        getActivity().finish();

                    }
                };

                quickActionsHeader.setOnClickListener(listener);
                buy.setOnClickListener(listener);
            } else
                buy.setVisibility(View.GONE);
        }
        return rootView;
    }

    /**
     * Sticky, so when onStart registers, the last posted ClickTarget is delivered at once and the
     * switches are retinted even if colors changed while the fragment was stopped.
     */
    @Subscribe(sticky = true)
    public void onEventMainThread(ClickTarget event) {

        applyThemeColors();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so preference changes made while paused are not
        // handled here.
        prefs.unregisterOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onResume() {


        // Recreates the debug category when the stored DEBUG_MODE is on and this is the OTHER
        // page. The null check prevents a second copy when a retained instance still has the
        // category.
        if (settingPage == PalabreSettingsActivity.SettingsPage.OTHER &&
                prefs.getBoolean("DEBUG_MODE", false)) {

            if (getPreferenceScreen().findPreference("debugscreen") == null) {

                PreferenceCategory debug = new PreferenceCategory(getActivity());
                debug.setKey("debugscreen");
                debug.setTitle(getString(com.bridatra.palabre.R.string.debug));

                getPreferenceScreen().addPreference(debug);
                for (Preference deb : debugPreferences)
                    debug.addPreference(deb);
            }
        }


        super.onResume();

        // Registered after super.onResume, so only changes made while this page is in the
        // foreground reach onSharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the page as its ordinal; onCreate maps it back through SettingsPage.fromId.
        outState.putInt("settingPage", settingPage.ordinal());
    }


    /***
     * When the preference is changed by the user, call this method to show the respective data in
     * the UI
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {


        // Each branch also checks settingPage, so only the page that owns the key reacts. An
        // interval change refreshes the summary label and reschedules the refresh job; a
        // Wi-Fi-only change just reschedules.
        if (key.equals("REFRESH_INTERVAL") && settingPage == PalabreSettingsActivity.SettingsPage.SYNCING) {
            // Show summary for alarm interval
            Preference my_interval = findPreference(key);
            ListPreference interval = (ListPreference) my_interval;
            interval.setSummary(interval.getEntry());
            RefreshJob.schedule();
        } else if (key.equals("REFRESH_WIFI_ONLY") && settingPage == PalabreSettingsActivity.SettingsPage.SYNCING)
            RefreshJob.schedule();
        else if (key.equals("NOTIFICATION_POPULAR") && settingPage == PalabreSettingsActivity.SettingsPage.NOTIFICATIONS) {

            // Turning popular notifications off cancels notification id 1 and its alarm. Turning
            // them on schedules the alarm and sends a broadcast to StartNotificationReceiver.
            if (!prefs.getBoolean("NOTIFICATION_POPULAR", true)) {

                NotificationManager mNotificationManager =
                        (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(1);
                PalabreApplication.cancelNotificationAlarm(getActivity());
            } else {
                PalabreApplication.scheduleNotificationAlarm(getActivity());
                getActivity().sendBroadcast(new Intent(getActivity(), StartNotificationReceiver.class));

            }
        } else if (key.equals("ENABLE_OFFLINE") && settingPage == PalabreSettingsActivity.SettingsPage.SYNCING) {
            // Records offline mode as activated one hour in the past: the current time in
            // milliseconds minus 3600000.
            sharedPreferences.edit().
                    putLong("OFFLINE_ACTIVATED_DATE", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1)).apply();
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // Registering here delivers any sticky ClickTarget straight away; onStop unregisters so no
        // events arrive while stopped.
        EventBus.getDefault().register(this);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering pairs with onStart, so events stop reaching this fragment once it is no
        // longer visible.
        EventBus.getDefault().unregister(this);

    }
}
