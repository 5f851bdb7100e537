/*
 * Shows one article: onCreate reads the arguments and the reading settings, onActivityCreated
 * starts the article loader, and the first result goes to showArticle, which sets up the header
 * and then either renders the feed text or switches to readability mode. renderHtml parses the
 * content with Jsoup, resolves links and images, appends a stylesheet built from the style fields
 * and posts the page to the web view on the UI thread. The style setters change those fields and
 * render the current content again. Helper classes are handed this fragment and reach its
 * package-private fields.
 */
package com.bridatra.palabre.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;
import com.bridatra.palabre.core.PrefKeys;
import com.bridatra.palabre.cursor.ArticleCursor;
import com.bridatra.palabre.data.DisplayableArticle;
import com.bridatra.palabre.loader.ArticleCursorLoader;
import com.bridatra.palabre.loader.SourceInfoLoader;
import com.bridatra.palabre.ui.activity.ImageViewerActivity;
import com.bridatra.palabre.ui.host.ToolbarHost;
import com.bridatra.palabre.ui.views.DoubleTapRelativeLayout;
import com.bridatra.palabre.ui.views.FontFamily;
import com.bridatra.palabre.ui.views.LoadingListenerWebView;
import com.bridatra.palabre.ui.views.ParallaxScrollView;
import com.bridatra.palabre.ui.views.TapGestureListener;
import com.bridatra.palabre.util.AnalyticsTracker;
import com.bridatra.palabre.util.BrowserLauncher;
import com.bridatra.palabre.util.ImageUtils;
import com.bumptech.glide.Glide;
import com.facebook.ads.NativeAd;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * One page of the reader: the article's header image, title and source, its content in a web view styled with the
 * reading settings (font, size, line height, alignment, text colour), links and images opened in the browser and
 * the image viewer, readability mode (the page fetched and its main text extracted), sharing and related articles.
 */
public class ArticleFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Log tag for the failures logged below.
     */
    static final String TAG = ArticleFragment.class.getSimpleName();

    /**
     * Both loaders report to this fragment; onCreateLoader and onLoadFinished tell them apart by
     * these ids.
     */
    private static final int ARTICLE_LOADER = 1;
    private static final int RELATED_LOADER = 3;

    SharedPreferences preferences;
    LayoutInflater inflater;
    /**
     * Null until the first article load finishes; most methods return early while it is null.
     */
    ArticleEntry article;
    /**
     * Null until loadReadableContent succeeds; until then currentContent falls back to the feed
     * text.
     */
    String readableContent;
    Toolbar toolbar;
    DoubleTapRelativeLayout doubleTapView;
    ParallaxScrollView scrollView;
    LoadingListenerWebView webView;
    View contentProgress;
    View fadeOverlay;
    View placeholderView;
    View articleImage;
    ImageView fakeArticleImage;
    View shareButton;
    NativeAd nativeAd;
    View readabilityAdView;
    boolean fadeStarted;
    /**
     * Set when initRelatedArticles runs before an activity is attached; onActivityCreated clears
     * it and starts the related loader.
     */
    boolean needsInit;
    boolean fullScreen;
    boolean destroyed;
    /**
     * Set when the article has no header image and the content is padded below the toolbar
     * instead.
     */
    boolean contentPadded;
    boolean nightMode;
    boolean fabHidden;

    private long articleId;
    private String title;
    private String sourceTitle;
    private String sourceIconUrl;
    /**
     * The stored full page and the offline flag let loadReadableContent skip the network fetch.
     */
    private String fullContent;
    private boolean offline;
    private boolean readabilityMode;
    private LinearLayout relatedContainer;

    /**
     * The fields from here down feed css(); each setter below changes one and renders the page
     * again.
     */
    private int lineHeight;
    private int lightTextLevel;
    private int darkTextLevel;
    private String fontPath;
    private String textAlign;

    public static ArticleFragment newInstance(DisplayableArticle article, boolean highlight, String transitionTag) {
        ArticleFragment fragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putLong("id", article.id);
        args.putString("title", article.title);
        args.putString("summary", article.summary);
        args.putLong("date", article.date);
        // The transition name is stored only for a highlighted article; null makes onCreateView
        // leave the header image without one.
        args.putString("transition", highlight ? transitionTag : null);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        articleId = getArguments().getLong("id");
        title = getArguments().getString("title");
        // The black theme picks the black backgrounds and makes css() use darkTextLevel instead of
        // lightTextLevel.
        nightMode = preferences.getBoolean(PrefKeys.BLACK_THEME_KEY, false);
        fullScreen = preferences.getBoolean(PrefKeys.FULL_SCREEN_KEY, false);
        // A percentage, written straight into the CSS, e.g. the default gives "line-height: 140%".
        lineHeight = preferences.getInt(PrefKeys.ARTICLE_LINE_HEIGHT_KEY, 140);
        lightTextLevel = preferences.getInt(PrefKeys.ARTICLE_TEXT_COLOR_BRIGHTER_KEY, 0);
        darkTextLevel = preferences.getInt(PrefKeys.ARTICLE_TEXT_COLOR_DARKER_KEY, 0);
        // The stored family name is turned into a font file path for the @font-face rule.
        fontPath = FontFamily.fromFamilyName(preferences.getString(PrefKeys.ARTICLE_FONT_NAME_KEY, "Roboto Light")).getFontPath();
        // Stored as a whole CSS declaration and pasted as is into the body rule.
        textAlign = preferences.getString(PrefKeys.ARTICLE_TEXT_ALIGN_KEY, "text-align: left;");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_article, container, false);
        // The hosting activity must implement ToolbarHost, or this cast throws.
        toolbar = ((ToolbarHost) getActivity()).getToolbar();
        doubleTapView = (DoubleTapRelativeLayout) view.findViewById(R.id.double_tap_view);
        scrollView = (ParallaxScrollView) view.findViewById(R.id.scroll_view);
        webView = (LoadingListenerWebView) view.findViewById(R.id.web_view);
        contentProgress = view.findViewById(R.id.content_progress);
        fadeOverlay = view.findViewById(R.id.fade_overlay);
        articleImage = view.findViewById(R.id.article_image);
        fakeArticleImage = (ImageView) view.findViewById(R.id.fake_article_image);
        shareButton = view.findViewById(R.id.share_button);
        relatedContainer = (LinearLayout) view.findViewById(R.id.related_articles);

        ((TextView) view.findViewById(R.id.article_title)).setText(title);
        ((TextView) view.findViewById(R.id.article_summary)).setText(getArguments().getString("summary"));
        long date = getArguments().getLong("date");
        // A date of 0 or less leaves the date view as the layout has it.
        if (date > 0) {
            ((TextView) view.findViewById(R.id.article_date)).setText(DateUtils.getRelativeTimeSpanString(date));
        }
        if (getArguments().getString("transition") != null) {
            ViewCompat.setTransitionName(fakeArticleImage, getArguments().getString("transition"));
        }
        doubleTapView.setBackgroundColor(nightMode ? Color.BLACK : getResources().getColor(R.color.light_grey_background));
        fadeOverlay.setBackgroundColor(nightMode ? Color.BLACK : getResources().getColor(R.color.light_grey_background));

        doubleTapView.setGestureDetector(new GestureDetector(getActivity(), new TapGestureListener(new PreferredActionListener(this))));
        scrollView.setOnScrollChangedListener(new ArticleScrollListener(this));
        shareButton.setOnClickListener(new ToggleClickListener(this));
        view.findViewById(R.id.open_source).setOnClickListener(new ReloadClickListener(this));
        view.findViewById(R.id.readability_button).setOnClickListener(new RetryClickListener(this));

        WebSettings settings = webView.getSettings();
        // Scripts are needed for the "palabre" interface below and for the scripts passed to
        // injectScript.
        settings.setJavaScriptEnabled(true);
        // Network images wait until the text shows (loadInlineImages); cached copies load at once.
        settings.setBlockNetworkImage(true);
        // The zoom is set once here; setTextZoom2 changes it later without rendering the page
        // again.
        settings.setTextZoom(preferences.getInt("TEXT_SIZE_PERCENT", 100));
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new ArticleWebViewClient(new ArticleHost(this, getActivity())));
        // Page scripts reach openImageViewer as palabre.openImageViewer; only methods marked
        // @JavascriptInterface are exposed.
        webView.addJavascriptInterface(this, "palabre");
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a running loader after a configuration change instead of querying
        // again.
        getLoaderManager().initLoader(ARTICLE_LOADER, null, this);
        if (needsInit) {
            needsInit = false;
            initRelatedArticles();
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == RELATED_LOADER) {
            return new SourceInfoLoader(getActivity(), articleId);
        }
        return new ArticleCursorLoader(getActivity(), articleId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Results that arrive empty or after the fragment left its activity are dropped.
        if (data == null || getActivity() == null) {
            return;
        }
        ArticleCursor cursor = data instanceof ArticleCursor ? (ArticleCursor) data : new ArticleCursor(data);
        if (loader.getId() == RELATED_LOADER) {
            showRelatedArticles(cursor);
        } else if (article == null && cursor.moveToFirst()) {
            showArticle(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private void showArticle(ArticleCursor cursor) {
        article = new ArticleEntry(this);
        article.title = cursor.getTitle();
        article.summary = cursor.getSummary();
        // Null content becomes "" so that the later toString and Jsoup calls always have text.
        article.text = cursor.getContent() != null ? cursor.getContent() : "";
        article.link = cursor.getLinkUrl();
        article.imageUrl = cursor.getImage();
        sourceTitle = cursor.getSourceTitle();
        sourceIconUrl = cursor.getSourceIconUrl();
        fullContent = cursor.getFullContent();
        offline = cursor.isOffline();
        // The cursor's title replaces the one from the arguments only when it is not empty.
        if (!TextUtils.isEmpty(article.title)) {
            title = article.title;
            ((TextView) getView().findViewById(R.id.article_title)).setText(title);
        }
        ((TextView) getView().findViewById(R.id.article_source)).setText(sourceTitle);

        // The cover setting is stored under a separate key for each backend, chosen by
        // isRssActive.
        String cover = PalabreApplication.isRssActive() ? "HIDE_COVER_RSS" : "HIDE_COVER_FEEDLY";
        if (TextUtils.isEmpty(article.imageUrl) || preferences.getBoolean(cover, false)) {
            // No header image: the content starts below the toolbar, which stays opaque.
            contentPadded = true;
            articleImage.setVisibility(View.GONE);
            fakeArticleImage.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            ViewGroup content = (ViewGroup) scrollView.getChildAt(0);
            content.setPadding(0, getResources().getDimensionPixelSize(R.dimen.article_top_padding), 0, 0);
            ((ToolbarHost) getActivity()).setBarsVisible(true, false);
        } else {
            articleImage.setOnClickListener(new LinkClickListener(this));
            articleImage.setOnLongClickListener(new LinkLongClickListener(this));
            // The header is loaded through the cached image URI into the image view;
            // ImageLoadListener handles the result.
            Glide.with(this).load(ImageUtils.getCachedImageUri(getActivity(), article.imageUrl)).asBitmap()
                    .listener(new ImageLoadListener(this, fakeArticleImage)).into(fakeArticleImage);
        }

        String readability = PalabreApplication.isRssActive() ? "AUTO_READABILITY_RSS" : "AUTO_READABILITY_FEEDLY";
        if (preferences.getBoolean(readability, false)) {
            // readabilityMode is still false here, so the toggle turns it on and the page comes
            // from LoadPageRunnable instead of renderHtml.
            toggleReadability();
        } else {
            renderHtml(article.text);
        }
    }

    private void showRelatedArticles(ArticleCursor cursor) {
        // Cleared first so that a second delivery does not add the same rows twice.
        relatedContainer.removeAllViews();
        while (cursor.moveToNext()) {
            View item = inflater.inflate(R.layout.related_article_item, relatedContainer, false);
            ((TextView) item.findViewById(R.id.related_title)).setText(cursor.getTitle());
            ((TextView) item.findViewById(R.id.related_source)).setText(cursor.getSourceTitle());
            // Each row's listener keeps that row's id for opening the article.
            item.setOnClickListener(new RelatedArticleClickListener(this, cursor.getId()));
            relatedContainer.addView(item);
        }
        // The "related" header is hidden when no rows were added.
        getView().findViewById(R.id.related_header).setVisibility(relatedContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    void initRelatedArticles() {
        if (getActivity() == null) {
            needsInit = true;
            return;
        }
        getLoaderManager().initLoader(RELATED_LOADER, null, this);
    }

    /**
     * Builds the page for {@code html} (the feed's content or the readable page) with the reading settings and hands
     * it to the web view on the UI thread; may run on any thread.
     */
    void renderHtml(CharSequence html) {
        FragmentActivity activity = getActivity();
        if (activity == null || article == null) {
            return;
        }
        // The article link is the base URI, so absUrl can resolve relative paths such as
        // ../image.png; with no link, absUrl returns "" and the original value is kept.
        Document document = Jsoup.parseBodyFragment(html == null ? "" : html.toString(), article.link == null ? "" : article.link);
        for (Element link : document.select("a[href]")) {
            link.attr("href", link.absUrl("href").isEmpty() ? link.attr("href") : link.absUrl("href"));
        }
        for (Element image : document.select("img[src]")) {
            String src = image.absUrl("src").isEmpty() ? image.attr("src") : image.absUrl("src");
            // Every image source is replaced by its cached-image URI so that stored copies are
            // used where they exist.
            image.attr("src", ImageUtils.getCachedImageUri(activity, src));
        }
        // The style element is appended last in the head, after anything the content brought
        // there.
        document.head().appendElement("style").appendText(css());
        // Parsing may run on any thread, but the web view is only touched from the UI thread.
        activity.runOnUiThread(new LoadHtmlRunnable(this, document.outerHtml()));
    }

    private String css() {
        // The grey level for all three channels: light themes start at 0x44 and go down 0x0D per
        // step (level 5 gives 0x03), the black theme starts at 0xDD and goes down 0x11 per step
        // (level 5 gives 0x88).
        int grey = nightMode ? 0xDD - darkTextLevel * 0x11 : 0x44 - lightTextLevel * 0x0D;
        return "@font-face { font-family: 'article'; src: url('" + fontPath + "'); }"
                + " body { font-family: 'article', sans-serif; margin: 0; padding: 0 16px; word-wrap: break-word;"
                + " line-height: " + lineHeight + "%; color: " + String.format("#%02x%02x%02x", grey, grey, grey) + "; "
                + textAlign + " }"
                + " a { color: #009688; } img, video, iframe { max-width: 100%; height: auto; }";
    }

    private void restyle() {
        if (webView != null) {
            // Restyling parses and loads the whole page again rather than changing the live page.
            renderHtml(currentContent());
        }
    }

    private String currentContent() {
        if (article == null) {
            return "";
        }
        // The readable page is used only in readability mode and once it has been loaded.
        return readabilityMode && readableContent != null ? readableContent : article.text.toString();
    }

    /**
     * Lets the network images load once the text shows, unless they are for Wi-Fi only and there is none.
     */
    void loadInlineImages() {
        if (getActivity() == null) {
            return;
        }
        // Images load unless they are set to Wi-Fi only and there is no Wi-Fi; otherwise they stay
        // blocked.
        if (!preferences.getBoolean(PrefKeys.IMAGES_ONLY_ON_WIFI_KEY, false) || PalabreApplication.isWifiConnected(getActivity())) {
            webView.getSettings().setBlockNetworkImage(false);
        }
    }

    void injectScript(WebView view, String assetPath) {
        if (getActivity() == null) {
            return;
        }
        try {
            InputStream in = getActivity().getAssets().open(assetPath);
            ByteArrayOutputStream script = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the asset, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                script.write(buffer, 0, n);
            }
            in.close();
            // The asset is read as UTF-8 and run in the page; any failure is only logged, and the
            // page stays without the script.
            view.evaluateJavascript(script.toString("UTF-8"), null);
        } catch (Exception e) {
            android.util.Log.w(TAG, "Unable to inject " + assetPath, e);
        }
    }

    /**
     * Switches between the feed's content and the readable page; the page is fetched once (LoadPageRunnable),
     * from the offline copy when there is one.
     */
    void toggleReadability() {
        if (getActivity() == null || article == null) {
            return;
        }
        // The mode flips first, so the runnables started below already see the mode being switched
        // to.
        readabilityMode = !readabilityMode;
        // The spinner and the opaque overlay cover the old text while the other content loads.
        contentProgress.setVisibility(View.VISIBLE);
        fadeOverlay.setAlpha(1);
        fadeOverlay.setVisibility(View.VISIBLE);
        if (readabilityMode) {
            // The page is fetched on its own thread, since it may go to the network.
            new Thread(new LoadPageRunnable(this)).start();
            if (PalabreApplication.areAdsEnabled()) {
                // The ad loader is posted to the UI thread.
                getActivity().runOnUiThread(new AdLoadRunnable(this));
            }
        } else {
            // Going back to the feed text also runs on its own thread.
            new Thread(new LoadInBackgroundRunnable(this)).start();
        }
    }

    /**
     * Runs off the UI thread; throws when the page can't be had.
     */
    void loadReadableContent() throws Exception {
        // An offline copy is used as the readable page without any fetch.
        if (offline && !TextUtils.isEmpty(fullContent)) {
            readableContent = fullContent;
            return;
        }
        String text = Jsoup.parse(article.text.toString()).text();
        // The first 50 characters or fewer of the feed's plain text go to the fetcher with the
        // link; e.g. a 30-character text is passed whole, and an empty one as null.
        String start = text.isEmpty() ? null : text.substring(0, Math.min(text.length(), 50));
        // The readable page is the outer HTML of the extracted top node; any exception from the
        // fetch goes to the caller.
        readableContent = new de.a.a.HtmlFetcher().fetchAndExtract(article.link, 15000, true, start).getTopNode().outerHtml();
    }

    /**
     * After a failed readability load: the spinner goes and the error is told.
     */
    void postLayoutRefresh() {
        // The error task is posted to the view's queue after the spinner is hidden.
        contentProgress.setVisibility(View.GONE);
        doubleTapView.post(new ReadabilityErrorTask(this));
    }

    void shareArticle(final boolean textOnly) {
        final Activity activity = getActivity();
        if (activity == null || article == null) {
            return;
        }
        // Each share is tracked as "Text" or "Image".
        AnalyticsTracker.trackEvent(activity, "Articles", "Share", textOnly ? "Text" : "Image");
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_with_text, sourceTitle, article.link));
        intent.setType("text/plain");
        // The text share needs no image and opens the chooser at once.
        if (textOnly) {
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
            return;
        }
        Drawable drawable = fakeArticleImage.getDrawable();
        // The header bitmap is used only when the image view holds a bitmap drawable; otherwise
        // the card is built with null.
        final Bitmap image = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        // The icon fetch blocks until the image arrives, so it runs on its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap icon = null;
                try {
                    // The icon is requested at 96 by 96 pixels; on failure it stays null.
                    icon = Glide.with(activity).load(sourceIconUrl).asBitmap().into(96, 96).get();
                } catch (Exception ignored) {
                    // The card then shows the source's initials.
                }
                final Bitmap sourceIcon = icon;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Uri card = ImageUtils.createShareImage(activity, title, sourceIcon, image, sourceTitle);
                            intent.setType("image/png");
                            intent.putExtra(Intent.EXTRA_STREAM, card);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } catch (Exception e) {
                            android.util.Log.w(TAG, "No share card, sharing the text", e);
                        }
                        // The captured activity starts the chooser, so this does not depend on the
                        // fragment still being attached.
                        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
                    }
                });
            }
        }).start();
    }

    void openLink(String url, String sourceInitials) {
        Activity activity = getActivity();
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        // The built-in browser is used unless the USE_INTEGRATED_BROWSER setting is turned off; it
        // defaults to on.
        if (preferences.getBoolean("USE_INTEGRATED_BROWSER", true)) {
            BrowserLauncher.openUrl(activity, url, title, sourceInitials);
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * The article's page in the browser app.
     */
    void openSource() {
        if (getActivity() != null && article != null && !TextUtils.isEmpty(article.link)) {
            // The link is trimmed before parsing, since stray spaces would end up in the URI.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(article.link.trim())));
        }
    }

    /**
     * Also called by the page's script when an image is tapped.
     */
    @JavascriptInterface
    public void openImageViewer(String url, String alt) {
        // When called from the page, this runs on the web view's script thread rather than the UI
        // thread.
        Activity activity = getActivity();
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(activity, ImageViewerActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("alt", alt);
        intent.putExtra("title", title);
        // The article's link goes along when the article is loaded, and null before that.
        intent.putExtra("linkUrl", article != null ? article.link : null);
        startActivity(intent);
    }

    /**
     * Fills the ad's title, body, call-to-action text and icon into the given view, then registers
     * the view so that the ad handles taps on it.
     */
    static void bindNativeAd(NativeAd nativeAd, View view, Activity activity) {
        ((TextView) view.findViewById(R.id.ad_title)).setText(nativeAd.getAdTitle());
        ((TextView) view.findViewById(R.id.ad_description)).setText(nativeAd.getAdBody());
        ((TextView) view.findViewById(R.id.ad_cta_button)).setText(nativeAd.getAdCallToAction());
        NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), (ImageView) view.findViewById(R.id.ad_icon));
        nativeAd.registerViewForInteraction(view);
    }

    public View getScrollView() {
        return scrollView;
    }

    /**
     * True when a placeholder view is set.
     */
    public boolean isFullscreen() {
        return placeholderView != null;
    }

    public String getArticleTitle() {
        return title;
    }

    /**
     * The plain text of whatever is shown now: the readable page or the feed text.
     */
    public String getPlainTextContent() {
        return Jsoup.parse(currentContent()).text();
    }

    public void setTextZoom2(int percent) {
        if (webView != null) {
            webView.getSettings().setTextZoom(percent);
        }
    }

    /**
     * Each style setter renders the current content again with the new value.
     */
    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
        restyle();
    }

    /**
     * Light themes: 0 is the lightest text, each step to 5 darker.
     */
    public void setLightTextColor(int level, boolean refresh) {
        lightTextLevel = level;
        // The level of the theme not in use is stored without rendering again, and is used if that
        // theme is active later.
        if (refresh && !nightMode) {
            restyle();
        }
    }

    /**
     * The black theme: 0 is the brightest text, each step to 5 dimmer.
     */
    public void setDarkTextColor(int level, boolean refresh) {
        darkTextLevel = level;
        if (refresh && nightMode) {
            restyle();
        }
    }

    public void setFontPath(String fontPath) {
        this.fontPath = fontPath;
        restyle();
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
        restyle();
    }
}
