package com.bridatra.palabre.ui.activity;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.bridatra.palabre.ui.views.Orientation;

/**
 * A screen that the user closes by dragging it away: once a drag mode is set, a vertical drag that the scroll child
 * can't take (it is at its top when dragging down, at its bottom when dragging up) moves the whole content, and
 * letting go past a quarter of the height finishes the activity; short of that the content goes back.
 */
public abstract class SwipeBackActivity extends ThemedActivity {

    private SwipeBackLayout swipeBackLayout;

    @Override
    public void setContentView(int layoutResID) {
        swipeBackLayout = new SwipeBackLayout(this);
        getLayoutInflater().inflate(layoutResID, swipeBackLayout, true);
        super.setContentView(swipeBackLayout);
    }

    /**
     * The view whose own scrolling comes first; null lets every vertical drag move the screen.
     */
    public void setScrollChild(View scrollChild) {
        swipeBackLayout.scrollChild = scrollChild;
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeBackLayout.enabled = enabled;
    }

    public void setDragMode(Orientation.DragMode dragMode) {
        swipeBackLayout.dragMode = dragMode;
    }

    private static class SwipeBackLayout extends FrameLayout {

        private final Activity activity;
        private final int touchSlop;
        View scrollChild;
        boolean enabled = true;
        Orientation.DragMode dragMode;
        private float startX;
        private float startY;
        private boolean dragging;

        SwipeBackLayout(Activity activity) {
            super(activity);
            this.activity = activity;
            touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            track(ev);
            return dragging;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            track(ev);
            View content = getChildAt(0);
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    if (dragging) {
                        content.setTranslationY(ev.getRawY() - startY);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragging) {
                        dragging = false;
                        if (Math.abs(content.getTranslationY()) > getHeight() / 4f) {
                            activity.finish();
                        } else {
                            content.animate().translationY(0);
                        }
                    }
                    break;
                default:
                    break;
            }
            return true;
        }

        /**
         * Starts the drag once the finger has moved vertically (at least twice as far as sideways) past the slop.
         */
        private void track(MotionEvent ev) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                startX = ev.getRawX();
                startY = ev.getRawY();
                dragging = false;
            } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging && enabled
                    && dragMode == Orientation.DragMode.VERTICAL && getChildCount() > 0) {
                float dx = ev.getRawX() - startX;
                float dy = ev.getRawY() - startY;
                if (Math.abs(dy) > touchSlop && Math.abs(dy) > 2 * Math.abs(dx)
                        && (scrollChild == null || !scrollChild.canScrollVertically(dy > 0 ? -1 : 1))) {
                    dragging = true;
                    startY = ev.getRawY();
                }
            }
        }
    }
}
