// Stand-in for the Paralloid parallax library (not served), under the package the app names: told of each scroll
// after the parallax views have moved.
package parallax.scroll.helper.core;

public interface ParallaxScrollListener {

    void onScrollChanged(Object who, int l, int t, int oldl, int oldt);
}
