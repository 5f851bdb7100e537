package app.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the time of the last crash, then passes the exception on to the wrapped handler.
 */
public class CrashTimestampHandler implements Thread.UncaughtExceptionHandler {

	private final SharedPreferences prefs;
	private Thread.UncaughtExceptionHandler defaultHandler;

	public CrashTimestampHandler(
			Thread.UncaughtExceptionHandler defaultHandler, Context context) {
		prefs = context.getSharedPreferences("app_rate_prefs",
				Context.MODE_PRIVATE);
		this.defaultHandler = defaultHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		prefs.edit().putLong("last_crash", System.currentTimeMillis()).commit();
		defaultHandler.uncaughtException(thread, ex);
	}

}
