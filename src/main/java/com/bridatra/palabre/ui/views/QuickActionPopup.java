package com.bridatra.palabre.ui.views;

import android.view.MotionEvent;
import android.view.View;

/**
 * While the quick-action wheel is open, hands the touches that the pressed row still receives to
 * the wheel, in the wheel's own coordinates, so that dragging over an item and lifting selects it.
 */
public class QuickActionPopup implements View.OnTouchListener {

    private final View anchor;
    private final boolean dismissOnRelease;
    private final WheelLayout wheel;
    private int pointerId = -1;

    public QuickActionPopup(View anchor, boolean dismissOnRelease, WheelLayout wheel) {
        this.anchor = anchor;
        this.dismissOnRelease = dismissOnRelease;
        this.wheel = wheel;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (pointerId == -1 || event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            pointerId = event.getPointerId(event.getActionIndex());
        }
        int[] from = new int[2];
        int[] to = new int[2];
        anchor.getLocationOnScreen(from);
        wheel.getLocationOnScreen(to);
        MotionEvent moved = MotionEvent.obtain(event);
        moved.offsetLocation(from[0] - to[0], from[1] - to[1]);
        boolean handled = wheel.dispatchPointerEvent(moved, pointerId);
        moved.recycle();
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL && dismissOnRelease) {
            wheel.notifySelectionCleared();
        }
        return handled;
    }
}
