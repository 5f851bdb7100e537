/*
 * Holds the string keys under which user settings are stored in shared preferences, one public
 * static field per setting, so callers share a single spelling of each key.
 */
package com.bridatra.palabre.core;

public class PrefKeys {

	/**
	 * Field names end in KEY while the stored strings mostly drop that suffix; renaming a field
	 * leaves saved data alone, but changing a string orphans values already saved under the old
	 * key.
	 */
	public static String READ_MODE_KEY = "READ_MODE";
	public static String BLACK_THEME_KEY = "BLACK_THEME";
	public static String USER_THEME_KEY = "USER_THEME";
	/**
	 * Still public while deprecated, so existing references compile with a warning, and its stored
	 * key is lowercase.
	 */
	@Deprecated
	public static String USE_FEEDLY_KEY = "use_feedly";
	public static String DOUBLE_TAP_ACTION_KEY = "DOUBLE_TAP_ACTION";
	public static String USE_VOLUME_KEYS_KEY = "USE_VOLUME_KEYS";
	public static String HIDE_EMPTY_FEEDS_KEY = "HIDE_EMPTY_FEEDS";
	public static String AUTO_READABILITY_KEY = "AUTO_READABILITY";
	public static String SYNC_NOTIFICATION_RSS_KEY = "SYNC_NOTIFICATION_RSS";
	public static String SYNC_NOTIFICATION_FEEDLY_KEY = "SYNC_NOTIFICATION_FEEDLY";
	public static String FULL_SCREEN_KEY = "FULL_SCREEN";
	public static String ARTICLE_FONT_NAME_KEY = "ARTICLE_FONT_NAME";
	public static String ARTICLE_LINE_HEIGHT_KEY = "ARTICLE_LINE_HEIGHT";
	public static String ARTICLE_TEXT_COLOR_BRIGHTER_KEY = "ARTICLE_TEXT_COLOR_BRIGHTER";
	public static String ARTICLE_TEXT_COLOR_DARKER_KEY = "ARTICLE_TEXT_COLOR_DARKER";
	public static String ARTICLE_TEXT_ALIGN_KEY = "ARTICLE_TEXT_ALIGN";
	public static String OFFLINE_CACHE_SIZE_KEY = "OFFLINE_CACHE_SIZE";
	public static String OFFLINE_ONLY_WHEN_CHARGING_KEY = "OFFLINE_ONLY_WHEN_CHARGING";
	public static String OFFLINE_ONLY_ON_WIFI_KEY = "OFFLINE_ONLY_ON_WIFI";
	public static String IMAGES_ONLY_ON_WIFI_KEY = "IMAGES_ONLY_ON_WIFI";
	public static String CURRENT_EXTENSION_KEY = "CURRENT_EXTENSION";
	/**
	 * Unlike most keys here this stored string is lowercase; preference lookups are
	 * case-sensitive, so it must be matched exactly.
	 */
	public static String POPULAR_NOTIFICATION_EXTENSION_KEY = "popular_notification_extension";
	public static String LIST_FONT_SERIF_KEY = "LIST_FONT_SERIF";
	public static String SOURCES_TO_REFRESH_KEY = "SOURCES_TO_REFRESH";
	public static String WIDGET_COLOR_COLOR_KEY = "WIDGET_COLOR_COLOR";
	public static String WIDGET_COLOR_HUE_KEY = "WIDGET_COLOR_HUE";

}
