package com.bridatra.palabre.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.bridatra.palabre.core.PrefKeys;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static helpers for screen metrics, resource lookup by name, keyboard control, bitmap rendering
 * and mapping motion events between coordinate spaces.
 */
public class ViewUtils {

    private static final String TAG = "af";

    private static final AtomicInteger idCounter = new AtomicInteger(1);

    @NonNull
    private static final MotionMapper motionMapper;

    private static char[] separators = new char[]{' ', '-', '_', '.', '!', '?', '|',
            ':', '#', '/', '\\', '(', ')', '[', ']', '{', '}', '&',
            ';', 174}; //'®'


    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            motionMapper = new ReflectiveMotionMapper();
        } else {
            motionMapper = new AttachInfoMotionMapper();
        }
    }

    /**
     * Plain Euclidean distance. For example, (3, 4) to (0, 0) gives 5.
     */
    public static double distance(float x, float y, Point ptRight) {
        return Math.sqrt((x - ptRight.x) * (x - ptRight.x) + (y - ptRight.y) * (y - ptRight.y));
    }

    /**
     * Size of the default display in pixels. It follows the current rotation, so height and width
     * swap when the device turns.
     */
    public static int getScreenHeight(Context c) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size.y;
    }

    public static int dpToPx(Context c, int dp) {
        float density = c.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel for non-negative dp. For
        // example, 10 dp at density 1.5 gives 15, and 3 dp at 1.33 gives 3.99 + 0.5, which
        // truncates to 4.
        return (int) ((float) dp * density + 0.5);
    }

    /**
     * The style name is prefix + stored theme name. An empty choice looks up the bare prefix and
     * is reported as "Light". Returns 0 when no such style exists.
     */
    public static int getThemeResId(Context context, String prefix) {
        String user_choice = PreferenceManager.getDefaultSharedPreferences(context).getString(PrefKeys.USER_THEME_KEY, "");
        if (TextUtils.isEmpty(user_choice)) {
            // The analytics dimension is set before the lookup, whether or not the style exists.
            AnalyticsTracker.customDimension3 = "Light";
        } else {
            AnalyticsTracker.customDimension3 = user_choice;
        }
        return ViewUtils.getResourceId(context, "style", prefix + user_choice);
    }

    /**
     * getIdentifier returns 0 when nothing matches. Only drawables get a second try, and that
     * retry removes every occurrence of "_n", not just a trailing one.
     */
    public static int getResourceId(Context context, String pVariableName, String pResourcename) {
        int resId = context.getResources().getIdentifier(pResourcename, pVariableName, context.getApplicationContext().getPackageName());
        if ((resId == 0) && (pVariableName.equals("drawable"))) {
            // retry with the "_n" parts removed from the name
            resId = context.getResources().getIdentifier(pResourcename.replace("_n", ""), pVariableName, context.getApplicationContext().getPackageName());
        }
        return resId;
    }

    /**
     * A BitmapDrawable hands back its own bitmap, so changes to the result show in the drawable.
     * Other drawables are drawn at intrinsic size, and createBitmap throws when that width or
     * height is 0 or less.
     */
    public static Bitmap toBitmap(Drawable d) {
        if (d instanceof BitmapDrawable) {
            return ((BitmapDrawable) d).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // This leaves the drawable's bounds changed after the call.
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);
        return bitmap;
    }

    public static void toggleKeyboard(View editText) {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shows the keyboard if hidden, and hides it if shown.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Check if given (x, y) coordinates are inside the view's area if extended
     * by *something* val.
     *
     * @param view      View to check containment for
     * @param x         X-coordinate of the point being checked for containment
     * @param y         Y-coordinate of the point being checked for containment
     * @param threshold A threshold to *increase* the view's area
     * @return true if (x, y) are contained in the view's big area, false otherwise
     */
    public static boolean isInsideView(@NonNull View view, float x, float y, float threshold) {
        // getLeft/getTop are relative to the parent, so x and y must be in the parent's
        // coordinates. Left and top edges count as inside; right and bottom do not. With left 10,
        // right 50 and threshold 5, x is inside for 5 <= x < 55.
        return x >= view.getLeft() - threshold && x < view.getRight() + threshold &&
                y >= view.getTop() - threshold && y < view.getBottom() + threshold;
    }

    /**
     * Convert a motion event with relative coordinates to global event and mutate the
     * source event object.
     *
     * @param child    the view used as reference to make conversion
     * @param mutEvent the motion event to change
     * @return {@code true} if the event mutation was successful, {@code false} otherwise
     */
    public static boolean toGlobalEvent(@NonNull View child, @NonNull MotionEvent mutEvent) {
        return motionMapper.toGlobalEvent(child, mutEvent);
    }

    /**
     * Convert a motion event with absolute coordinates to local event and mutate the
     * source event object.
     *
     * @param view     the view used as reference to make conversion
     * @param mutEvent the motion event to change
     * @return {@code true} if the event mutation was successful, {@code false} otherwise
     */
    public static boolean toLocalEvent(@NonNull View view, @NonNull MotionEvent mutEvent) {
        return motionMapper.toLocalEvent(view, mutEvent);
    }

    public static int getScreenWidth(Context c) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size.x;
    }

    /**
     * Find the Material color that matches the given color.
     *
     * @param context The current context.
     * @param color   The color you're searching for.
     * @return A Pair of the material color name and its shade, or null if no match.
     */
    public static Pair<String, Integer> findMaterialColor(Context context, int color) {
        // Each hue is checked at shade 50, then 100 to 900, in array order, and the first match
        // wins. That makes up to 190 lookups. Every material_color_<name>_<shade> resource must
        // exist, since a missing one gives id 0 and getColor throws.
        String[] principalColors = new String[]{"red", "deep_purple", "light_blue", "green", "yellow",
                "deep_orange", "blue_grey", "pink", "indigo", "cyan", "light_green", "amber", "brown",
                "purple", "blue", "teal", "lime", "orange", "grey"};
        for (String colorName:principalColors) {
            int matchingColor=ContextCompat.getColor(context, getResourceId(context, "color", "material_color_"+colorName+"_50"));
            if (matchingColor == color) {
                return new Pair<>(colorName, 50);
            }
            for (int j = 100; j < 1000; j += 100) {
                matchingColor=ContextCompat.getColor(context, getResourceId(context, "color", "material_color_"+colorName+"_" + j));
                if (matchingColor == color) {
                    return new Pair<>(colorName, j);
                }
            }
        }
        return null;
    }

    public static Bitmap createIconBitmap(Context context, @DrawableRes int drawableId) {
        Drawable iconDrawable = context.getResources().getDrawable(drawableId);
        // The icon is always drawn into a 24 dp square, whatever its intrinsic size; for example,
        // 72 px at density 3.
        int iconHeight = dpToPx(context,24);
        int iconWidth = dpToPx(context,24);
        iconDrawable.setBounds(0, 0, iconWidth, iconHeight);
        Bitmap iconBitmap = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
        Canvas iconCanvas = new Canvas(iconBitmap);
        iconDrawable.draw(iconCanvas);
        return iconBitmap;
    }

    public static Boolean isLandscape(Context context) {
        return (context.getResources().getConfiguration().orientation == 2);
    }

    public static Boolean isTablet(Context context) {

        // The smallest width does not change with rotation, so a device is classed the same way in
        // both orientations.
        if (context.getResources().getConfiguration().smallestScreenWidthDp >= 600) {
            return true;
        } else {
            return false;
        }

    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // The platform dimen is looked up by name. The result stays 0 when the resource is not
        // found.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static void clearOldSources(Context context) {
        final File initialsDir = new File(context.getFilesDir().getPath() + File.separator + "sourceinitials");
        // The cutoff is 2 days, or 172,800,000 ms, before now, compared against each file's
        // last-modified time. Only direct children of the directory are checked, and failed
        // deletes are ignored.
        final long expirationTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2);
        if (initialsDir.isDirectory()) {
            for (File bitmap : initialsDir.listFiles()) {
                if (bitmap.lastModified() < expirationTime) {
                    bitmap.delete();
                }
            }
        }
    }

    /**
     * A helper class hiding the magic of converting motion events between
     * global and local coordinate spaces.
     */
    private static abstract class MotionMapper {

        /**
         * Convert given motion event to local coordinate space
         * of the child view and mutate the event object.
         *
         * @param child    the child view to be used as reference for conversion
         * @param mutEvent the motion event to be converted
         * @return {@code true} if the event was mutated successfully, {@code false} otherwise
         */
        abstract boolean toLocalEvent(@NonNull View child, @NonNull MotionEvent mutEvent);

        /**
         * Convert given motion event to global coordinate space
         * of the child view and mutate the event object.
         *
         * @param child    the child view to be used as reference for conversion
         * @param mutEvent the motion event to be converted
         * @return {@code true} if the event was mutated successfully, {@code false} otherwise
         */
        abstract boolean toGlobalEvent(@NonNull View child, @NonNull MotionEvent mutEvent);
    }

    /**
     * A reflection-based motion mapper implementation for Android {@code KitKat} and higher.
     */
    private static final class ReflectiveMotionMapper extends MotionMapper {

        /**
         * Get View's reflected mapping method by name and invoke
         * it with given parameters to convert event coordinates.
         *
         * @param child  the child view to be used as reference for conversion
         * @param event  the motion event to be converted
         * @param method the method's name to be invoked for converting
         * @return {@code true} if the event was mutated successfully, {@code false} otherwise
         */
        private boolean invokeMotionMethod(View child, MotionEvent event, String method) {
            boolean result;
            try {
                // The method is looked up on every call; nothing is cached. Any failure is logged
                // and reported as false, leaving the event as it was.
                Method m = View.class.getDeclaredMethod(method, MotionEvent.class);
                m.setAccessible(true);
                result = (Boolean) m.invoke(child, event);
            } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException | NoClassDefFoundError e) {
                Log.wtf(TAG, "Failed to access #" + method + "!");
                result = false; //failed to access method
            }
            return result;
        }

        @Override
        boolean toLocalEvent(@NonNull View child, @NonNull MotionEvent mutEvent) {
            return invokeMotionMethod(child, mutEvent, "toLocalMotionEvent");
        }

        @Override
        boolean toGlobalEvent(@NonNull View child, @NonNull MotionEvent mutEvent) {
            return invokeMotionMethod(child, mutEvent, "toGlobalMotionEvent");
        }
    }

    /**
     * A reflection-based motion mapper implementation for Android versions below {@code KitKat}.
     */
    private static final class AttachInfoMotionMapper extends MotionMapper {

        /**
         * Get the given view's {@code AttachInfo} window position coordinates via reflection.
         *
         * @param view a view to get window's position coordinates from
         * @return a window's position coordinates or {@code null} if something went wrong
         */
        @Nullable
        private static int[] getWindowPosition(@NonNull View view) {
            //get view's AttachInfo
            Object attachInfo = null;
            try {
                // This field is null while the view is not attached to a window.
                Field mAttachInfo = View.class.getDeclaredField("mAttachInfo");
                mAttachInfo.setAccessible(true);
                attachInfo = mAttachInfo.get(view);
            } catch (Exception e) {
                Log.e(TAG, "Failed to get AttachInfo.");
            }

            // For a detached view the conversion gives up and the event is left as it was.
            if (attachInfo == null) {
                return null;
            }

            //get window's position coordinates from AttachInfo
            int[] windowPosition = new int[2];
            try {
                // A nested class is named with '$' for Class.forName.
                Class<?> aiClass = Class.forName("android.view.View$AttachInfo");

                Field mWindowLeft = aiClass.getDeclaredField("mWindowLeft");
                mWindowLeft.setAccessible(true);
                windowPosition[0] = mWindowLeft.getInt(attachInfo);

                Field mWindowTop = aiClass.getDeclaredField("mWindowTop");
                mWindowTop.setAccessible(true);
                windowPosition[1] = mWindowTop.getInt(attachInfo);
            } catch (Exception e) {
                Log.e(TAG, "Failed to get window's position from AttachInfo.");
                windowPosition = null;
            }

            return windowPosition;
        }

        /**
         * Convert given motion event to local coordinate space
         * of the child view and mutate the event object.
         *
         * @param child    the child view to be used as reference for conversion
         * @param mutEvent the motion event to be converted
         */
        private static void toLocalCoords(@NonNull View child, @NonNull MotionEvent mutEvent) {
            // Recursing first applies the outermost ancestor's offsets first, then each level down
            // to the child. This order is the reverse of toGlobalCoords.
            ViewParent parent = child.getParent();
            if (parent instanceof View) {
                toLocalCoords((View) parent, mutEvent);
                mutEvent.offsetLocation(((View) parent).getScrollX(), ((View) parent).getScrollY());
            }

            mutEvent.offsetLocation(-child.getLeft(), -child.getTop());

            Matrix matrix = child.getMatrix();
            if (matrix != null) {
                Matrix inverse = new Matrix();
                matrix.invert(inverse);
                mutEvent.transform(inverse);
            }
        }

        /**
         * Convert given motion event to global coordinate space
         * of the child view and mutate the event object.
         *
         * @param child    the child view to be used as reference for conversion
         * @param mutEvent the motion event to be converted
         */
        private static void toGlobalCoords(@NonNull View child, @NonNull MotionEvent mutEvent) {
            // Walks from the child up to the root, undoing in reverse the steps toLocalCoords
            // takes.
            Matrix matrix = child.getMatrix();
            if (matrix != null) {
                mutEvent.transform(matrix);
            }

            mutEvent.offsetLocation(child.getLeft(), child.getTop());

            ViewParent parent = child.getParent();
            if (parent instanceof View) {
                mutEvent.offsetLocation(-((View) parent).getScrollX(), -((View) parent).getScrollY());
                toGlobalCoords((View) parent, mutEvent);
            }
        }

        @Override
        boolean toLocalEvent(@NonNull View child, @NonNull MotionEvent mutEvent) {
            int[] windowPosition = getWindowPosition(child);
            if (windowPosition == null) {
                return false;
            }
            // The window offset is removed before walking the views. For a window at (0, 75), a
            // raw y of 300 becomes 225 before view offsets are applied.
            mutEvent.offsetLocation(-windowPosition[0], -windowPosition[1]);
            toLocalCoords(child, mutEvent);
            return true;
        }

        @Override
        boolean toGlobalEvent(@NonNull View child, @NonNull MotionEvent mutEvent) {
            int[] windowPosition = getWindowPosition(child);
            if (windowPosition == null) {
                return false;
            }
            toGlobalCoords(child, mutEvent);
            // The window offset is added only after all view offsets, mirroring toLocalEvent.
            mutEvent.offsetLocation(windowPosition[0], windowPosition[1]);
            return true;
        }
    }

}
