/*
 * Moves the article header and toolbar with the scroll offset t, shifting the fake header image up
 * by the offset on every call. On API 19 and below only the toolbar background alpha changes,
 * fading in as the header scrolls away. On newer versions the share button shrinks past a
 * threshold and the toolbar first slides off with the header. Once the reader reverses direction
 * past the header, the toolbar follows a quick-return rule driven by the four public fields, which
 * keep their values between calls.
 */
package com.bridatra.palabre.ui.fragment;

import android.graphics.Color;
import android.os.Build;

import com.bridatra.palabre.R;
import com.bridatra.palabre.ui.host.ToolbarHost;
import com.bridatra.palabre.util.ViewUtils;

import parallax.scroll.helper.core.ParallaxScrollListener;

class ArticleScrollListener implements ParallaxScrollListener {

    /**
     * Scroll offset recorded at the latest change of scroll direction.
     */
    public int lastScrollY;
    /**
     * Scroll offset that the toolbar's quick-return position is measured from; set when the
     * direction reverses below the header band.
     */
    public float pendingTranslation;
    public boolean scrollingDown;
    /**
     * Set once the direction reverses past the header; while true, the band positioning is skipped
     * and the toolbar follows pendingTranslation instead.
     */
    public boolean hasMoved;

    final ArticleFragment fragment;

    ArticleScrollListener(ArticleFragment fragment) {
        this.fragment = fragment;
    }



    @Override
    public void onScrollChanged(Object sender, int l, int t, int oldl, int oldt) {
        int scrolly = t;

        fragment.fakeArticleImage.setTranslationY(-scrolly);

        /// ###########################################
        /// Needed for android 4.4 and below
        /// ###########################################
        if (Build.VERSION.SDK_INT <= 19) {
            if (!fragment.contentPadded) {
                float imageHeight = fragment.getResources().getDimension(R.dimen.article_image_height_with_shadow);
                // The fade distance is the shadowed image height plus 52dp.
                float limit = imageHeight + ViewUtils.dpToPx(fragment.getActivity(), 52);
                if (limit < scrolly) {
                    fragment.toolbar.setBackgroundColor(fragment.getResources().getColor((fragment.nightMode) ? R.color.teal_dark : R.color
                            .teal));
                } else {
                    // Example: a limit of 400px and an offset of 100 give 63.75, truncated to 63;
                    // negative offsets clamp to 0.
                    float alpha = (scrolly / limit) * 255;
                    int alphaInt = (int) alpha;
                    if (alphaInt < 0) {
                        alphaInt = 0;
                    }
                    if (fragment.nightMode) {
                        fragment.toolbar.setBackgroundColor(Color.argb(alphaInt, 0, 81, 91));
                    } else {
                        fragment.toolbar.setBackgroundColor(Color.argb(alphaInt, 0, 188, 212));
                    }
                }
            }
        } else {
        /// ###########################################
        /// Needed for android 5.0 and above
        /// ###########################################
            float imageHeight = fragment.getResources().getDimension(R.dimen.article_image_height_with_shadow);
            // Read from the host's isDrawerLocked and used below to decide whether bars are shown
            // or hidden.
            boolean isToolbarShown = ((ToolbarHost)fragment.getActivity()).isDrawerLocked();


            boolean isFabShown = ((ToolbarHost)fragment.getActivity()).isBarsShown();
            int toolbarHeight = fragment.toolbar.getHeight();
            // The header height is reduced by the host's getToolbarAlpha value before every
            // threshold below is derived from it.
            imageHeight = imageHeight - ((ToolbarHost)fragment.getActivity()).getToolbarAlpha();
            // The offset where the toolbar's bottom meets the header's bottom; a 600px header and
            // a 150px toolbar give 450.
            float startPosition = imageHeight - toolbarHeight;


            // Check if we are on the limit
            float distance = imageHeight - toolbarHeight - ViewUtils.dpToPx(fragment.getActivity(), 20);
            // fabHidden makes the scale animation start only when the offset crosses the
            // threshold, which sits 20dp before startPosition, not on every event.
            if (!fragment.fabHidden && scrolly > distance) {
                fragment.shareButton.animate().scaleX(0).scaleY(0).setDuration(200).start();
                fragment.fabHidden = true;
            } else if (fragment.fabHidden && !(scrolly > distance)) {
                fragment.shareButton.animate().scaleX(1).scaleY(1).setDuration(200).start();
                fragment.fabHidden = false;
            }

            // Within the band the toolbar rides up with the header: offset 500 gives delta -50,
            // and at 600 it is fully off at -150.
            if (scrolly >= startPosition && scrolly <= startPosition + toolbarHeight) {
                float delta = startPosition - scrolly;

                if (!hasMoved) {
                    fragment.toolbar.setTranslationY(delta);
                }
            } else if (scrolly < startPosition) {
                fragment.toolbar.setTranslationY(0);
                // Above the band the bars are hidden without animation, unless the drawer check is
                // true or the content is padded.
                if (!isToolbarShown && !fragment.contentPadded) {
                    ((ToolbarHost)fragment.getActivity()).setBarsVisible(false, false);
                }
            } else if (scrolly > startPosition + toolbarHeight) {
              if (!hasMoved) {
                  fragment.toolbar.setTranslationY(-toolbarHeight);
              }
            }
            // The host's full-screen state follows which side of startPosition the offset is on,
            // gated by its isBarsShown result.
            if (scrolly < startPosition) {
                if (!isFabShown && !fragment.contentPadded) {
                    ((ToolbarHost)fragment.getActivity()).setFullscreen(false);
                }
            } else if (isFabShown) {
                ((ToolbarHost)fragment.getActivity()).setFullscreen(true);
            }

            // The direction before this event, compared after the update to detect a reversal.
            boolean scroolChanged = scrollingDown;

            // Equal old and new offsets change neither the direction nor lastScrollY.
            if (oldt > scrolly) {
                if (scrollingDown) {
                    lastScrollY = scrolly;
                    scrollingDown = false;
                }
            }

            if (oldt < scrolly) {
                if (!scrollingDown) {
                    lastScrollY = scrolly;
                    scrollingDown = true;
                }
            }

            if (scrolly > startPosition + toolbarHeight) {
                if (scroolChanged != scrollingDown) {
                    hasMoved = true;

                    if (!scrollingDown) {
                        // Scrolling up: the anchor is chosen so the toolbar continues from its
                        // current translation; fully hidden at -150 with offset 1000, the anchor
                        // is 1000.
                        pendingTranslation = scrolly + fragment.toolbar.getTranslationY() + toolbarHeight;
                    } else {
                        pendingTranslation = scrolly + fragment.toolbar.getTranslationY();
                    }
                }
            } else if (scrolly < startPosition) {
                // Back above the band, the earlier branch has already zeroed the translation, so
                // the quick-return mode ends here.
                if (fragment.toolbar.getTranslationY() == 0) {
                    hasMoved = false;
                }
            }

            if (hasMoved) {
                if (!scrollingDown) {
                    if (isToolbarShown) {
                        ((ToolbarHost)fragment.getActivity()).setBarsVisible(true, false);
                    }
                    // Continuing the example, scrolling up to 940 gives delta -60 and translation
                    // -90, revealing 60px; by 850 delta clamps to -150 and the toolbar is fully
                    // shown.
                    float delta = scrolly - pendingTranslation;
                    if (delta < -toolbarHeight) {
                        delta = -toolbarHeight;
                    } else if (delta > 0) {
                        delta = 0;
                    }
                    fragment.toolbar.setTranslationY(-delta - toolbarHeight);
                } else {
                    // Mirror case: with the toolbar at 0 and an anchor of 1200, offset 1260 gives
                    // translation -60, and the clamping keeps it between -toolbarHeight and 0.
                    float delta = pendingTranslation - scrolly;
                    if (delta < -toolbarHeight) {
                        delta = -toolbarHeight;
                    } else if (delta > 0) {
                        delta = 0;
                    }
                    fragment.toolbar.setTranslationY(delta);
                }
            }
        }
    }
}
