package com.bridatra.palabre.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

import com.bridatra.palabre.util.AppLog;

/**
 * Process-wide cache of typefaces keyed by FontFamily ordinal.
 */
public class FontCache {

    private static final String TAG = FontCache.class.getSimpleName();
    private static FontCache INSTANCE;

    private final Context context;
    /**
     * Ordinal keys are fine because the cache lives only in memory.
     */
    private final SparseArray<Typeface> typefaceCache = new SparseArray<>(5);

    /**
     * Keeps the Context from the first call; contexts passed later are ignored.
     */
    public static FontCache getInstance(Context context) {
        if (INSTANCE == null)
            INSTANCE = new FontCache(context);
        return INSTANCE;
    }

    private FontCache(Context context) {
        this.context = context;
    }

    public Typeface getTypeface(FontFamily fontType) {
        Typeface typeface = typefaceCache.get(fontType.ordinal(), null);
        if (typeface == null) {
            typeface = loadTypeface(fontType);
            typefaceCache.append(fontType.ordinal(), typeface); // Stored even if loading failed
        }
        return typeface;
    }

    /**
     * Load the Typeface from the assets, or else from its font family name
     * @param fontType font to acquire
     * @return the typeface, or null if it could not be created
     */
    private Typeface loadTypeface(FontFamily fontType) {
        // Tries the asset first, then the family name; returns null only if both fail.
        final String fontAssetPath = fontType.getFontPath();
        if (fontAssetPath != null) {
            try {
                return Typeface.createFromAsset(context.getAssets(), fontAssetPath);
            } catch (Exception e) {
                if (AppLog.isLoggingReady()) {
                    AppLog.errorWithThrowable(TAG, "Error creating font "+fontAssetPath, e);
                }
            }
        }

        final String fontFamilyName = fontFamilyOf(fontType);
        if (fontFamilyName != null) {
            try {
                return Typeface.create(fontFamilyName, Typeface.NORMAL);
            } catch (Exception e) {
                if (AppLog.isLoggingReady()) {
                    AppLog.errorWithThrowable(TAG, "Error creating font "+fontFamilyName, e);
                }
            }
        }

        return null;
    }

    /**
     * Try to determine the font family name of the font
     * @param fontType our font enum
     * @return the font family name of this font
     */
    public static String fontFamilyOf(FontFamily fontType) {
        return fontType.getFamilyName();
    }
}
