/*
 * Sets up the app process at start and holds process-wide static state: the current and default
 * extension, the ads flag, the singleton instance and a shared wearable API client. onCreate
 * migrates old preferences. When the legacy USE_FEEDLY_KEY is present, it also moves widget rows
 * and the RSS database. It then reloads the extension registry, restores the saved current
 * extension, schedules the refresh job and notification alarm, and wires file logging.
 * setCurrentExtension persists a switch, repoints the provider authority and database name, posts
 * ExtensionChangedEvent and records the component as enabled. Static helpers that read sInstance
 * depend on onCreate having assigned it first.
 */
package com.bridatra.palabre;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import app.crash.wear.CrashReport;
import app.crash.wear.WearCrashListener;
import app.common.LibraryInitializer;

import com.evernote.android.job.JobManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;
import com.bridatra.palabre.api.provider.PalabreApiProviderAuthority;
import com.bridatra.palabre.core.PrefKeys;
import com.bridatra.palabre.core.event.Event;
import com.bridatra.palabre.core.bus.ExtensionChangedEvent;
import com.bridatra.palabre.core.jobs.PalabreJobCreator;
import com.bridatra.palabre.core.jobs.PalabreJobLogger;
import com.bridatra.palabre.core.jobs.RefreshJob;
import com.bridatra.palabre.core.sort.CategorySort;
import com.bridatra.palabre.extension.ExtensionComponents;
import com.bridatra.palabre.extension.ExtensionRegistry;
import com.bridatra.palabre.provider.PalabreContentProvider;
import com.bridatra.palabre.provider.PalabreDatabaseHelper;
import com.bridatra.palabre.provider.widgets.model.WidgetCursor;
import com.bridatra.palabre.provider.widgets.model.WidgetType;
import com.bridatra.palabre.provider.widgets.model.WidgetUpdater;
import com.bridatra.palabre.receiver.StartNotificationReceiver;
import com.bridatra.palabre.util.AdConfig;
import com.bridatra.palabre.util.AnalyticsTracker;
import com.bridatra.palabre.util.AppLog;
import com.bridatra.palabre.util.CrashlyticsConsent;
import com.bridatra.palabre.util.CsvFileLogger;
import com.bridatra.palabre.util.IdentityUtils;
import com.bridatra.palabre.util.NotificationChannels;
import com.bridatra.palabre.util.ViewUtils;
import com.bridatra.palabre.sync.OfflineCacheManager;
import com.levelupstudio.logutils.FLogLevel;
import com.reporting.log.ErrorLogger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class PalabreApplication extends MultiDexApplication implements ExtensionRegistry.ExtensionChangeListener {

	private static final String TAG = "PalabreApplication";

	public enum TrackerName {
		APP_TRACKER
	}

	/**
	 * Extension whose provider is active now; null until onCreate restores one from preferences or
	 * a caller sets it.
	 */
	private static ComponentName sCurrentExtension;
	/**
	 * When null, isFeedlyDefault and isRssDefault fall back to asking about the active extension
	 * instead.
	 */
	private static ComponentName defaultExtension;
	/**
	 * Built lazily by getGoogleApiClient and then reused for the rest of the process.
	 */
	private static GoogleApiClient sApiClient;
	/**
	 * Assigned in onCreate before setCurrentExtension is first called, since that method reads
	 * preferences and the registry through it.
	 */
	private static PalabreApplication sInstance;

	private boolean hasStarted = false;
	/**
	 * Cache for getTracker, holding one Tracker per TrackerName; it is only touched under the
	 * instance lock.
	 */
	HashMap<TrackerName, Tracker> trackers = new HashMap<>();
	private static CsvFileLogger sLogWriter;

	/**
	 * Overwritten in onCreate from IdentityUtils and read back by areAdsEnabled.
	 */
	private static boolean adsEnabled = true;
	private static boolean sReady = true;

	public static void setDefaultExtension(ComponentName cmp) {
		PalabreApplication.defaultExtension = cmp;
	}

	public static void setAdsEnabled(boolean areAdsEnabled) {
		// Ads are always turned off here, whatever is passed in
		adsEnabled = areAdsEnabled & false;
		// The analytics custom dimension follows the stored flag, not the argument, so reports
		// match what areAdsEnabled returns.
		if(adsEnabled) {
			AnalyticsTracker.customDimension2 = "Ads";
		} else {
			AnalyticsTracker.customDimension2 = "Removed Ads";
		}
	}

	protected void attachBaseContext(Context context) {
		// MultiDex is installed before the base context is attached, so classes in secondary dex
		// files can load during the rest of startup.
		MultiDex.install(this);
		super.attachBaseContext(context);
	}

	public static boolean isFeedlyActive() {
		// True only when a current extension exists and equals the FEEDLY component; a null
		// current extension gives false.
		return !(sCurrentExtension == null || !sCurrentExtension.equals(ExtensionComponents.FEEDLY));
	}

	public static boolean isWifiConnected(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// On Lollipop and later every network is scanned for a connected Wi-Fi link, since a
		// device can hold several; older releases query the single Wi-Fi NetworkInfo by type.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			for (Network network : cm.getAllNetworks()) {
				NetworkInfo networkInfo = null;
				// A NullPointerException while reading one network is swallowed, so the scan moves
				// on to the next network.
				try {
					networkInfo = cm.getNetworkInfo(network);
					if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected())
						return true;
				} catch (NullPointerException e) {
				}
			}
		} else {
			NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifiInfo != null && wifiInfo.isConnected())
				return true;
		}
		return false;
	}

	/**
	 * Does nothing unless NOTIFICATION_POPULAR is on (default true). Example with
	 * popularNotificationHours of 24: LAST_TIME_LEFT 10 hours ago puts the alarm 14 hours from
	 * now; 30 hours ago the sum is already past, so it fires 24 hours from now.
	 */
	public static void scheduleNotificationAlarm(Context c) {
		SharedPreferences sharedP = PreferenceManager.getDefaultSharedPreferences(c);
		if (sharedP.getBoolean("NOTIFICATION_POPULAR", true)) {
			AlarmManager notificationAlarm = (android.app.AlarmManager) c.getSystemService(
					Context.ALARM_SERVICE);
			Intent intentStart = new Intent(c, StartNotificationReceiver.class);

			long defaultInterval =  TimeUnit.HOURS.toMillis(AdConfig.popularNotificationHours);

			// Request code 1 with the same receiver intent matches cancelNotificationAlarm, so
			// both calls address one PendingIntent.
			PendingIntent intentExecuted = PendingIntent.getBroadcast(c, 1, intentStart, PendingIntent.FLAG_UPDATE_CURRENT);

			// Any earlier alarm for this PendingIntent is cleared before the new time is set,
			// leaving at most one pending.
			notificationAlarm.cancel(intentExecuted);

			// With no LAST_TIME_LEFT saved the current time is used, so the first alarm lands one
			// interval from now.
			long interval = sharedP.getLong("LAST_TIME_LEFT", System.currentTimeMillis());
			interval = interval + defaultInterval;
			if (interval < System.currentTimeMillis()) {
				// if the application hasn't been opened for a while, don't start
				// the scheduling based on the time when the app was opened. Schedule at now + defaultInterval
				interval = System.currentTimeMillis() + defaultInterval;
			}
			notificationAlarm.set(AlarmManager.RTC_WAKEUP, interval, intentExecuted);
			SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		}
	}

	public static void setDebugLogging(boolean enabled) {
		// Verbose level when enabled, info level otherwise.
		AppLog.setLogLevel(enabled ? FLogLevel.V : FLogLevel.I);
	}

	public static boolean isRssActive() {
		return !(sCurrentExtension == null || !sCurrentExtension.equals(ExtensionComponents.RSS));
	}

	/**
	 * A null name is saved as an empty string and clears sCurrentExtension without touching the
	 * authority. A name the registry doesn't know is saved, but the provider authority and the
	 * enabled set stay unchanged.
	 */
	public static void setCurrentExtension(ComponentName componentName) {

		if (AppLog.isLoggingReady())
			AppLog.infoWithThrowable(TAG, "Changing current extension to: " + componentName, new Exception("Give me a stack"));

		String savedExtension = componentName == null ? "" : componentName.flattenToString();

		PreferenceManager.getDefaultSharedPreferences(sInstance)
				.edit().putString(PrefKeys.CURRENT_EXTENSION_KEY, savedExtension).apply();

		sCurrentExtension = componentName;

		if (componentName == null)
			return;

		ExtensionRegistry.DataStoreItem item = ExtensionRegistry.getInstance(sInstance).getExtension(componentName);

		if(item == null)
			return;

		// The authority always follows the chosen extension, but the database name only changes
		// when the registry entry has a non-empty one; otherwise the previous name stays.
		PalabreApiProviderAuthority.CONTENT_AUTHORITY = item.contentAuthority;
		if(!TextUtils.isEmpty(item.dbName))
			PalabreApiProviderAuthority.DB_NAME = item.dbName;

		// The content provider is repointed before the event is posted, so subscribers reacting to
		// the change query the new authority.
		PalabreContentProvider.setAuthority(PalabreApiProviderAuthority.CONTENT_AUTHORITY);

		EventBus.getDefault().post(new ExtensionChangedEvent(componentName));

		// The newly chosen extension joins the enabled set if absent; the set is written back only
		// when it changed.
		ExtensionRegistry reg = ExtensionRegistry.getInstance(sInstance);
		Set<ComponentName> loggedInActivities = reg.getEnabledComponents();
		if(!loggedInActivities.contains(componentName)) {
			loggedInActivities.add(componentName);
			reg.setEnabledComponents(loggedInActivities);
		}
		// Clears recoverable_extension once a switch has gone through.
		PreferenceManager.getDefaultSharedPreferences(sInstance).edit().putString("recoverable_extension", "").apply();

		// Category sort state belongs to the previous extension, so it is reset after the switch.
		CategorySort.reset();
	}

	public static void cancelNotificationAlarm(Context c) {
		Intent intentStart = new Intent(c, StartNotificationReceiver.class);
		PendingIntent pending = PendingIntent.getBroadcast(c, 1, intentStart, PendingIntent.FLAG_UPDATE_CURRENT);

		((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(pending);
	}

	/**
	 * FEEDLY counts as present without a registry lookup; any other extension needs a registry
	 * entry marked available.
	 */
	public static boolean hasCurrentExtension() {
		if(sCurrentExtension == null)
			return false;
		if(isFeedlyActive())
			return true;

		ExtensionRegistry.DataStoreItem item = ExtensionRegistry.getInstance(sInstance).getExtension(sCurrentExtension);
		return item != null && item.available;
	}

	/**
	 * An explicit default takes precedence; without one, the active extension answers.
	 */
	public static boolean isFeedlyDefault() {
		if(defaultExtension == null)
			return isFeedlyActive();
		return defaultExtension.equals(ExtensionComponents.FEEDLY);
	}

	public static boolean isRssDefault() {
		if(defaultExtension == null)
			return isRssActive();
		return defaultExtension.equals(ExtensionComponents.RSS);
	}

	public static boolean areAdsEnabled() {
		return adsEnabled;
	}

	/**
	 * Builds the client with the Wearable API on first call and starts a connect whenever it isn't
	 * connected. connect is asynchronous, so the returned client may not be connected yet.
	 */
	public static GoogleApiClient getGoogleApiClient() {
		if (sApiClient == null) {
			sApiClient = new GoogleApiClient.Builder(sInstance).addApi(Wearable.API).build();
		}
		if(!sApiClient.isConnected()) {
			sApiClient.connect();
		}
		return sApiClient;
	}

	public static PalabreApplication getInstance() {
		return sInstance;
	}

	public static ComponentName getCurrentExtension() {
		return sCurrentExtension;
	}

	@Override
	public void onExtensionChanged(ComponentName currentExtension) {

	}

	/**
	 * Called from onCreate after logging is configured; empty here.
	 */
	public void initializeExtras() {
	}

	public static void startOfflineSyncOnCharge() {
		// Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns the
		// last battery intent without subscribing to later ones.
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = sInstance.registerReceiver(null, ifilter);
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
				status == BatteryManager.BATTERY_STATUS_FULL;

		// Offline caching starts only when the device is charging or full, ENABLE_OFFLINE and
		// OFFLINE_ONLY_WHEN_CHARGING are both on, and REFRESH_INTERVAL isn't 0. When not charging,
		// cancelIfNotCharging is called instead.
		if (isCharging) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sInstance);
			if(prefs.getBoolean("ENABLE_OFFLINE", false) &&
					prefs.getBoolean(PrefKeys.OFFLINE_ONLY_WHEN_CHARGING_KEY, false)) {
				// REFRESH_INTERVAL is stored as a string of milliseconds and defaults to two hours
				// (7200000); a non-numeric value throws NumberFormatException here.
				long interval = Long.parseLong(prefs.getString("REFRESH_INTERVAL", String.valueOf(TimeUnit.HOURS.toMillis(2))));
				if(interval != 0) {
					if (AppLog.isLoggingReady()) AppLog.debug(TAG, "Launching offline service because device started charging");
					// The finish listener does nothing; the call only starts the cache run.
					OfflineCacheManager.getInstance().start(sInstance, new OfflineCacheManager.FinishListener() {
						@Override
						public void onFinished() {
						}
					});
				}

			}
		} else {
			OfflineCacheManager.getInstance().cancelIfNotCharging();
		}
	}

	@Override
	public void onCreate() {
		// Stuff to init before anything else
		LibraryInitializer.init(this);
		AppLog.setLoggingEnabled(true);
		// Crash reports from the wear side are logged as one device line (manufacturer, model,
		// product, fingerprint) followed by the cause.
		WearCrashListener.getInstance(this).setCallback(new WearCrashListener.CrashReportCallback() {
			@Override
			public void onCrashReport(CrashReport crashReport) {
				ErrorLogger.log(crashReport.getManufacturer() + " - " + crashReport.getModel() + " - " + crashReport.getProduct() + " - " + crashReport.getFingerprint());
				ErrorLogger.log(crashReport.getCause());
			}
		});

		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);


		// installDefaultEventBus throws if a default bus already exists. It therefore has to run
		// before anything calls EventBus.getDefault(), such as the setCurrentExtension calls
		// below.
		EventBus.builder().logNoSubscriberMessages(false).sendNoSubscriberEvent(false).throwSubscriberException(false).installDefaultEventBus();

		// Migrate the old list view setting to the list view type
		if(mPrefs.contains("LIST_VIEW")) {
			boolean oldImageRecall = mPrefs.getBoolean("LIST_VIEW", false);
			// Only a true LIST_VIEW is migrated, to type 2, and removed; a false value is left in
			// place.
			if(oldImageRecall) {
				mPrefs.edit().putString("LIST_VIEW_TYPE", "2").remove("LIST_VIEW").apply();
			}
		}
		if(mPrefs.contains(PrefKeys.BLACK_THEME_KEY)) {
			boolean oldBlackTheme = mPrefs.getBoolean(PrefKeys.BLACK_THEME_KEY, false);
			String sTheme = mPrefs.getString(PrefKeys.USER_THEME_KEY, "");
			// The old black-theme flag maps to the Dark theme only when no user theme is saved
			// yet.
			if(oldBlackTheme && sTheme.equals("")) {
				mPrefs.edit().putString(PrefKeys.USER_THEME_KEY, "Dark").apply();
			}
		}

		// Records the first launch time once; -1 marks it as unset.
		if(mPrefs.getLong("FIRST_LAUNCH_DATE", -1) == -1) {
			mPrefs.edit().putLong("FIRST_LAUNCH_DATE", System.currentTimeMillis()).apply();
		}

		// Must come before the extension migration below, which calls setCurrentExtension and
		// relies on sInstance.
		sInstance = this;

		// The block runs at most once per install, because USE_FEEDLY_KEY is removed at its end.
		if(mPrefs.contains(PrefKeys.USE_FEEDLY_KEY)) {

			final String authority;
			boolean isFeedly = mPrefs.getBoolean(PrefKeys.USE_FEEDLY_KEY, true);
			if(isFeedly) {
				authority = "com.bridatra.palabre.provider.feedly";
			} else {
				authority = "com.bridatra.palabre.provider.rss";
			}

			if(isFeedly) {
				// The shared SYNC_NOTIFICATION setting is copied into the key of whichever backend
				// was in use.
				mPrefs.edit().putBoolean(PrefKeys.SYNC_NOTIFICATION_FEEDLY_KEY, mPrefs.getBoolean("SYNC_NOTIFICATION", false)).apply();
			} else {
				mPrefs.edit().putBoolean(PrefKeys.SYNC_NOTIFICATION_RSS_KEY, mPrefs.getBoolean("SYNC_NOTIFICATION", false)).apply();
			}

			// Move any widgets around
			Cursor wdgt = PalabreDatabaseHelper.getInstance(this).getReadableDatabase().rawQuery("SELECT * FROM widget;", null);
			WidgetCursor widgetCursor = new WidgetCursor(wdgt);
			while(widgetCursor.moveToNext()) {
				WidgetUpdater updater = new WidgetUpdater();
				updater.setAppWidgetId(widgetCursor.getAppWidgetId());
				updater.setCategory(widgetCursor.getCategory());
				updater.setSource(widgetCursor.getSource());
				updater.setTotalCount(widgetCursor.getTotalCount());
				// The type is mapped by ordinal, so WidgetType must keep the same constant order
				// as the cursor's type enum.
				updater.setType(WidgetType.values()[widgetCursor.getType().ordinal()]);
				updater.setCurrentArticleId(widgetCursor.getCurrentArticleId());
				// Every saved widget is re-saved with the provider authority of the backend that
				// was in use.
				updater.setAuthority(authority);
				updater.save(getContentResolver());
			}
			widgetCursor.close();

			if(isFeedly) {
				sCurrentExtension = ExtensionComponents.FEEDLY;
			} else {
				File fromFile = new File(getDatabasePath("palabre.db").getPath());
				// The old palabre.db becomes palabre_rss.db for RSS users; renameTo's boolean
				// result is ignored.
				fromFile.renameTo(new File(getDatabasePath("palabre_rss.db").getPath()));

				sCurrentExtension = ExtensionComponents.RSS;
			}
			//Now we need to change the extension and authority based on the previous user selection.
			setCurrentExtension(sCurrentExtension);

			mPrefs.edit().remove(PrefKeys.USE_FEEDLY_KEY).apply();
		}


		// CURRENT_VERSION holds the last version code seen. It is 0 on a fresh install, so the
		// first run records the current code.
		int currentVersion = mPrefs.getInt("CURRENT_VERSION", 0);
		try {
			int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

			if (versionCode != currentVersion) {
				mPrefs.edit().putInt("CURRENT_VERSION", versionCode).apply();

				// Upgrades from version code 3010003 or earlier turn the global AUTO_READABILITY
				// setting into per-backend flags for each enabled FEEDLY or RSS component.
				if(currentVersion <= 3010003) {
					final boolean bAutoReadability = mPrefs.getBoolean(PrefKeys.AUTO_READABILITY_KEY, false);
					if(bAutoReadability) {
						final ExtensionRegistry registry = ExtensionRegistry.getInstance(this);
						final Set<ComponentName> components = registry.getEnabledComponents();

						for(ComponentName cmp : components) {
							if(cmp.equals(ExtensionComponents.FEEDLY)) {
								mPrefs.edit().putBoolean("AUTO_READABILITY_FEEDLY", true).apply();
							}
							if(cmp.equals(ExtensionComponents.RSS)) {
								mPrefs.edit().putBoolean("AUTO_READABILITY_RSS", true).apply();
							}
						}
					}
				}

			}
		} catch (PackageManager.NameNotFoundException e) {
			// If the package can't be looked up, the version step is skipped and startup
			// continues.
			e.printStackTrace();
		}

		// Extensions are loaded first, because the restore below searches the registry's list.
		ExtensionRegistry.getInstance(this).loadExtensions();

		String prefExtension = mPrefs.getString(PrefKeys.CURRENT_EXTENSION_KEY, "");
		if(!TextUtils.isEmpty(prefExtension)) {
			final ComponentName storedExtension = ComponentName.unflattenFromString(prefExtension);

			ComponentName foundExt = null;

			List<ExtensionRegistry.DataStoreItem> exts = ExtensionRegistry.getInstance(this).getExtensions();
			boolean found = false;
			for(ExtensionRegistry.DataStoreItem ext : exts) {
				if(ext.componentName.equals(storedExtension)) {
					found = true;
				}
			}

			// Example: if the saved component is gone or fails to parse and the registry lists two
			// extensions, the first is chosen. With an empty list, foundExt stays null and
			// setCurrentExtension stores an empty string.
			if(!found) {
				if(exts.size() != 0) {
					foundExt = exts.get(0).componentName;
				}
			} else {
				foundExt = storedExtension;
			}

			setCurrentExtension(foundExt);
		}

		com.evernote.android.job.util.JobCat.addLogger(new PalabreJobLogger());
		JobManager.create(this).addJobCreator(new PalabreJobCreator());
		// RefreshJob is scheduled only when no request with its tag exists, so restarts don't add
		// duplicate jobs.
		if(JobManager.instance().getAllJobRequestsForTag("com.bridatra.palabre.RefreshJob").size() == 0) {
			RefreshJob.schedule();
		}

		// Alarm scheduling reads preferences and talks to AlarmManager off the main thread.
		new Thread(new Runnable() {
			public void run() {
				scheduleNotificationAlarm(PalabreApplication.this);
			}
		}).start();

		// The file logger is attached to AppLog before the debug level is applied from DEBUG_MODE.
		sLogWriter = CsvFileLogger.getInstance(this, CsvFileLogger.getLogFile(this));

		AppLog.setFileLogger(sLogWriter);
		setDebugLogging(mPrefs.getBoolean("DEBUG_MODE", false));

		initializeExtras();

		runBackgroundSetup();

		// Assigned directly rather than through setAdsEnabled, so the analytics dimension isn't
		// updated here.
		adsEnabled = IdentityUtils.areAdsAllowed(this, false) & true;

		// Notification channels exist only from Android 8.0 (API 26).
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannels.createNotificationChannels(this);
		}

		super.onCreate();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Crash reporting is turned on only when CRASHLYTICS_ENABLED is set, which defaults to
		// false.
		if(prefs.getBoolean("CRASHLYTICS_ENABLED", false))
			CrashlyticsConsent.enableCrashReporting(this);

		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		prefs.getBoolean("CRASHLYTICS_ENABLED", false);
		// Opts the whole app out of Google Analytics reporting.
		analytics.setAppOptOut(true);
	}

	/**
	 * Run low priority background initialization tasks
	 */
	private void runBackgroundSetup() {
		// clearOldSources runs on its own thread so it doesn't hold up startup.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ViewUtils.clearOldSources(sInstance);
			}
		}).start();
	}

	public Tracker getTracker(TrackerName trackerId) {
		// Trackers are created on first request per name and then cached; the lock keeps two
		// threads from creating two trackers for the same name.
		synchronized (this) {
			if (!trackers.containsKey(trackerId)) {
				GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
				Tracker t = analytics.newTracker("");
				trackers.put(trackerId, t);
			}
			return trackers.get(trackerId);
		}
	}

	@Subscribe
	public void onEvent(Event e) {

	}

}
