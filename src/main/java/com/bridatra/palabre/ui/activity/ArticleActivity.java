/*
 * Shows articles one per page in a swipeable pager. Alongside the pages it runs a reader-settings
 * panel, text-to-speech playback, native ads placed between pages, and per-page toolbar and status
 * bar colours. The article cursor comes from one of two sources: a sticky ViewStateEvent posted by
 * the list screen, or, in single-article mode, an ArticleLoader. Ids of every page the user lands
 * on are collected in readIds and readFeedlyIds. onPause writes them to the content provider and
 * the read outbox and then clears them. Pager positions count ad pages, so cursor access first
 * maps the pager position through the ad placer. EventBus is registered in onCreate and again in
 * onStart and unregistered in onStop, which replays the sticky events each time the activity
 * becomes visible again.
 */
package com.bridatra.palabre.ui.activity;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;
import com.bridatra.palabre.core.PrefKeys;
import com.bridatra.palabre.core.ListViewType;
import com.bridatra.palabre.core.event.ArticleIdEvent;
import com.bridatra.palabre.core.event.ArticleStatesEvent;
import com.bridatra.palabre.core.event.CloseArticleEvent;
import com.bridatra.palabre.core.event.FeedSelectedEvent;
import com.bridatra.palabre.core.event.FeedsLoadedEvent;
import com.bridatra.palabre.core.event.OpenArticleEvent;
import com.bridatra.palabre.core.event.PositionEvent;
import com.bridatra.palabre.core.event.SelectedIdsEvent;
import com.bridatra.palabre.core.event.ViewStateEvent;
import com.bridatra.palabre.core.readoutbox.FeedlyReadOutbox;
import com.bridatra.palabre.core.readoutbox.ReadOutboxStore;
import com.bridatra.palabre.cursor.ArticleCursor;
import com.bridatra.palabre.data.Article2;
import com.bridatra.palabre.data.HistoryStore;
import com.bridatra.palabre.loader.ArticleLoader;
import com.bridatra.palabre.provider.article.ArticleColumns;
import com.bridatra.palabre.provider.article.ArticleSelection;
import com.bridatra.palabre.provider.article.ArticleUpdateBuilder;
import com.bridatra.palabre.ui.MarkReadTask;
import com.bridatra.palabre.ui.adapter.ArticlePagerAdapter2;
import com.bridatra.palabre.ui.adapter.CursorPagerAdapter;
import com.bridatra.palabre.ui.adapter.FontSpinnerAdapter;
import com.bridatra.palabre.ui.adapter.LocaleAdapter;
import com.bridatra.palabre.ui.fragment.ArticleFragment;
import com.bridatra.palabre.ui.host.ToolbarHost;
import com.bridatra.palabre.ui.views.FontFamily;
import com.bridatra.palabre.ui.views.Orientation;
import com.bridatra.palabre.ui.views.PSwitch;
import com.bridatra.palabre.ui.views.PageTransformer;
import com.bridatra.palabre.ui.views.PalabreViewPager;
import com.bridatra.palabre.ui.views.ViewConfig;
import com.bridatra.palabre.ui.widgets.BaseWidgetProvider;
import com.bridatra.palabre.ui.widgets.Widget11;
import com.bridatra.palabre.util.AnalyticsTracker;
import com.bridatra.palabre.util.AppInstallChecker;
import com.bridatra.palabre.util.AppLog;
import com.bridatra.palabre.util.CustomTabsHelper;
import com.bridatra.palabre.util.FeedUtils;
import com.bridatra.palabre.util.ShareIntents;
import com.bridatra.palabre.util.ThemeColors;
import com.bridatra.palabre.util.ThemeMode;
import com.bridatra.palabre.util.ViewUtils;
import com.mopub.nativeads.MoPubNativeAdLoadedListener;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.MoPubStreamAdPlacer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.apache.tika.language.LanguageIdentifier;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity takes loader callbacks for single-article mode and the engine-ready callback for
 * text-to-speech. As a toolbar host, article fragments can ask it to show or hide the bars. It
 * also takes ad placer callbacks that fire when ads are inserted into or removed from the page
 * stream.
 */
public class ArticleActivity extends SwipeBackActivity implements
        LoaderManager.LoaderCallbacks,
        TextToSpeech.OnInitListener,
        ToolbarHost, MoPubNativeAdLoadedListener {

    private static final String LOG_TAG = ArticleActivity.class.getSimpleName();

    private Toolbar mToolbar;
    private MenuItem mSavedForLaterItem;

    private MenuItem mInstapaperItem;
    private MenuItem mPocketItem;
    private MenuItem mEvernoteItem;
    private MenuItem mOnenoteItem;

    private ShareActionProvider mShareProvider;
    private ArticlePagerAdapter2 mPagerAdapter;
    private ArticleCursor mCursor;
    private PalabreViewPager mViewPager;
    private TextToSpeech tts;
    /**
     * Row ids of articles shown since the last onPause. markUnsaved removes an id so that the
     * pause does not mark that article read again.
     */
    private Set<Long> readIds = new HashSet<>();
    /**
     * Remote ids matching readIds. In onPause they are handed to ReadOutboxStore when an extension
     * is active, and then cleared.
     */
    private Set<String> readFeedlyIds = new HashSet<>();

    /**
     * Per-article data keyed by row id. It is seeded from the sticky FeedsLoadedEvent at the end
     * of onCreate, gains an entry on each page selection, and is replaced by the result of
     * MarkReadTask in onPause and markUnsaved.
     */
    private Map<Long, Article2> articleStates = new HashMap<>();
    /**
     * Row id of the article the screen was opened on, read from the intent extras. The loader uses
     * it, and so do the checks that the cursor row at startPosition really is that article.
     */
    private long articleId;
    private boolean useStoredBitmap;

    private boolean cursorLoaded;
    private String category;
    private String source;
    private String search;
    /**
     * Pager position to open on. onPageSelected compares against it to post -1 in PositionEvent
     * and to delay the ad request until the user first leaves this page.
     */
    private int startPosition;
    private String transitionKey;
    private String imageUrl;
    private boolean oldestFirst;

    private ListViewType cursorState;
    private boolean mIsStatusBarVisible = true;
    private boolean mIsToolbarVisible = true;

    /**
     * Stays true until the first selection of a page other than startPosition, so loadAds runs at
     * most once per activity instance.
     */
    private boolean mFirstPageSwitch = true;
    private boolean displaySingleArticle;
    private SharedPreferences prefs;
    private PageTransformer pageTransformer;

    private boolean speaking;
    private View ttsOptionsView;
    private View ttsSettingsView;
    /**
     * Status passed to onInit. The TTS menu item reopens the options panel only when this equals
     * TextToSpeech.SUCCESS.
     */
    private int ttsStatus;
    private LocaleAdapter languageAdapter;
    private Spinner languageSpinner;
    private ImageButton playButton;
    private float speechRate = 1.0F;
    /**
     * Number of utterances queued by the last startSpeech: the title counts as utterance 0 and
     * each non-blank sentence adds one.
     */
    private int sentenceCount;
    /**
     * Utterance to resume from. onDone advances it, and stopping moves it back by one. When it
     * reaches sentenceCount it wraps to 0, which also decides whether auto-play moves to the next
     * article.
     */
    private int sentenceIndex = 0;
    /**
     * Plain text of the article last read aloud. startSpeech compares the current page's text with
     * it to decide whether to restart from the title.
     */
    private String currentArticleKey;
    private View backgroundView;
    private boolean autoPlayNext;
    private CustomTabsHelper browserLauncher;
    /**
     * Set by nextArticle and previousArticle. The primary-item listener consumes it after the page
     * changes, stopping the engine and starting speech on the new page.
     */
    private boolean skipRequested;

    /**
     * Solid colours for the shown state, computed once in onCreate. The bar animations fade
     * between these and 0, which is fully transparent.
     */
    private int statusBarColorOn;
    private int toolbarColorOn;
    /**
     * True while hideSystemUi is in effect. It turns off volume-key paging and makes a regained
     * window focus reapply immersive mode.
     */
    private boolean systemUiHidden;
    private boolean volumeKeyPaging;
    private View fontsPanel;

    private ThemeMode themeMode;
    /**
     * Toolbar state per pager position, saved when a drag starts and restored in onPageSelected.
     * It is cleared whenever ads are added or removed, because those shift every later position.
     */
    private HashMap<Integer, ViewConfig> pageStates = new HashMap<>();
    /**
     * Receives media button broadcasts only while the text-to-speech engine exists, and acts on
     * key-down events only. Play, pause and play/pause all go to createLayout, which toggles
     * speech. Stop halts speech directly, and next/previous change the page with skipRequested
     * set.
     */
    private BroadcastReceiver mediaButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ( tts == null
                    || !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
                return;

            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyEvent.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        createLayout();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        speaking = false;
                        playButton.setImageDrawable(ContextCompat.getDrawable(ArticleActivity.this, R.drawable.ic_play_arrow_24dp));
                        tts.stop();
                        // Decreasing sentence index so that we start with the one we stopped at
                        sentenceIndex--;
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        nextArticle();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        previousArticle();
                        break;
                    // Rewind and fast-forward are caught here but do nothing.
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        break;
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        createLayout();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        createLayout();
                        break;
                }
            }
        }
    };

    /**
     * Inserts native ads between article pages. getOriginalPosition converts a pager position to a
     * cursor position, and returns -1 for an ad page.
     */
    private MoPubStreamAdPlacer adPlacer;

    /**
     * Syncs the save-for-later icon and title with the current article's saved state, then
     * refreshes the share intent. It does nothing until the menu exists and the adapter has pages.
     */
    private void updateSavedMenuItem() {
        if (mPagerAdapter == null ||
                mPagerAdapter.getCount() == 0 ||
                mSavedForLaterItem == null)
            return;

        // With an ad at pager position 3, pager page 4 maps to cursor row 3. Landing on the ad
        // page itself yields -1, and the menu item is then left as it was.
        int position = adPlacer.getOriginalPosition(mViewPager.getCurrentItem());
        if (position == -1)
            return;

        if (mPagerAdapter.isChecked(position)) {
            mSavedForLaterItem.setIcon(getResources().getDrawable(R.drawable.ic_action_saved_white));
            mSavedForLaterItem.setTitle(getString(R.string.remove_from_saved));
        } else {
            mSavedForLaterItem.setIcon(getResources().getDrawable(R.drawable.ic_action_unsaved_white));
            mSavedForLaterItem.setTitle(getString(R.string.save_for_later));
        }
        // isChecked left the cursor on the article shown.
        shareArticle((ArticleCursor) mPagerAdapter.getCursor());
    }

    /**
     * Switches the reader-settings panel between GONE and VISIBLE. The back key and a tap on the
     * panel itself also call this.
     */
    private void toggleFontsPanel() {
        if (fontsPanel.getVisibility() == View.GONE) {
            fontsPanel.setVisibility(View.VISIBLE);
        } else {
            fontsPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing until mCursor is set. It then hands the cursor to the adapter and jumps to
     * startPosition without animation. The sticky ArticleIdEvent tells other screens which article
     * is open, and the fragment's scroll view is registered so the swipe-back gesture knows when
     * the content is scrolled.
     */
    private void showCurrentArticle() {
        if (mCursor != null) {
            mPagerAdapter.changeCursor(mCursor);
            mViewPager.setCurrentItem(startPosition, false);
            EventBus.getDefault().postSticky(new ArticleIdEvent(articleId));
            mViewPager.setVisibility(View.VISIBLE);
            ArticleFragment currentFragment = (ArticleFragment) mPagerAdapter.getPrimaryItem();
            if (currentFragment != null) {
                setScrollChild(currentFragment.getScrollView());
            }
            updateSavedMenuItem();
        }
    }

    /**
     * Saves the line height in preferences first, then applies it. The loop runs three passes for
     * the positions around the current page, and each pass pushes the value to the adapter's
     * primary item.
     */
    private void setLineSpacing(int lineHeight) {
        prefs.edit().putInt(PrefKeys.ARTICLE_LINE_HEIGHT_KEY, lineHeight).apply();

        for (int i = mViewPager.getCurrentItem() - 1; i < mViewPager.getCurrentItem() + 2; i++) {
            ArticleFragment articleFragment = (ArticleFragment) mPagerAdapter.getPrimaryItem();
            if (articleFragment != null) {
                articleFragment.setLineHeight(lineHeight);
            }
        }
    }

    /**
     * Fades the toolbar background between two ARGB colours over 300 ms. mIsToolbarVisible is set
     * true only when the target is 0, the transparent colour.
     */
    private void animateToolbarColor(int from, int to) {
        mIsToolbarVisible = (to == 0);

        ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                mToolbar.setBackgroundColor((Integer) animator.getAnimatedValue());
            }

        });
        anim.setDuration(300);
        anim.setStartDelay(0);
        anim.start();
    }

    /**
     * Builds a plain-text ACTION_SEND intent from the cursor's current row, so the caller must
     * have moved the cursor to the shown article. It is skipped until the options menu has created
     * the share provider.
     */
    private void shareArticle(ArticleCursor cursor) {
        if (mShareProvider != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, cursor.getTitle());
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_with_text, cursor.getSourceTitle(), cursor.getLinkUrl()));
            shareIntent.setType("text/plain");
            mShareProvider.setShareIntent(shareIntent);
        }
    }

    /**
     * The value is a percentage stored under TEXT_SIZE_PERCENT. The click handlers in onCreate
     * step it by 5 between 50 and 200.
     */
    private void setTextSize(int size) {
        prefs.edit().putInt("TEXT_SIZE_PERCENT", size).apply();

        for (int i = mViewPager.getCurrentItem() - 1; i < mViewPager.getCurrentItem() + 2; i++) {
            ArticleFragment articleFragment = (ArticleFragment) mPagerAdapter.getPrimaryItem();
            if (articleFragment != null) {
                articleFragment.setTextZoom2(size);
            }
        }
    }

    /**
     * ValueAnimator.ofArgb exists only from API 21, so every caller checks the SDK level before
     * calling this. As with the toolbar, the visibility flag becomes true only when fading to
     * transparent.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void animateStatusBarColor(int from, int to) {
        mIsStatusBarVisible = (to == 0);

        ValueAnimator anim = ValueAnimator.ofArgb(from, to);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                getWindow().setStatusBarColor((Integer) animator.getAnimatedValue());
            }

        });
        anim.start();
    }

    /**
     * Stores the brightness step for the light text colour, kept between 0 and 5 by the click
     * handlers, and pushes it to the current fragment.
     */
    private void setTextColor(int progress) {
        prefs.edit().putInt(PrefKeys.ARTICLE_TEXT_COLOR_BRIGHTER_KEY, progress).apply();

        for (int i = mViewPager.getCurrentItem() - 1; i < mViewPager.getCurrentItem() + 2; i++) {
            ArticleFragment articleFragment = (ArticleFragment) mPagerAdapter.getPrimaryItem();
            if (articleFragment != null) {
                articleFragment.setLightTextColor(progress,true);
            }
        }
    }

    /**
     * Same as setTextColor but for the dark-text value. onCreate chooses between the two by the
     * black-theme preference.
     */
    private void setDarkTextColor(int progress) {
        prefs.edit().putInt(PrefKeys.ARTICLE_TEXT_COLOR_DARKER_KEY, progress).apply();

        for (int i = mViewPager.getCurrentItem() - 1; i < mViewPager.getCurrentItem() + 2; i++) {
            ArticleFragment articleFragment = (ArticleFragment) mPagerAdapter.getPrimaryItem();
            if (articleFragment != null) {
                articleFragment.setDarkTextColor(progress,true);
            }
        }
    }

    /**
     * Converts the display name to a font path through FontFamily. The font preference itself is
     * written by the spinner listener before it calls this method.
     */
    private void setFontFamily(String fontName) {
        String fontFamily = FontFamily.fromFamilyName(fontName).getFontPath();
        for (int i = mViewPager.getCurrentItem() - 1; i < mViewPager.getCurrentItem() + 2; i++) {
            ArticleFragment articleFragment = (ArticleFragment) mPagerAdapter.getPrimaryItem();
            if (articleFragment != null) {
                articleFragment.setFontPath(fontFamily);
            }
        }
    }

    /**
     * The value stored and applied is a CSS declaration such as "text-align: left;".
     */
    private void setTextAlign(String textAlign) {
        prefs.edit().putString(PrefKeys.ARTICLE_TEXT_ALIGN_KEY, textAlign).apply();

        for (int i = mViewPager.getCurrentItem() - 1; i < mViewPager.getCurrentItem() + 2; i++) {
            ArticleFragment articleFragment = (ArticleFragment) mPagerAdapter.getPrimaryItem();
            if (articleFragment != null) {
                articleFragment.setTextAlign(textAlign);
            }
        }
    }

    /**
     * Only acts when the primary page is an ArticleFragment, so an ad page leaves the previous
     * settings in place. Swipe-back is turned off while the fragment is fullscreen, and the scroll
     * child is updated so the gesture follows the new page.
     */
    private void refreshScrollChild() {
        Object primaryItem = mPagerAdapter.getPrimaryItem();
        if (primaryItem instanceof ArticleFragment) {
            ArticleFragment articleFragment = (ArticleFragment) primaryItem;
            if (articleFragment.isFullscreen()) {
                setSwipeEnabled(false);
            } else {
                setSwipeEnabled(true);
            }
            setScrollChild(articleFragment.getScrollView());
        }
    }

    /**
     * Hides both system bars with sticky immersive flags. The layout flags keep the content from
     * resizing when the bars appear or disappear. Focus is requested on the decor view 3 seconds
     * later on the main thread. The decor view is returned so hideSystemUi can attach its listener
     * to it.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private View applyImmersiveMode() {
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Hide navigation bar
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                // Hide status bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                decorView.requestFocus();
            }
        }, 3000);
        return decorView;
    }

    /**
     * A state marked animated gives 0, a transparent toolbar. Otherwise the colour is the custom
     * primary colour if custom colours are on, or else a colour picked by theme mode. For example,
     * a page with no saved state uses ViewConfig(true, true, 0) and gets a transparent toolbar,
     * while onCreate passes ViewConfig(false, false, 0) to get the solid toolbarColorOn.
     */
    public int resolveToolbarColor(ViewConfig toolbarState) {
        int color;
        if (toolbarState.getAnimated()) {
            color = 0;
        } else {
            if (ThemeColors.isCustomColorsEnabled()) {
                color = ThemeColors.getPrimaryColor(this);
            } else {
                switch (themeMode) {
                    case DARK:
                        color = getResources().getColor(R.color.teal_dark);
                        break;
                    case BLACK:
                        color = getResources().getColor(R.color.grey_e6_dark);
                        break;
                    default:
                        color = getResources().getColor(R.color.teal);
                        break;
                }
            }
        }
        return color;
    }

    /**
     * Follows the same rule as resolveToolbarColor but keys on the visible flag and uses the
     * status bar colours. A visible state gives transparent, and the solid colour becomes
     * statusBarColorOn.
     */
    public int resolveStatusBarColor(ViewConfig toolbarState) {
        int color;
        if (toolbarState.getVisible()) {
            color = 0;
        } else {
            if (ThemeColors.isCustomColorsEnabled()) {
                color = ThemeColors.getStatusColor(this);
            } else {
                switch (themeMode) {
                    case DARK:
                        color = getResources().getColor(R.color.teal_primary_dark_dark);
                        break;
                    case BLACK:
                        color = getResources().getColor(R.color.grey_e6_dark);
                        break;
                    default:
                        color = getResources().getColor(R.color.teal_primary_dark);
                        break;
                }
            }
        }
        return color;
    }

    /**
     * This screen has no tabs, so the base activity's hook gets null. The drawer, progress bar and
     * floating button hooks below likewise get null.
     */
    @Override
    protected TabLayout getTabLayout() {
        return null;
    }

    @Override
    protected DrawerLayout getDrawerLayout() {
        return null;
    }

    @Override
    protected ProgressBar getProgressBar() {
        return null;
    }

    /**
     * Returns the status bar height in pixels, as a float, on KitKat and above when the
     * full-screen preference is off. Otherwise it returns 0.
     */
    @Override
    public float getToolbarAlpha() {
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && !prefs.getBoolean(PrefKeys.FULL_SCREEN_KEY, false))
                ? ViewUtils.getStatusBarHeight(this) : 0;
    }

    @Override
    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Reflects mIsStatusBarVisible, which the status bar animation sets true only when fading to
     * transparent.
     */
    @Override
    public boolean isBarsShown() {
        return mIsStatusBarVisible;
    }

    /**
     * Reports mIsToolbarVisible, which the toolbar colour animation and onPageSelected keep up to
     * date.
     */
    @Override
    public boolean isDrawerLocked() {
        return mIsToolbarVisible;
    }

    /**
     * Showing fades from the toolbar's current colour to the solid colour, or sets it at once when
     * animate is false. Hiding fades from the solid colour to transparent. The ColorDrawable cast
     * relies on the background having been set through setBackgroundColor, which the layout
     * listener in onCreate does first.
     */
    @Override
    public void setBarsVisible(boolean visible, boolean animate) {
        if (visible) {
            if (animate) {
                animateToolbarColor(((ColorDrawable) mToolbar.getBackground()).getColor(), toolbarColorOn);
            } else {
                mToolbar.setBackgroundColor(toolbarColorOn);
                mIsToolbarVisible = false;
            }
        } else {
            animateToolbarColor(toolbarColorOn, 0);
        }
    }

    /**
     * Only has an effect on API 21 and above. true fades the status bar to the solid colour and
     * false fades it to transparent, starting from the window's current colour.
     */
    @Override
    public void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            if (android.os.Build.VERSION.SDK_INT >= 21)
                animateStatusBarColor(getWindow().getStatusBarColor(), statusBarColorOn);
        } else {
            if (android.os.Build.VERSION.SDK_INT >= 21)
                animateStatusBarColor(getWindow().getStatusBarColor(), 0);
        }
    }

    public void setPagingLocked(boolean pagingLocked) {
        if (pagingLocked) {
            mViewPager.setPagingEnabled(false);
        } else {
            mViewPager.setPagingEnabled(true);
        }
    }

    @Override
    public ViewPager getViewPager() {
        return mViewPager;
    }

    /**
     * Uses Tika's language identifier on the given text and returns its language code.
     * updateLanguageSpinner matches that code against the engine's locales.
     */
    public String detectLanguage(String text) {
        LanguageIdentifier identifier = new LanguageIdentifier(text);
        return identifier.getLanguage();
    }

    /**
     * Reverses the read marking for one article. Its id leaves readIds so the next onPause will
     * not mark it read again. It is also removed from the sticky SelectedIdsEvent, and the
     * adapter's new states are broadcast. The row's read flag is cleared in the provider, and
     * articleStates is passed through MarkReadTask with the article id and timestamp. The remote
     * id is queued as removed on a background thread.
     */
    public void markUnsaved(long articleId, long timestamp) {
        readIds.remove(articleId);
        mPagerAdapter.setOtherState(articleId, false);

        SelectedIdsEvent savedStates = EventBus.getDefault().getStickyEvent(SelectedIdsEvent.class);
        if (savedStates != null) {
            savedStates.getIds().remove(articleId);
        }
        EventBus.getDefault().postSticky(new ArticleStatesEvent(mPagerAdapter.getCheckedStates(), mPagerAdapter.getOtherStates()));

        ArticleUpdateBuilder article = new ArticleUpdateBuilder();
        article.setRead(false);
        // The selection is built by concatenating the numeric id, so no selection arguments are
        // needed.
        getContentResolver().update(ArticleColumns.getContentUri(), article.getValues(), "_id = " + articleId, new String[] {});

        Article2 articleData = new Article2();
        articleData.rowId = articleId;
        // The map is posted before MarkReadTask replaces articleStates, so subscribers receive the
        // map as it was before this change.
        EventBus.getDefault().postSticky(new FeedsLoadedEvent(articleStates));
        FutureTask<Map<Long, Article2>> future = new FutureTask<>(new MarkReadTask(articleStates, articleId, timestamp));
        // run() executes the task on the calling thread, so get() returns at once. If the task
        // throws, the trace is printed and articleStates keeps its old value.
        future.run();
        try {
            articleStates = future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        // The provider query for feedly_id runs off the main thread. The outbox is only touched
        // when the row has a non-empty remote id and an extension is active.
        new Thread(new Runnable() {

            @Override
            public void run() {
                ArticleSelection articleSelection = new ArticleSelection();
                articleSelection.whereId(articleId);
                com.bridatra.palabre.provider.article.ArticleCursor articleCursor = articleSelection.query(getContentResolver(), new String[]{
                        "feedly_id"
                });
                if (articleCursor.getCount() > 0) {
                    articleCursor.moveToFirst();
                    if (!TextUtils.isEmpty(articleCursor.getFeedlyId()) && PalabreApplication.hasCurrentExtension()) {
                        ReadOutboxStore.getInstance(ArticleActivity.this).addRemovedArticle(PalabreApplication.getCurrentExtension(), articleCursor.getFeedlyId());
                    }
                }
                articleCursor.close();
            }
        }).start();
    }

    /**
     * Accepts only the first result: once the adapter has a cursor, later loads are ignored. It
     * records the visit, puts the article into readIds, and adds its remote id only when the
     * cursor's first row is the requested article.
     */
    public void onArticleLoaded(Loader<ArticleCursor> loader, ArticleCursor cursor) {
        if (mPagerAdapter.getCursor() == null) {
            readIds.add(articleId);
            HistoryStore.getInstance(this).recordVisit(PalabreApplication.getCurrentExtension(), articleId);
            cursor.moveToFirst();
            // The count check guards against an empty result, where moveToFirst leaves no row to
            // read.
            if (cursor.getCount() > 0 && cursor.getId() == articleId) {
                readFeedlyIds.add(cursor.getFeedlyId());
            }

            if (AppLog.isLoggingReady())
                AppLog.info(LOG_TAG, "+++ onLoadFinished() end called! +++" + mViewPager.getCurrentItem());
            mCursor = cursor;
            showCurrentArticle();
            updateSavedMenuItem();
        }
    }

    /**
     * Any exception from building or starting the intent shows a snackbar instead. The other save
     * methods below have no such catch.
     */
    public void saveToOneNote(String link, String title) {
        try {
            AnalyticsTracker.trackEvent(this, "Articles", "Save With OneNote", "");
            startActivity(ShareIntents.createOneNoteIntent(link, title, this));
        } catch (Exception ignored) {
            Snackbar.make(mViewPager, getResources().getString(R.string.onenote_error), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the same sticky immersive flags as applyImmersiveMode. With immersive true it also
     * installs a listener that calls this method again 3 seconds after any system UI visibility
     * change, so bars the user pulls out hide again. Each call replaces the earlier listener.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setImmersive(final boolean immersive) {
        if (Build.VERSION.SDK_INT >= 19 && getWindow().getDecorView() != null) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    // Set the content to appear under the system bars so that the
                    // content doesn't resize when the system bars hide and show.
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    // Hide navigation bar
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    // Hide status bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
            if (immersive) {
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                    @Override
                    public void onSystemUiVisibilityChange(int flags) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                setImmersive(true);
                            }
                        }, 3000);
                    }
                });
            }
        }
    }

    public void saveToPocket(String link) {
        AnalyticsTracker.trackEvent(this, "Articles", "Save With Pocket", "");
        startActivity(ShareIntents.createShareIntent(link, this));
    }

    public void saveToEvernote(String link, final String title) {
        AnalyticsTracker.trackEvent(this, "Articles", "Save With Evernote", "");
        startActivity(ShareIntents.createEvernoteIntent(link, title, this));
    }

    public void saveToInstapaper(String link) {
        AnalyticsTracker.trackEvent(this, "Articles", "Save With Instapaper", "");
        startActivity(ShareIntents.createInstapaperIntent(link, this));
    }

    /**
     * Passes the parsed link to the custom tabs helper, which is bound in onStart and unbound in
     * onStop.
     */
    public void openUrl(String link) {
        browserLauncher.mayLaunchUrl(Uri.parse(link), null, null);
    }

    /**
     * Reads prefs, which onCreate assigns before calling super.onCreate. The full-screen
     * preference picks the immersive variant of the transparent toolbar theme.
     */
    @Override
    protected ThemedActivity.ThemeStyle getThemeStyle() {
        if (prefs.getBoolean(PrefKeys.FULL_SCREEN_KEY, false)) {
            return ThemedActivity.ThemeStyle.APP_THEME_TRANSPARENT_ACTION_BAR_IMMERSIVE;
        } else {
            return ThemedActivity.ThemeStyle.APP_THEME_TRANSPARENT_ACTION_BAR;
        }
    }

    @Override
    protected FloatingActionButton getFab() {
        return null;
    }

    /**
     * Closes with a slide-down animation, except when the screen shows a single article and was
     * given no category, source or search.
     */
    @Override
    public void finish() {
        super.finish();
        if (category == null && source == null && search == null && displaySingleArticle) {
            // Do nothing
        } else {
            overridePendingTransition(R.anim.no_change, R.anim.slide_in_down);
        }
    }

    /**
     * Request code 0 is the voice-data check started from the TTS menu item. If the data passes,
     * the engine is created and onInit follows once it is ready. If not, the system's TTS data
     * installer is opened.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                tts = new TextToSpeech(this, this);
                showTtsOptions();
            } else {
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            }
        }
    }

    /**
     * An inserted ad shifts the positions of later pages, so the saved toolbar states no longer
     * line up and are dropped. The adapter is told about the current item before that happens.
     */
    @Override
    public void onAdLoaded(int position) {
        mPagerAdapter.setIgnoredPosition(mViewPager.getCurrentItem());
        pageStates.clear();
    }

    /**
     * Removing an ad shifts positions back, so the adapter is refreshed and the saved page states
     * are discarded for the same reason.
     */
    @Override
    public void onAdRemoved(int position) {
        mPagerAdapter.notifyDataSetChanged();
        pageStates.clear();
    }

    /**
     * Places the panel 500 dp below its resting spot, makes it visible and slides it to a 96 dp
     * offset. Clearing the listener stops a leftover hide listener from setting it GONE at the end
     * of this animation.
     */
    public void showTtsOptions() {
        ttsOptionsView.setTranslationY(ViewUtils.dpToPx(this, 500));
        ttsOptionsView.setVisibility(View.VISIBLE);
        ttsOptionsView.animate().translationY(ViewUtils.dpToPx(this, 96)).setListener(null);
    }

    /**
     * With the reader-settings panel open, back closes only the panel. Otherwise it finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (fontsPanel.getVisibility() == View.GONE) {
            closeArticle();
        } else {
            toggleFontsPanel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Hardware acceleration is turned on for every device except one model running API 19 or
        // lower.
        if (!Build.MODEL.equalsIgnoreCase("HTC One") || android.os.Build.VERSION.SDK_INT > 19) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        // prefs must be set before super.onCreate because getThemeStyle reads it while the theme
        // is chosen. It is assigned again further down with the same value.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // From Lollipop the content is laid out under the status bar. When the full-screen
        // preference is off, the toolbar is pushed down by the status bar's height so it stays
        // below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mToolbar.getLayoutParams();
            if (!prefs.getBoolean(PrefKeys.FULL_SCREEN_KEY, false)) {
                layoutParams.setMargins(0, ViewUtils.getStatusBarHeight(this), 0, 0);
            }
        }

        fontsPanel = findViewById(R.id.fonts_container);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mToolbar.setElevation(ViewUtils.dpToPx(this, 5));
            fontsPanel.setElevation(ViewUtils.dpToPx(this, 5));
        }
        // In full-screen mode, pre-Lollipop devices get top padding in place of the margin above,
        // and the system bars are hidden with immersive mode.
        if (prefs.getBoolean(PrefKeys.FULL_SCREEN_KEY, false)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mToolbar.setPadding(0, ViewUtils.getStatusBarHeight(this), 0, 0);
            }
            setImmersive(true);
        }
        // Runs once after the first layout: it makes the toolbar transparent, posts
        // CloseArticleEvent and removes itself. It uses the older removal method below API 16.
        mToolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                mToolbar.setBackgroundColor(Color.TRANSPARENT);
                EventBus.getDefault().post(new CloseArticleEvent());
                if (Build.VERSION.SDK_INT < 16) {
                    mToolbar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mToolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        themeMode = ThemeMode.fromLabel(PreferenceManager.getDefaultSharedPreferences(this).getString(PrefKeys.USER_THEME_KEY, ""));
        mViewPager = (PalabreViewPager) findViewById(R.id.article_view_pager);
        backgroundView = findViewById(R.id.background);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setDragMode(Orientation.DragMode.VERTICAL);

        ImageButton nextArticleButton = (ImageButton) findViewById(R.id.tts_next);
        ImageButton prevArticleButton = (ImageButton) findViewById(R.id.tts_previous);
        ImageButton moreTtsButton = (ImageButton) findViewById(R.id.tts_more);
        playButton = (ImageButton) findViewById(R.id.tts_play);
        languageSpinner = (Spinner) findViewById(R.id.tts_languages);
        ttsOptionsView = findViewById(R.id.tts_options);
        ttsSettingsView = findViewById(R.id.tts_settings);
        View autoPlayContainer = findViewById(R.id.auto_play_container);
        final PSwitch autoPlaySwitch = (PSwitch) findViewById(R.id.auto_play_switch);

        // The TTS control icons are tinted with the navigation icon colour that matches a dark or
        // light theme.
        int filterColor;
        if (ThemeColors.isDarkTheme(this)) {
           filterColor = ContextCompat.getColor(this, R.color.nav_icon_dark);
        } else {
            filterColor = ContextCompat.getColor(this, R.color.nav_icon);
        }
        playButton.setColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);
        prevArticleButton.setColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);
        nextArticleButton.setColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);
        moreTtsButton.setColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);

        // Opens the system text-to-speech settings through their intent action, in a new task.
        ttsSettingsView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent ttsSettingsIntent = new Intent();
                ttsSettingsIntent.setAction("com.android.settings.TTS_SETTINGS");
                ttsSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(ttsSettingsIntent);
            }
        });
        moreTtsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The more button switches the options panel between 0 and the 96 dp offset that
                // showTtsOptions leaves it at.
                if (ttsOptionsView.getTranslationY() == 0) {
                    ttsOptionsView.animate()
                            .translationY(ViewUtils.dpToPx(ArticleActivity.this, 96));
                } else {
                    ttsOptionsView.animate()
                            .translationY(ViewUtils.dpToPx(ArticleActivity.this, 0));
                }
            }
        });
        autoPlayContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                autoPlaySwitch.toggle();
            }
        });
        autoPlaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoPlayNext = isChecked;
            }
        });
        nextArticleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                nextArticle();
            }
        });
        prevArticleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                previousArticle();
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                createLayout();
            }
        });
        volumeKeyPaging = prefs.getBoolean(PrefKeys.USE_VOLUME_KEYS_KEY, false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Passing ViewConfig(false, false, 0) makes both resolvers return their solid colour,
        // which the bar animations then use as the shown state.
        statusBarColorOn = resolveStatusBarColor(new ViewConfig(false, false, 0));
        toolbarColorOn = resolveToolbarColor(new ViewConfig(false, false, 0));

        // Reads the launch extras. The id and position decide the first page, and category, source
        // and search only affect the closing animation in finish().
        Bundle arguments = getIntent().getExtras();
        imageUrl = arguments.getString("com.bridatra.palabre.transition.imageurl");
        category = arguments.getString("com.bridatra.palabre.transition.category");
        source = arguments.getString("com.bridatra.palabre.transition.source");
        search = arguments.getString("com.bridatra.palabre.transition.search");
        startPosition = arguments.getInt("com.bridatra.palabre.transition.position");
        oldestFirst = arguments.getBoolean("com.bridatra.palabre.transition.oldestFirst");
        transitionKey = arguments.getString("com.bridatra.palabre.transition.key");
        useStoredBitmap = arguments.getBoolean("com.bridatra.palabre.transition.useStoredBitmap", true);
        displaySingleArticle = arguments.getBoolean("com.bridatra.palabre.transition.displaySingleArticle", false);
        articleId = arguments.getLong("com.bridatra.palabre.transition.id");

        // Ad positions come from the ad server's positioning, and each ad is drawn with the
        // fragment_article_ad layout through the ids bound here.
        MoPubNativeAdPositioning.MoPubServerPositioning adPosition = MoPubNativeAdPositioning.serverPositioning();
        adPlacer = new MoPubStreamAdPlacer(this, adPosition);

        MoPubStaticNativeAdRenderer renderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.fragment_article_ad)
                        .titleId(R.id.article_title)
                        .textId(R.id.article_ad_text)
                        .mainImageId(R.id.article_image)
                        .iconImageId(R.id.icon)
                .callToActionId(R.id.visit_website)
                        .privacyInformationIconImageId(R.id.native_daa_icon_image)
                        .build());
        adPlacer.registerAdRenderer(renderer);
        adPlacer.setAdLoadedListener(this);
        // The adapter gets the ad placer and renderer so it can mix ad pages with article pages.
        // The listener acts only when the primary page really changes. While the TTS panel is
        // visible it re-detects the language, and if a skip was requested it restarts speech on
        // the new page. It always updates the swipe-back scroll child.
        mPagerAdapter = new ArticlePagerAdapter2(this, getSupportFragmentManager(), null, mViewPager,
                articleId, transitionKey, useStoredBitmap, adPlacer, renderer, new CursorPagerAdapter.OnPrimaryItemListener() {

            // Starts at 0, so a first callback for position 0 is treated as no change.
            public int previousPosition;

            @Override
            public void onPrimaryItemChanged(int position) {
                if (position != previousPosition) {
                    if (ttsOptionsView.getVisibility() == View.VISIBLE) {
                        updateLanguageSpinner();
                        if (skipRequested) {
                            if (tts.isSpeaking()) {
                                tts.stop();
                            }
                            startSpeech();
                            skipRequested = false;
                        }
                    }
                    refreshScrollChild();
                    previousPosition = position;
                }
            }
        });
        // One page on each side is kept alive. The state pruning in the page-change listener below
        // uses the same limit.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setAdapter(mPagerAdapter);

        // A sticky ViewStateEvent is delivered during this call, so the adapter must exist before
        // registering. Outside single-article mode, that handler sets mCursor before the code
        // below runs.
        EventBus.getDefault().register(this);

        // In single-article mode, loader 1 fetches the one article by articleId, and
        // onArticleLoaded consumes the result.
        if (displaySingleArticle) {
            getLoaderManager().initLoader(1, null, this);
        }

        final ImageButton decreaseTextSize = (ImageButton) findViewById(R.id.decrease_size);
        final ImageButton increaseTextSize = (ImageButton) findViewById(R.id.increase_size);
        final ImageButton decreaseLineSpacing = (ImageButton) findViewById(R.id.decrease_line_spacing);
        final ImageButton increaseLineSpacing = (ImageButton) findViewById(R.id.increase_line_spacing);
        final ImageButton darken = (ImageButton) findViewById(R.id.decrease_color);
        final ImageButton lighten = (ImageButton) findViewById(R.id.increase_color);
        final ImageButton leftAlign = (ImageButton) findViewById(R.id.left_align);
        final ImageButton rightAlign = (ImageButton) findViewById(R.id.right_align);
        final ImageButton justifyAlign = (ImageButton) findViewById(R.id.justify_align);

        // The font spinner starts on the saved font name, with "Roboto Light" as the default.
        String fontName = prefs.getString(PrefKeys.ARTICLE_FONT_NAME_KEY, "Roboto Light");
        final Spinner fonts = (Spinner) findViewById(R.id.font_spinner);
        final FontSpinnerAdapter fontSpinnerAdapter = new FontSpinnerAdapter(this, R.array.fonts_name, fontName);
        fonts.setAdapter(fontSpinnerAdapter);
        fonts.setSelection(fontSpinnerAdapter.getSelectedPosition());
        fonts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                Log.d(LOG_TAG, "FONT Selected " + fontSpinnerAdapter.getItem(arg2));
                prefs.edit().putString(PrefKeys.ARTICLE_FONT_NAME_KEY, fontSpinnerAdapter.getItem(arg2).toString()).apply();
                setFontFamily(fontSpinnerAdapter.getItem(arg2).toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        // Text size grows in steps of 5 while under 200. For example, 100 becomes 105, and at 200
        // the same value is written again.
        increaseTextSize.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                int textSize = prefs.getInt("TEXT_SIZE_PERCENT", 100);
                if (textSize < 200) {
                    textSize = textSize + 5;
                }
                setTextSize(textSize);
            }
        });
        // Text size shrinks in steps of 5 while above 50. At 50 the value stays put.
        decreaseTextSize.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                int textSize = prefs.getInt("TEXT_SIZE_PERCENT", 100);
                if (textSize > 50) {
                    textSize = textSize - 5;
                }
                setTextSize(textSize);
            }
        });
        // Line height defaults to 140 and grows by 5 while under 170.
        increaseLineSpacing.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                int lineHeight = prefs.getInt(PrefKeys.ARTICLE_LINE_HEIGHT_KEY, 140);
                if (lineHeight < 170) {
                    lineHeight = lineHeight + 5;
                }
                setLineSpacing(lineHeight);
            }
        });
        // Line height shrinks by 5 while above 100.
        decreaseLineSpacing.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                int lineHeight = prefs.getInt(PrefKeys.ARTICLE_LINE_HEIGHT_KEY, 140);
                if (lineHeight > 100) {
                    lineHeight = lineHeight - 5;
                }
                setLineSpacing(lineHeight);
            }
        });
        // In the black theme this raises the dark-text value. Otherwise it raises the bright-text
        // value. Both are capped at 5.
        darken.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                SharedPreferences def = PreferenceManager.getDefaultSharedPreferences(ArticleActivity.this);
                if (def.getBoolean(PrefKeys.BLACK_THEME_KEY, false)) {
                    int nightProgress = prefs.getInt(PrefKeys.ARTICLE_TEXT_COLOR_DARKER_KEY, 0);
                    if (nightProgress < 5) {
                        nightProgress = nightProgress + 1;
                    }
                    setDarkTextColor(nightProgress);
                } else {
                    int nightProgress = prefs.getInt(PrefKeys.ARTICLE_TEXT_COLOR_BRIGHTER_KEY, 0);
                    if (nightProgress < 5) {
                        nightProgress = nightProgress + 1;
                    }
                    setTextColor(nightProgress);
                }
            }
        });
        // Lowers whichever value darken raises, with 0 as the floor.
        lighten.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                SharedPreferences def = PreferenceManager.getDefaultSharedPreferences(ArticleActivity.this);
                if (def.getBoolean(PrefKeys.BLACK_THEME_KEY, false)) {
                    int nightProgress = prefs.getInt(PrefKeys.ARTICLE_TEXT_COLOR_DARKER_KEY, 0);
                    if (nightProgress > 0) {
                        nightProgress = nightProgress - 1;
                    }
                    setDarkTextColor(nightProgress);
                } else {
                    int nightProgress = prefs.getInt(PrefKeys.ARTICLE_TEXT_COLOR_BRIGHTER_KEY, 0);
                    if (nightProgress > 0) {
                        nightProgress = nightProgress - 1;
                    }
                    setTextColor(nightProgress);
                }
            }
        });
        justifyAlign.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                setTextAlign("text-align: justify;");
            }
        });
        leftAlign.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                setTextAlign("text-align: left;");
            }
        });
        rightAlign.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                setTextAlign("text-align: right;");
            }
        });
        // A tap on the panel itself closes it.
        fontsPanel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleFontsPanel();
            }
        });

        // On a fresh start, mCursor may already hold the cursor from the sticky event delivered
        // during register. showCurrentArticle then opens it at startPosition, and it does nothing
        // if mCursor is still null.
        if (savedInstanceState == null) {
            cursorLoaded = true;
            showCurrentArticle();
        } else {
            // On recreation, if register did not already supply a cursor, the sticky
            // ViewStateEvent is read directly. Without one there is nothing to show, so the
            // activity finishes.
            if (mCursor == null) {
                ViewStateEvent stateEvent = EventBus.getDefault().getStickyEvent(ViewStateEvent.class);

                if (stateEvent == null) {
                    if (AppLog.isLoggingReady()) {
                        AppLog.error(LOG_TAG,
                                "Unable to retrieve cursor after activity has been destroyed. Finishing activity");
                    }
                    finish();
                } else {
                    mCursor = stateEvent.getMode();

                    cursorState = stateEvent.getViewType();

                    cursorLoaded = true;
                    // The background behind the pager is black in the black theme and light grey
                    // otherwise.
                    if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PrefKeys.BLACK_THEME_KEY, false)) {
                        backgroundView.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.black)));
                    } else {
                        backgroundView.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.light_grey_background)));
                    }
                    showCurrentArticle();
                }
            }
        }

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
                // When a drag starts, the current page's toolbar state is saved, and states for
                // pages outside the kept range are dropped. For example, with current item 5 and
                // limit 1, entries for 4 to 6 stay and any others are removed.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    ViewConfig toolbarState = new ViewConfig(mIsStatusBarVisible, mIsToolbarVisible, mToolbar.getTranslationY());
                    pageStates.put(mViewPager.getCurrentItem(), toolbarState);

                    // Removing states of pages outside the offscreen range
                    List<Integer> pagesToRemove = new ArrayList<>();
                    for (Integer position : pageStates.keySet()) {
                        if (position < mViewPager.getCurrentItem() - mViewPager.getOffscreenPageLimit() || position > mViewPager.getCurrentItem() + mViewPager.getOffscreenPageLimit()) {
                            pagesToRemove.add(position);
                        }
                    }
                    for (Integer page : pagesToRemove) {
                        pageStates.remove(page);
                    }
                }

                switch (state) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        pageTransformer.beginDrag();
                        break;

                    // On idle the transformer is reset, and control falls through to the default
                    // case, which does nothing.
                    case ViewPager.SCROLL_STATE_IDLE:
                        pageTransformer.reset();

                        default:
                            break;
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                // Reads the adapter's cursor at the row it holds now. That row supplies the share
                // intent, the remote id, and the articleStates entry, which is added only if
                // absent.
                ArticleCursor cur = (ArticleCursor) mPagerAdapter.getCursor();
                shareArticle(cur);

                long itemId = mPagerAdapter.getItemId(position);
                ArticleActivity.this.readIds.add(itemId);
                ArticleActivity.this.readFeedlyIds.add(cur.getFeedlyId());
                HistoryStore.getInstance(ArticleActivity.this).recordVisit(PalabreApplication.getCurrentExtension(), itemId);
                Article2 articleData = new Article2();
                articleData.rowId = cur.getId();
                articleData.timestamp = cur.getSourceId();
                if (!articleStates.containsKey(cur.getId())) {
                    articleStates.put(cur.getId(), articleData);
                }

                // Ads are requested the first time the user moves away from the page they opened
                // on.
                if (mFirstPageSwitch && position != startPosition) {
                    loadAds();
                    mFirstPageSwitch = false;
                }
                // A page with no saved state gets ViewConfig(true, true, 0): transparent toolbar
                // and status bar, with the toolbar at its normal position.
                ViewConfig toolbarState = pageStates.get(position);
                if (toolbarState == null) {
                    toolbarState = new ViewConfig(true, true, 0);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    animateStatusBarColor(getWindow().getStatusBarColor(), resolveStatusBarColor(toolbarState));
                    mIsStatusBarVisible = toolbarState.getVisible();
                }
                animateToolbarColor(((ColorDrawable) mToolbar.getBackground()).getColor(), resolveToolbarColor(toolbarState));
                mToolbar.animate().translationY(toolbarState.getThreshold());
                mIsToolbarVisible = toolbarState.getAnimated();

                EventBus.getDefault().postSticky(new ArticleIdEvent(itemId));
                updateSavedMenuItem();

                // The position is sent as -1 when the user is back on the start page.
                int currentItem = mViewPager.getCurrentItem();
                // Only send position if different from started position
                EventBus.getDefault().postSticky(new PositionEvent(currentItem == startPosition ? -1 : currentItem));
            }
        });
        pageTransformer = new PageTransformer();
        mViewPager.setPageTransformer(true, pageTransformer);
        AnalyticsTracker.trackScreen(this, "Articles");

        // Picks up the article-state map the list screen posted, so that marks made here add to
        // it.
        FeedsLoadedEvent feedsLoaded = EventBus.getDefault().getStickyEvent(FeedsLoadedEvent.class);
        if (feedsLoaded != null) {
            articleStates = feedsLoaded.getFeeds();
        }
        browserLauncher = new CustomTabsHelper();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
        // The receiver is registered for media button broadcasts here and unregistered in
        // onDestroy.
        registerReceiver(mediaButtonReceiver, intentFilter);
    }

    @Override
    public Loader<ArticleCursor> onCreateLoader(int id, Bundle args) {
        if (AppLog.isLoggingReady())
            AppLog.info(LOG_TAG, "+++ onCreateLoader() called! +++");
        // Creates the loader for the article the screen was opened on.
        return new ArticleLoader(ArticleActivity.this, articleId);
    }

    /**
     * Save targets appear only for apps that are installed. Once the items exist,
     * updateSavedMenuItem can set the saved icon and share intent.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.article_activity, menu);
        mSavedForLaterItem = menu.findItem(R.id.menu_saved_for_later);
        mInstapaperItem = menu.findItem(R.id.menu_instapaper);
        mPocketItem = menu.findItem(R.id.menu_pocket);
        mEvernoteItem = menu.findItem(R.id.menu_evernote);
        mOnenoteItem = menu.findItem(R.id.menu_onenote);
        mShareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_item_share));

        mPocketItem.setVisible(AppInstallChecker.getInstance().isPocketInstalled());
        mInstapaperItem.setVisible(AppInstallChecker.getInstance().isInstapaperInstalled());
        mEvernoteItem.setVisible(AppInstallChecker.getInstance().isEvernoteInstalled());
        mOnenoteItem.setVisible(AppInstallChecker.getInstance().isOnenoteInstalled());

        updateSavedMenuItem();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Releases the ad placer and shuts down the speech engine if it was created, before
        // unregistering the media receiver.
        adPlacer.destroy();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            Log.d(LOG_TAG, "TTS Destroyed");
        }
        unregisterReceiver(mediaButtonReceiver);

        super.onDestroy();
    }

    @Subscribe
    public void onEvent(OpenArticleEvent e) {
    }

    /**
     * Runs on the main thread. If speech is playing, it calls startSpeech for the current page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FeedSelectedEvent event) {
        if (tts != null && tts.isSpeaking()) {
            startSpeech();
        }
    }

    /**
     * Sticky, so it also fires during register() in onCreate, and in onStart after a stop. It
     * acts only on the first delivery: once the adapter has a cursor, later events are ignored.
     * Single-article mode is fed by the loader instead.
     */
    @Subscribe(sticky = true)
    public void onEvent(ViewStateEvent event) {
        if (displaySingleArticle) {
            return;
        }

        // states are applied even when the event has no cursor, but the cursor row is only checked
        // against articleId when one exists.
        if (mPagerAdapter.getCursor() == null) {
            mCursor = event.getMode();
            if (mCursor != null) {
                mPagerAdapter.changeCursor(mCursor);
            }

            mPagerAdapter.setStates(event.getReadStates(), event.getSavedStates());
            cursorState = event.getViewType();

            readIds.add(articleId);
            HistoryStore.getInstance(this).recordVisit(PalabreApplication.getCurrentExtension(), articleId);
            if (mCursor != null) {
                // The row at startPosition must hold the requested article. Only then are the
                // ArticleIdEvent posted and the remote id and state entry recorded.
                event.getMode().moveToPosition(startPosition);
            }
            if (mCursor != null && event.getMode().getId() == articleId) {
                EventBus.getDefault().postSticky(new ArticleIdEvent(articleId));
                readFeedlyIds.add(event.getMode().getFeedlyId());
                if (!displaySingleArticle) {
                    Article2 articleData = new Article2();
                    articleData.rowId = mCursor.getId();
                    articleData.timestamp = mCursor.getSourceId();
                    if (!articleStates.containsKey(mCursor.getId())) {
                        articleStates.put(mCursor.getId(), articleData);
                    }
                }
            }
            if (AppLog.isLoggingReady())
                AppLog.info(LOG_TAG, "+++ onLoadFinished(fromEvent) end called! +++" + mViewPager.getCurrentItem());
            updateSavedMenuItem();
        }
    }

    /**
     * Called once the engine created in onActivityResult is ready. On success it fills the
     * language spinner from the engine's locales, picks the article's language, and installs a
     * progress listener that keeps sentenceIndex and the play button in step with the queue.
     */
    @Override
    public void onInit(int status) {
        ttsStatus = status;

        if (status == TextToSpeech.SUCCESS) {
            languageAdapter = new LocaleAdapter(this, getAvailableLanguages());
            languageSpinner.setAdapter(languageAdapter);
            updateLanguageSpinner();
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

                @Override
                public void onDone(String utteranceId) {
                    // onDone arrives off the main thread for each finished utterance. With a title
                    // and 3 sentences, sentenceCount is 4. After the fourth onDone, sentenceIndex
                    // reaches 4, wraps to 0, and the next article follows if auto-play is on.
                    sentenceIndex++;
                    boolean next = false;
                    if (sentenceIndex >= sentenceCount) {
                        sentenceIndex = 0;
                        if (autoPlayNext) {
                            next = true;
                        }
                    }
                    final boolean advance = next;

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // The UI is changed on the main looper. The play icon appears after
                            // each utterance, and the next utterance's onStart switches back to
                            // pause.
                            speaking = false;
                            playButton.setImageDrawable(ContextCompat.getDrawable(ArticleActivity.this, R.drawable.ic_play_arrow_24dp));

                            if (advance) {
                                nextArticle();
                            }
                        }
                    });
                }

                @Override
                public void onError(String utteranceId) {

                }

                @Override
                public void onStart(String utteranceId) {
                    // When speech starts from a media button with the panel hidden, the panel
                    // slides in first, and the pause icon is then shown.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (ttsOptionsView.getVisibility() != View.VISIBLE) {
                                ttsOptionsView.setTranslationY(ViewUtils.dpToPx(ArticleActivity.this, 500));
                                ttsOptionsView.setVisibility(View.VISIBLE);
                                ttsOptionsView.animate().translationY(ViewUtils.dpToPx(ArticleActivity.this, 96)).setListener(null);
                            }

                            speaking = true;
                            playButton.setImageDrawable(ContextCompat.getDrawable(ArticleActivity.this, R.drawable.ic_pause_black_24dp));
                        }
                    });
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On one device brand the menu key is consumed on key down, and onKeyUp opens the menu
        // instead.
        if (keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND)) {
            // The menu is opened on key up on LG devices
            return true;
        }

        // With volume paging on and the system bars shown, volume up goes to the previous page and
        // volume down to the next. Both keys are consumed even at either end, so the volume does
        // not change.
        if (volumeKeyPaging && !systemUiHidden) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (mViewPager != null && mViewPager.getCurrentItem() > 0) {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (mViewPager != null && mViewPager.getCurrentItem() < mPagerAdapter.getCount()) {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND)) {
            openOptionsMenu();
            return true;
        }

        // Matching key-up events are consumed too, so the volume keys never reach the system while
        // paging with them.
        if (volumeKeyPaging && !systemUiHidden) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onArticleLoaded(loader, (ArticleCursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (AppLog.isLoggingReady())
            AppLog.info(LOG_TAG, "+++ onLoadReset() called! +++");
        // Drops the adapter's cursor when the loader's data is reset.
        mPagerAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            navigateUp();
            return true;
        } else if (item.getItemId() == R.id.article_text_size) {
            toggleFontsPanel();
        } else if (item.getItemId() == R.id.menu_saved_for_later) {
            // The cursor is moved to the mapped row before the saved flag is flipped, so isChecked
            // and the later getId refer to the shown article.
            ArticleCursor cursor = (ArticleCursor) mPagerAdapter.getCursor();
            int position = adPlacer.getOriginalPosition(mViewPager.getCurrentItem());
            cursor.moveToPosition(position);

            boolean isSaved = !mPagerAdapter.isChecked(position);
            mPagerAdapter.setChecked(position, isSaved);

            updateSavedMenuItem();
            // The new saved state is written asynchronously, and the checked and other states are
            // posted sticky for other screens.
            FeedUtils.markAsReadAsync(this, cursor.getId(), isSaved, null);
            AnalyticsTracker.trackEvent(ArticleActivity.this, "Articles", "Save For Later", "From Article");
            EventBus.getDefault().postSticky(new ArticleStatesEvent(mPagerAdapter.getCheckedStates(), mPagerAdapter.getOtherStates()));
        } else if (item.getItemId() == R.id.menu_instapaper) {
            // Each save target first maps the pager position to the cursor row, so the link sent
            // out belongs to the article on screen.
            ArticleCursor cur = (ArticleCursor) mPagerAdapter.getCursor();
            cur.moveToPosition(adPlacer.getOriginalPosition(mViewPager.getCurrentItem()));
            saveToInstapaper(cur.getLinkUrl());
        } else if (item.getItemId() == R.id.menu_pocket) {
            ArticleCursor cur = (ArticleCursor) mPagerAdapter.getCursor();
            cur.moveToPosition(adPlacer.getOriginalPosition(mViewPager.getCurrentItem()));
            saveToPocket(cur.getLinkUrl());
        } else if (item.getItemId() == R.id.menu_evernote) {
            ArticleCursor cur = (ArticleCursor) mPagerAdapter.getCursor();
            cur.moveToPosition(adPlacer.getOriginalPosition(mViewPager.getCurrentItem()));
            saveToEvernote(cur.getLinkUrl(), cur.getTitle());
        } else if (item.getItemId() == R.id.menu_onenote) {
            ArticleCursor cur = (ArticleCursor) mPagerAdapter.getCursor();
            cur.moveToPosition(adPlacer.getOriginalPosition(mViewPager.getCurrentItem()));
            saveToOneNote(cur.getLinkUrl(), cur.getTitle());
        } else if (item.getItemId() == R.id.menu_tts) {
            // If the panel is visible it slides down 500 dp and is set GONE when the animation
            // ends. With no engine yet, the voice-data check is launched and onActivityResult
            // continues with request code 0. Otherwise the panel reopens only when it is hidden
            // and init succeeded, and speech is stopped either way.
            if (ttsOptionsView.getVisibility() == View.VISIBLE) {
                ttsOptionsView.animate().translationY(ViewUtils.dpToPx(this, 500)).setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationCancel(Animator arg0) {
                    }

                    @Override
                    public void onAnimationEnd(Animator arg0) {
                        ttsOptionsView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator arg0) {
                    }

                    @Override
                    public void onAnimationStart(Animator arg0) {
                    }
                });
            }
            if (tts == null) {
                Intent checkIntent = new Intent();
                checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                startActivityForResult(checkIntent, 0);
            } else {
                if (ttsOptionsView.getVisibility() != View.VISIBLE) {
                    if (ttsStatus == TextToSpeech.SUCCESS) {
                        showTtsOptions();
                    }
                }
                tts.stop();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Joins the collected ids into one selection. For example, readIds {7, 9} gives "_id = 7
        // OR _id = 9". With no ids the string stays empty and no update is started.
        final StringBuilder readIdsBuilder = new StringBuilder();
        for (Long id : readIds) {
            AppLog.info(LOG_TAG, "Marked as read by leaving article screen");
            if (!TextUtils.isEmpty(readIdsBuilder.toString())) {
                readIdsBuilder.append(" OR ");
            }
            readIdsBuilder.append("_id = ");
            readIdsBuilder.append(id);
        }
        // The read ids are added to the sticky SelectedIdsEvent, creating it if needed, so the
        // list screen can see them.
        SelectedIdsEvent savedStates = EventBus.getDefault().getStickyEvent(SelectedIdsEvent.class);
        if (savedStates == null) {
            savedStates = new SelectedIdsEvent();
        }
        savedStates.addIds(readIds);
        EventBus.getDefault().postSticky(savedStates);

        if (!TextUtils.isEmpty(readIdsBuilder.toString())) {
            // The read flag is written on a background thread, and any exception from the update
            // is dropped.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        ArticleUpdateBuilder article = new ArticleUpdateBuilder();
                        article.setRead(true);
                        getContentResolver().update(ArticleColumns.getContentUri(), article.getValues(), readIdsBuilder.toString(), null);
                    } catch (Exception ignored) {
                    }
                }
            }).start();
        }
        // Remote ids are queued in the read outbox and flushed only when an extension is active.
        // Both sets are cleared afterwards either way, so each id is written once per pause.
        if (PalabreApplication.hasCurrentExtension()) {
            ReadOutboxStore.getInstance(this).addReadArticles(PalabreApplication.getCurrentExtension(), readFeedlyIds);
            FeedlyReadOutbox.getInstance(this).flush();
        }
        readFeedlyIds.clear();
        readIds.clear();

        // Runs MarkReadTask on the calling thread and keeps its result as the new articleStates,
        // then tells the widget to refresh.
        FutureTask<Map<Long, Article2>> future = new FutureTask<>(new MarkReadTask(articleStates));
        future.run();
        try {
            articleStates = future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        BaseWidgetProvider.notifyWidgetClassUpdated(this, Widget11.class);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onCreate has already registered on the first start. The check avoids registering twice,
        // and a later start re-registers, which replays the sticky events.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        browserLauncher.bind(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
        browserLauncher.unbind(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus while the system UI is hidden reapplies the immersive flags.
        if (systemUiHidden && hasFocus) {
            applyImmersiveMode();
        }
    }

    public void closeArticle() {
        finish();
    }

    /**
     * Play/pause toggle shared by the play button and the media keys. Pausing stops the engine and
     * keeps the position, while playing calls startSpeech.
     */
    public void createLayout() {
        if (speaking) {
            playButton.setImageDrawable(ContextCompat.getDrawable(ArticleActivity.this, R.drawable.ic_play_arrow_24dp));
            tts.stop();
            // Decreasing sentence index so that we start with the one we stopped at
            sentenceIndex--;
            speaking = false;
        } else {
            startSpeech();
        }
    }

    public void navigateUp() {
        NavUtils.navigateUpFromSameTask(this);
    }

    /**
     * Moves one page forward and sets skipRequested, so the primary-item listener restarts speech
     * on the new article.
     */
    public void nextArticle() {
        skipRequested = true;
        if (mViewPager != null && mViewPager.getCurrentItem() < mPagerAdapter.getCount()) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
        }
    }

    /**
     * Same as nextArticle but one page back, and only when not already on the first page.
     */
    public void previousArticle() {
        skipRequested = true;
        if (mViewPager != null && mViewPager.getCurrentItem() > 0) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        }
    }

    /**
     * Reads the primary page aloud, queueing each utterance with QUEUE_ADD after anything already
     * queued. A changed text resets progress to the title. The title is spoken only when resuming
     * from 0 or below. For example, with 3 sentences and sentenceIndex 2, only sentences 2 and 3
     * are queued, and sentenceCount ends at 4.
     */
    public void startSpeech() {
        Object primaryItem = mPagerAdapter.getPrimaryItem();

        if (primaryItem instanceof ArticleFragment) {
            ArticleFragment fragment = (ArticleFragment) primaryItem;
            String content = fragment.getPlainTextContent();
            boolean isNewArticle = !content.equals(currentArticleKey);

            int index = 0;
            if (isNewArticle) {
                currentArticleKey = content;
                sentenceIndex = 0;
            }
            String title = fragment.getArticleTitle();

            if (sentenceIndex <= 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The title's utterance id is the title followed by 0. Before Lollipop the id
                    // is passed through the params map instead.
                    tts.speak(title, TextToSpeech.QUEUE_ADD, null, title + 0);
                } else {
                    HashMap<String, String> params = new HashMap<>();
                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, title + 0);
                    tts.speak(title, TextToSpeech.QUEUE_ADD, params);
                }
            }
            index++;
            BreakIterator ptr = null;
            // Sentence breaks follow the engine's language before Lollipop and the current voice's
            // locale after it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ptr = BreakIterator.getSentenceInstance(tts.getLanguage());
            } else {
                ptr = BreakIterator.getSentenceInstance(tts.getVoice().getLocale());
            }
            ptr.setText(content);
            int start = ptr.first();
            for (int end = ptr.next(); end != BreakIterator.DONE; start = end, end = ptr.next()) {
                String sentence = content.substring(start, end);
                // Whitespace-only pieces are skipped and do not advance the index, so they never
                // count toward sentenceCount.
                if (!TextUtils.isEmpty(sentence.trim())) {
                    if (index >= sentenceIndex) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Each sentence uses its own text as the utterance id.
                            tts.speak(sentence, TextToSpeech.QUEUE_ADD, null, sentence);
                        } else {
                            HashMap<String, String> params = new HashMap<>();
                            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, sentence);
                            tts.speak(sentence, TextToSpeech.QUEUE_ADD, params);
                        }
                    }
                    index++;
                }
            }
            sentenceCount = index;
        }
        speaking = true;
        playButton.setImageDrawable(ContextCompat.getDrawable(ArticleActivity.this, R.drawable.ic_pause_black_24dp));
    }

    /**
     * Clears the listener first, so hideSystemUi's listener cannot re-hide the bars. From Lollipop
     * the layout flags stay set, so content keeps drawing under the status bar.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void showSystemUi() {
        systemUiHidden = false;
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Unlike setImmersive, the listener reapplies immersive mode immediately on every visibility
     * change.
     */
    public void hideSystemUi() {
        systemUiHidden = true;
        View decorView = applyImmersiveMode();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int flags) {
                applyImmersiveMode();
            }
        });
    }

    /**
     * Detects the language of the title plus text on the primary page and selects the matching
     * engine locale in the spinner. The selection listener is detached while setSelection runs and
     * reattached afterwards, and the engine language is then set from the adapter.
     */
    public void updateLanguageSpinner() {
        Object primaryItem = mPagerAdapter.getPrimaryItem();
        Locale articleLocale = null;
        if (primaryItem instanceof ArticleFragment) {
            ArticleFragment fragment = (ArticleFragment) primaryItem;
            String content = fragment.getPlainTextContent();
            String title = fragment.getArticleTitle();

            String identifiedLanguage = detectLanguage(title + "\n" + content);
            if (!TextUtils.isEmpty(identifiedLanguage)) {
                Locale articleLanguage = new Locale(identifiedLanguage);
                // Keeps the last available language matching the detected one
                for (Locale systemLanguage : getAvailableLanguages()) {
                    // Matching compares three-letter codes. For example, a detected "en" gives
                    // "eng", which matches both en_US and en_GB. The locale visited last wins, and
                    // a HashSet's iteration order decides which one that is.
                    if (articleLanguage.getISO3Language().equals(systemLanguage.getISO3Language())) {
                        articleLocale = systemLanguage;
                    }
                }
            }
        }

        languageSpinner.setOnItemSelectedListener(null);
        if (articleLocale != null) {
            languageSpinner.setSelection(languageAdapter.findPosition(articleLocale));
        }
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                Locale locale = (Locale) languageAdapter.getItem(arg2);
                tts.setLanguage(locale);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        if (languageAdapter != null) {
            tts.setLanguage((Locale) languageAdapter.getItem(languageAdapter.findPosition(articleLocale)));
        }
    }

    /**
     * From API 21 this asks the engine for its locales, and a missing engine or a null answer
     * gives an empty set. On older versions every JVM locale is probed. A locale counts as
     * supported when the result matches how specific it is: "fr" needs LANG_AVAILABLE, "fr_CA"
     * needs LANG_COUNTRY_AVAILABLE, and LANG_COUNTRY_VAR_AVAILABLE is accepted for any locale.
     */
    public Set<Locale> getAvailableLanguages() {
        Set<Locale> availableLanguages = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                availableLanguages = tts.getAvailableLanguages();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            if (availableLanguages == null) {
                availableLanguages = new HashSet<Locale>();
            }
        } else {
            availableLanguages = new HashSet<Locale>();
            Locale[] availableLocales = Locale.getAvailableLocales();
            for (Locale loc : availableLocales) {
                try {
                    int res = tts.isLanguageAvailable(loc);
                    boolean hasVariant = loc.getVariant() != null && loc.getVariant().length() > 0;
                    boolean hasCountry = loc.getCountry() != null && loc.getCountry().length() > 0;
                    boolean isSupported = (!hasVariant && !hasCountry && res == TextToSpeech.LANG_AVAILABLE)
                            || (!hasVariant && hasCountry && res == TextToSpeech.LANG_COUNTRY_AVAILABLE)
                            || res == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE;
                    Log.d(LOG_TAG, "TextToSpeech Engine isLanguageAvailable " + loc + " (supported=" + isSupported + ",res=" + res + ", country=" + loc.getCountry() + ", variant=" + loc.getVariant() + ")");
                    if (isSupported) {
                        availableLanguages.add(loc);
                    }
                } catch (Exception e) {
                    // A locale that throws while being probed is logged and skipped, and the loop
                    // goes on with the rest.
                    Log.e(LOG_TAG, "Error checking if language is available for TTS (locale=" + loc + "): " + e.getClass().getSimpleName() + "-" + e.getMessage());
                }
            }
        }
        return availableLanguages;
    }

    public void loadAds() {
        // Does nothing when ads are turned off in the application.
        if (!PalabreApplication.areAdsEnabled()) {
            return;
        }
        // Requests native ads with these assets. The placer then calls onAdLoaded for each ad
        // position it fills.
        final EnumSet<RequestParameters.NativeAdAsset> desiredAssets =
                EnumSet.of(RequestParameters.NativeAdAsset.TITLE,
                        RequestParameters.NativeAdAsset.TEXT,
                        RequestParameters.NativeAdAsset.ICON_IMAGE,
                        RequestParameters.NativeAdAsset.MAIN_IMAGE,
                        RequestParameters.NativeAdAsset.STAR_RATING,
                        RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT
                );

        RequestParameters requestParameters = new RequestParameters.Builder()
                .desiredAssets(desiredAssets)
                .build();

        adPlacer.loadAds("YOUR_MOPUB_AD_UNIT_ID", requestParameters);
    }
}
