// Stands in for the Wear support library's GridViewPager (android.support.wearable isn't served): shows one cell of a
// FragmentGridPagerAdapter; a horizontal swipe moves to the next or previous column, a vertical one to the next or
// previous row, starting at its first column, once a page that scrolls is at its end.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class GridViewPager extends FrameLayout {
    private FragmentGridPagerAdapter adapter;
    private int row;
    private int column;
    private float downX;
    private float downY;
    private final int touchSlop;

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(FragmentGridPagerAdapter adapter) {
        this.adapter = adapter;
        row = 0;
        column = 0;
        adapter.show(this, 0, 0);
    }

    public void setCurrentItem(int row, int column) {
        if (adapter == null || row < 0 || row >= adapter.getRowCount()
                || column < 0 || column >= adapter.getColumnCount(row)) {
            return;
        }
        this.row = row;
        this.column = column;
        adapter.show(this, row, column);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            return false;
        }
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        if (event.getActionMasked() != MotionEvent.ACTION_MOVE || Math.hypot(dx, dy) <= touchSlop) {
            return false;
        }
        // A page that scrolls, such as an expanded card, keeps the vertical moves until its end.
        return Math.abs(dx) > Math.abs(dy) || getChildCount() == 0 || !getChildAt(0).canScrollVertically(dy < 0 ? 1 : -1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            if (Math.max(Math.abs(dx), Math.abs(dy)) > touchSlop) {
                if (Math.abs(dx) > Math.abs(dy)) {
                    setCurrentItem(row, dx < 0 ? column + 1 : column - 1);
                } else {
                    setCurrentItem(dy < 0 ? row + 1 : row - 1, 0);
                }
            }
        }
        return true;
    }
}
