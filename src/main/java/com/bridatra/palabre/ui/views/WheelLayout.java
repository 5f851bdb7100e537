/*
 * Circular pick wheel: items are spread evenly around a disc with a close icon at its center, and
 * a touch or tracked pointer highlights whichever of the items or the center lies nearest. onDraw
 * lays out item positions from the current size, computes the selection from the last touch point
 * and paints it; the touch handlers only record coordinates and, on release, report the item
 * chosen by the last drawn frame to the listener. The view measures itself as a square whose size
 * grows with the item count.
 */
package com.bridatra.palabre.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bridatra.palabre.R;
import com.bridatra.palabre.core.PrefKeys;
import com.bridatra.palabre.util.ThemeColors;
import com.bridatra.palabre.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A view containing wheel items and their selection.
 */
public class WheelLayout extends View {
    private static final String TAG = "WheelLayout";
    /**
     * Shared with callers through getItems; onDraw needs at least one item, because it divides 360
     * by the count.
     */
    List<WheelItem> items = new ArrayList<>();

    /**
     * Last touch point in view pixels; -1 on both axes means no touch, so no selection or
     * highlight is drawn.
     */
    private float touchX = -1;
    private float touchY = -1;
    private Point center = new Point();
    /**
     * Written only by onDraw; null means the center or nothing is selected.
     */
    private WheelItem selectedItem;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint;

    private int backgroundColor;
    private final int textColor;
    private final int accentColor;

    private Bitmap closeIcon;

    private final int highlightRadius;
    private final int centerRadius;
    private final int textBaseline;

    private final int padding;

    private ItemSelectedListener itemSelectedListener;
    private PointerListener touchListener;

    private final LightingColorFilter colorFilter;
    private final Rect textBounds;

    public WheelLayout(Context context) {
        this(context, null);
    }

    public WheelLayout(
            Context context,
            AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelLayout(
            Context context,
            AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        paint.setTextSize(ViewUtils.dpToPx(getContext(), 10));


        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // darkTheme is true whenever the theme preference holds a non-empty string.
        boolean darkTheme = !PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PrefKeys.USER_THEME_KEY, "").equals("");

        backgroundColor = getResources().getColor(R.color.light_grey_background);

        if (darkTheme) {
            backgroundColor = getResources().getColor(R.color.light_grey_background_dark);
        }

        if (darkTheme) {
            textColor = getResources().getColor(R.color.text_black_dark);
        } else {
            textColor = getResources().getColor(R.color.text_black);
        }

        // A custom primary color takes precedence over the theme's teal accent.
        if (ThemeColors.isCustomColorsEnabled()) {
            accentColor = ThemeColors.getPrimaryColor(getContext());
        } else if (darkTheme) {
            accentColor = getContext().getResources().getColor(R.color.teal_dark);
        } else {
            accentColor = getContext().getResources().getColor(R.color.teal);
        }
        closeIcon = ViewUtils.createIconBitmap(getContext(), R.drawable.ic_close_black_24dp);

        textBaseline = ViewUtils.dpToPx(getContext(), 24);
        // Multiplies each RGB channel of a drawn bitmap by textColor's channel and adds 1, so
        // white icon pixels take the text color.
        colorFilter = new LightingColorFilter(textColor, 1);
        textBounds = new Rect();
        // A software layer lets the background circle's shadow layer render, which
        // hardware-accelerated drawing supports only for text on older platform versions.
        setLayerType(LAYER_TYPE_SOFTWARE, backgroundPaint);
        highlightRadius = ViewUtils.dpToPx(getContext(), 36);
        centerRadius = ViewUtils.dpToPx(getContext(), 24);
        padding = ViewUtils.dpToPx(getContext(), 8);
    }

    public void clearSelection() {
        selectedItem = null;
        touchX = -1;
        touchY = -1;
        invalidate();
    }

    public void addItem(WheelItem item) {
        items.add(item);
        invalidate();
    }

    /**
     * Feeds one pointer of an event handled elsewhere into the wheel. Down and move update the
     * touch point when that pointer is present, otherwise return false; up records the point and
     * reports selectedItem, which still reflects the last drawn frame because invalidate only
     * schedules a redraw; up and cancel always return false.
     */
    public boolean dispatchPointerEvent(MotionEvent event, int pointerId) {
        boolean handled = true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            {
                int ptrIndex = event.findPointerIndex(pointerId);
                if (ptrIndex >= 0) {
                    touchX = (int) event.getX(ptrIndex);
                    touchY = (int) event.getY(ptrIndex);
                    invalidate();
                } else {
                    handled = false;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                int ptrIndex = event.findPointerIndex(pointerId);
                if (ptrIndex >= 0) {
                    touchX = (int) event.getX(ptrIndex);
                    touchY = (int) event.getY(ptrIndex);
                    invalidate();
                    if (itemSelectedListener != null) {
                        itemSelectedListener.onItemSelected(selectedItem);
                    }
                }
                handled = false;
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                handled = false;
                break;
        }
        // The event is forwarded for every action, whether or not it was handled above.
        if (touchListener != null) {
            touchListener.onPointer(event, pointerId);
        }

        return handled;
    }

    public void notifySelectionCleared() {
        if (itemSelectedListener != null) {
            itemSelectedListener.onItemSelected(null);
        }
    }

    /**
     * 196 dp fits up to five items and each extra item adds 13 dp, so eight items give 196 + 3 *
     * 13 = 235 dp.
     */
    public int getCalculatedSize() {
        int dp = 196;

        if (items.size() > 5) {
            dp += (items.size() - 5) * 13;
        }

        return ViewUtils.dpToPx(getContext(), dp);
    }

    public List<WheelItem> getItems() {
        return items;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Integer division: seven items give 51 degrees each, leaving a 3-degree gap after the
        // last one.
        int angle = 360 / items.size();

        // The 5 px trim and the radius cx - 10 keep the shadowed disc inside the view; cx also
        // serves as the wheel radius because onMeasure makes the view square.
        int w = getWidth() - 5;
        int h = getHeight() - 5;
        int cx = w / 2;
        int cy = h / 2;



        backgroundPaint.setShadowLayer(10.0f, 0.0f, 0.0f, 0x88000000);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, cx - 10, backgroundPaint);

        for (int i = 0; i < items.size(); i++) {
            double rx = cx - highlightRadius - padding;
            double ry = cx - highlightRadius - padding;

            // Angles start at -90, the top, offset by half a segment: with four items, item 0 sits
            // at -45 degrees, up and right of center on screen, at radius cx - highlightRadius -
            // padding so its highlight circle ends padding short of cx.
            double x = rx * Math.cos(Math.toRadians(-90 + i * angle + angle/2));
            double y = ry * Math.sin(Math.toRadians(-90 + i * angle + angle/2));
            items.get(i).getPosition().set(cx + (int)x, cy + (int)y);
        }

        center.set(cx, cy);


        if (touchX != -1 && touchY != -1) {
            // Touches outside a circle of radius cx clear the selection; inside, the center
            // competes with every item, so an item wins only when the touch is closer to it than
            // to the center and to every other item.
            if (Math.pow(touchX - center.x, 2) + Math.pow(touchY - center.y, 2) < Math.pow(cx, 2)) {
                double minimum = ViewUtils.distance(touchX, touchY, center);

                selectedItem = null;
                for (WheelItem item : items) {
                    double distance = ViewUtils.distance(touchX, touchY, item.getPosition());
                    if (distance < minimum) {
                        minimum = distance;
                        selectedItem = item;
                    }
                }

                paint.setColor(accentColor);
                if (selectedItem == null) {
                    canvas.drawCircle(center.x, center.y, centerRadius, paint);
                } else {
                    canvas.drawCircle(selectedItem.getPosition().x, selectedItem.getPosition().y, highlightRadius, paint);
                }
            } else {

                selectedItem = null;
            }
        }

        // Positions match the first loop; the icon is centered horizontally with its bottom edge
        // on the item point, and the label is centered below with its baseline textBaseline / 2
        // under that point.
        for (int i = 0; i < items.size(); i++) {
            paint.setColorFilter(colorFilter);

            double r = cx - highlightRadius - padding;

            double x = r * Math.cos(Math.toRadians(i * angle - 90 + angle/2));
            double y = r * Math.sin(Math.toRadians(i * angle - 90 + angle/2));

            Bitmap bm = items.get(i).getIcon();
            canvas.drawBitmap(bm, cx + (int)x - items.get(i).getIcon().getWidth() / 2,
                    cy + (int)y - items.get(i).getIcon().getHeight(), paint);
            // The tint applies only to the icon, so it is cleared before the label is drawn.
            paint.setColorFilter(null);

            paint.setColor(textColor);
            paint.setStyle(Paint.Style.FILL);
            paint.getTextBounds(items.get(i).getLabel(), 0, items.get(i).getLabel().length(), textBounds);
            canvas.drawText(items.get(i).getLabel(), cx + (int)x - textBounds.centerX(), cy + (int)y + textBaseline / 2, paint);

        }

        paint.setColorFilter(colorFilter);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        // The close icon is drawn centered on the disc with the same tint.
        canvas.drawBitmap(closeIcon, cx - closeIcon.getWidth() / 2, cy - closeIcon.getHeight() / 2, paint);
        paint.setColorFilter(null);

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are overridden: the view is always a square of
        // getCalculatedSize pixels.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int calculatedSize = getCalculatedSize();
        setMeasuredDimension(calculatedSize, calculatedSize);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction is not masked, so secondary-pointer actions match none of these cases and are
        // only consumed.
        if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) {

            touchX = event.getX();
            touchY = event.getY();
            invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (itemSelectedListener != null) {
                // Reports the selection computed by the last onDraw, not one derived from the
                // release point.
                itemSelectedListener.onItemSelected(selectedItem);
            }
        }

        // Consuming every event, down included, keeps the rest of the gesture coming to this view.
        return true;
    }

    public void setOnItemSelectedListerner(ItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    public interface ItemSelectedListener {
        void onItemSelected(WheelItem item);
    }

    public interface PointerListener {
        void onPointer(MotionEvent event, int pointerId);
    }

    /**
     * Wheel entry holding an upper-cased label, an icon scaled to a 24 dp square and a position
     * that onDraw rewrites on each frame; index is fixed at construction.
     */
    public static class WheelItem {

        private String label;
        private Bitmap icon;
        private final Point position;
        private final int iconSize;
        private final int index;

        public WheelItem(int index, Context context, @StringRes int labelResourceId, Bitmap iconBitmap) {
            iconSize = ViewUtils.dpToPx(context, 24);

            label = context.getString(labelResourceId).toUpperCase();
            // Scaled without filtering; setIcon applies the same size, so every icon shares
            // iconSize.
            icon = Bitmap.createScaledBitmap(iconBitmap, iconSize, iconSize, false);
            position = new Point();
            this.index = index;
        }

        public Bitmap getIcon() {
            return icon;
        }

        public void setIcon(Bitmap icon) {
            this.icon = Bitmap.createScaledBitmap(icon, iconSize, iconSize, false);
        }

        public void setLabel(String label) {
            // Upper-cased like the constructor's label, using the default locale.
            this.label = label.toUpperCase();
        }

        public String getLabel() {
            return label;
        }

        public Point getPosition() {
            return position;
        }

        public int getIndex() {
            return index;
        }
    }
}
