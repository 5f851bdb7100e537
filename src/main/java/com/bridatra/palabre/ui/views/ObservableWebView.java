/*
 * A WebView that reports scroll changes and scroll attempts at the top edge to optional listeners.
 * It also delays its own destruction. destroy waits the zoom-controls timeout on a Timer thread,
 * then posts the real WebView.destroy to the main looper.
 */
package com.bridatra.palabre.ui.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import java.util.Timer;
import java.util.TimerTask;

public class ObservableWebView extends WebView {
    private static final String TAG = "ObservableWebView";

    public interface ScrollChangedCallback {
        void onScrollChanged2(int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    public interface OverscrollListener {
        void onOverscroll();
    }

    private OverscrollListener overscrollListener;
    private ScrollChangedCallback scrollChangedCallback;

    public ObservableWebView(Context context) {
        super(context);
    }
    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public ObservableWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void destroy() {
        // The Timer task runs on the Timer's own thread, so the final destroy is posted through a
        // main-looper Handler to reach the UI thread, where WebView calls must run.
        final Handler mUiHandler = new Handler(Looper.getMainLooper());
        long zoomTimeout = ViewConfiguration.getZoomControlsTimeout();
        // A new Timer is made on each call; cancelling it inside its task ends the Timer thread
        // after its single run.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Calls WebView's own destroy, bypassing this override, which would
                        // otherwise only schedule yet another delayed call.
                        ObservableWebView.super.destroy();
                    }
                });
            }
        }, zoomTimeout);
    }

    public ScrollChangedCallback getOnScrollChangedCallback() {
        return scrollChangedCallback;
    }

    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
        // The callback runs after the base class has handled the change and gets the same four
        // values.
        if(scrollChangedCallback != null) scrollChangedCallback.onScrollChanged2(scrollX, scrollY, oldScrollX, oldScrollY);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Fires on every overScrollBy call made while scrollY is 0, in either scroll direction, so
        // one gesture can trigger it many times.
        if (overscrollListener != null && scrollY == 0) {
            overscrollListener.onOverscroll();
        }
        // Overscroll handling is not changed; the base result is always returned.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    public void setOnScrollChangedCallback(ScrollChangedCallback onScrollChangedCallback) {
        this.scrollChangedCallback = onScrollChangedCallback;
    }

    public void setOverscrollListener(OverscrollListener overscrollListener) {
        this.overscrollListener = overscrollListener;
    }
}
