/*
 * Turns GestureDetector callbacks into TapListener calls: a confirmed single tap calls onSingleTap
 * and a double tap calls onDoubleTap.
 */
package com.bridatra.palabre.ui.views;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
    private static final String TAG = TapGestureListener.class.getSimpleName();

    private final TapListener callback;

    /**
     * Leaves callback null, so any tap on an instance built this way would throw.
     */
    @SuppressWarnings("unused")
    private TapGestureListener() {
        callback = null;
    }

    public TapGestureListener(TapListener callback) {
        this.callback = callback;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        callback.onDoubleTap();
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        callback.onSingleTap();
        // The results of these two calls are discarded; the return value comes from the
        // superclass.
        onDown(e);
        onSingleTapUp(e);
        return super.onSingleTapConfirmed(e);
    }

}
