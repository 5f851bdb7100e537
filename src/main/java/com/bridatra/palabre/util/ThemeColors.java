/*
 * Caches the user's theme choices from the default shared preferences in static fields. It turns
 * them into colours by building resource names of the form material_color_<name>_<hue> and looking
 * each one up through ViewUtils. Every colour getter first calls loadPreferences, which reads the
 * preferences only while primaryColor is empty. resetColors empties the names so that the next
 * getter reloads them. The dark-theme flag has its own cache, which resetDarkThemeCache clears.
 */
package com.bridatra.palabre.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.util.TypedValue;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.core.PrefKeys;

public class ThemeColors {

    private static boolean useCustomColors;
    private static String  primaryColor;
    private static String  accentColor;
    private static String  statusColor;
    private static int primaryHue;
    private static int accentHue;
    private static int statusHue;

    private static TypedValue typedValue = new TypedValue();

    private static boolean darkTheme;
    private static boolean darkThemeLoaded;

    public static void loadPreferences(Context context) {
        // An empty primaryColor is the "not loaded" marker for all seven fields. Because they are
        // read together, one getter call after resetColors refreshes all of them. Defaults are
        // cyan 500 for primary, lime 500 for accent and cyan 500 for status.
        if (TextUtils.isEmpty(primaryColor)) {
            primaryColor = PreferenceManager.getDefaultSharedPreferences(context).getString("PRIMARY_COLOR_COLOR", "cyan");
            primaryHue = PreferenceManager.getDefaultSharedPreferences(context).getInt("PRIMARY_COLOR_HUE", 500);
            accentColor = PreferenceManager.getDefaultSharedPreferences(context).getString("ACCENT_COLOR_COLOR", "lime");
            accentHue = PreferenceManager.getDefaultSharedPreferences(context).getInt("ACCENT_COLOR_HUE", 500);
            statusColor = PreferenceManager.getDefaultSharedPreferences(context).getString(PrefKeys.WIDGET_COLOR_COLOR_KEY, "cyan");
            statusHue = PreferenceManager.getDefaultSharedPreferences(context).getInt(PrefKeys.WIDGET_COLOR_HUE_KEY, 500);

            useCustomColors = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("USE_CUSTOM_COLORS", false);
        }
    }

    public static boolean isDarkTheme(@NonNull Context context) {
        // The preference is read once and the cached value is returned after that. A changed
        // preference is seen only after resetDarkThemeCache.
        if (!darkThemeLoaded) {
            darkTheme = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PrefKeys.BLACK_THEME_KEY, false);
            darkThemeLoaded = true;
        }
        return darkTheme;
    }

    public static void resetColors(@NonNull Context context) {
        primaryColor = "";
        primaryHue = 0;
        accentColor = "";
        accentHue = 0;
        statusColor = "";
        statusHue = 0;
        // useCustomColors is read again right away. The colour names stay empty until the next
        // getter reloads them.
        useCustomColors = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("USE_CUSTOM_COLORS", false);
    }

    public static void resetDarkThemeCache() {
        darkThemeLoaded = false;
    }

    /**
     * Gives a darker shade: 50 maps straight to 200, and any other hue is raised by 200 and capped
     * at 900. For example, 500 gives 700, and 800 would give 1000, which is capped to 900.
     */
    public static int mapHue(int hue) {
        if (hue == 50) {
            return 200;
        }
        hue += 200;
        if (hue > 900) {
            hue = 900;
        }
        return hue;
    }

    public static int getPrimaryColor(@NonNull Context context) {
        loadPreferences(context);
        return context.getResources().getColor(ViewUtils.getResourceId(context, "color", "material_color_" + primaryColor + "_" + primaryHue));
    }

    public static int getAccentColor(@NonNull Context context) {
        loadPreferences(context);
        return context.getResources().getColor(ViewUtils.getResourceId(context, "color", "material_color_" + accentColor + "_" + accentHue));
    }

    public static int getStatusColor(@NonNull Context context) {
        loadPreferences(context);
        return context.getResources().getColor(ViewUtils.getResourceId(context, "color", "material_color_" + statusColor + "_" + statusHue));
    }

    public static int getPrimaryColorMapped(@NonNull Context context) {
        loadPreferences(context);
        return context.getResources().getColor(ViewUtils.getResourceId(context, "color", "material_color_" + primaryColor + "_" + mapHue(primaryHue)));
    }

    public static int getAccentColorMapped(@NonNull Context context) {
        loadPreferences(context);
        return context.getResources().getColor(ViewUtils.getResourceId(context, "color", "material_color_" + accentColor + "_" + mapHue(accentHue)));
    }

    public static void tintFab(@NonNull Context context, @NonNull FloatingActionButton fab) {
        if (!isCustomColorsEnabled())
            return;

        // All four states get the same accent colour, so the button looks the same in each. The
        // only pressed feedback is the ripple, which uses the mapped accent; for example, lime 500
        // gives a lime 700 ripple.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_enabled}, // enabled
                new int[] {-android.R.attr.state_enabled}, // disabled
                new int[] {-android.R.attr.state_checked}, // unchecked
                new int[] { android.R.attr.state_pressed}  // pressed
        };
        int[] colors = new int[] {
                getAccentColor(context),
                getAccentColor(context),
                getAccentColor(context),
                getAccentColor(context)
        };
        fab.setBackgroundTintList(new ColorStateList(states, colors));
        fab.setRippleColor(ThemeColors.getAccentColorMapped(context));
    }

    public static boolean isCustomColorsEnabled() {
        // Uses the application instance as the context, so callers need none; the call still
        // triggers the lazy load.
        loadPreferences(PalabreApplication.getInstance());
        return useCustomColors;
    }

}
