// Stand-in for the Paralloid parallax library (not served), under the package the app names: moves the views
// registered with it as the view it was made for scrolls.
package parallax.scroll.helper.core;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ParallaxHelper {

    private final View scrolling;
    private final List<View> views = new ArrayList<>();
    private final List<Float> factors = new ArrayList<>();
    private ParallaxScrollListener listener;

    private ParallaxHelper(View scrolling) {
        this.scrolling = scrolling;
    }

    public static ParallaxHelper create(View scrolling) {
        return new ParallaxHelper(scrolling);
    }

    /**
     * A view inside the scrolled content is shifted along by {@code factor} of the scroll, so it moves at (1 - factor)
     * of the content's speed: 0 scrolls with the content, 1 stays in place.
     */
    public void addParallaxView(View view, float factor) {
        views.add(view);
        factors.add(factor);
        view.setTranslationX(scrolling.getScrollX() * factor);
        view.setTranslationY(scrolling.getScrollY() * factor);
    }

    public void setScrollListener(ParallaxScrollListener listener) {
        this.listener = listener;
    }

    public void onScrollChanged(Object who, int l, int t, int oldl, int oldt) {
        for (int i = 0; i < views.size(); i++) {
            views.get(i).setTranslationX(l * factors.get(i));
            views.get(i).setTranslationY(t * factors.get(i));
        }
        if (listener != null) listener.onScrollChanged(who, l, t, oldl, oldt);
    }
}
