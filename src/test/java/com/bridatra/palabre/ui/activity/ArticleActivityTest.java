/*
 * Drives ArticleActivity under Robolectric against rows inserted into the RSS content provider.
 * storeArticles adds one category, one source linked to it and two articles, and openFromList
 * posts the list cursor as a sticky ViewStateEvent before launching the reader at one row. Pages
 * load asynchronously, so tests poll with waitFor, which idles the main looper between checks.
 * loadedPage waits until the pager's primary fragment shows the expected title and has pushed HTML
 * into its WebView. Assertions then read flags back from the provider with flag, or inspect
 * started intents and WebView state through Robolectric shadows.
 */
package com.bridatra.palabre.ui.activity;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;
import com.bridatra.palabre.core.ListViewType;
import com.bridatra.palabre.core.event.ViewStateEvent;
import com.bridatra.palabre.core.readoutbox.FeedlyReadOutbox;
import com.bridatra.palabre.core.readoutbox.ReadOutboxStore;
import com.bridatra.palabre.cursor.ArticleColumns;
import com.bridatra.palabre.cursor.ArticleQueryBuilder;
import com.bridatra.palabre.extension.ExtensionComponents;
import com.bridatra.palabre.provider.category.CategoryContentValues;
import com.bridatra.palabre.provider.source.SourceContentValues;
import com.bridatra.palabre.provider.sourcecategory.SourceCategoryContentValues;
import com.bridatra.palabre.ui.adapter.CursorPagerAdapter;
import com.bridatra.palabre.ui.fragment.ArticleFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reader (ArticleActivity and its ArticleFragment pages) over articles stored in the RSS provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleActivityTest {

    /**
     * Provider authority that every insert, update and query in these tests goes to.
     */
    private static final String RSS = "com.bridatra.palabre.provider.rss";
    /** A loopback address where nothing listens: no test reaches a network. */
    private static final String SITE = "http://127.0.0.1:1/";

    /**
     * JUnit makes a new test instance per test method and Robolectric a new application per test,
     * so this resolver always belongs to the current test's application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Row ids filled by storeArticles before each test; sourceId must be set before article()
     * runs, since each article row carries it.
     */
    private long sourceId;
    private long first;
    private long second;

    @Before
    public void storeArticles() {
        // Selects the RSS extension before any row is stored and before the activity opens.
        PalabreApplication.setCurrentExtension(ExtensionComponents.RSS);
        // insert returns the new row's Uri and parseId takes the id at its end.
        long category = ContentUris.parseId(new CategoryContentValues().setTitle("News").setOrderIndex(0).insert(RSS, resolver));
        sourceId = ContentUris.parseId(new SourceContentValues().setTitle("Daily").setUrl(SITE)
                .setDataUrl(SITE + "feed").insert(RSS, resolver));
        // Links the source to the category so the source belongs to it.
        new SourceCategoryContentValues().setSourceId(sourceId).setCategoryId(category).insert(RSS, resolver);
        // The dates fix the list order: sorted by date DESC, first (2000) is row 0 and second
        // (1000) is row 1, the positions the tests pass to openFromList.
        first = article("First story", "<p>First text</p>", SITE + "first", 2000);
        second = article("Second story", "<p>Second text</p>", SITE + "second", 1000);
    }

    /** The outboxes are process-wide; each test's application gets new ones. */
    @After
    public void reset() throws Exception {
        // Writes null into each class's static instance field by reflection; setAccessible lets
        // the write past Java access checks.
        for (Class<?> c : new Class<?>[]{ReadOutboxStore.class, FeedlyReadOutbox.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * Inserts an article of the shared source with raw column names and returns its id. summary,
     * image and feedly_id are derived: for title "First story" the feedly_id is "entry:First
     * story", the id the read-marks test looks for, and for link SITE + "second" the image is SITE
     * + "second.png", which the image viewer test checks.
     */
    private long article(String title, String content, String link, long date) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("summary", title + " in short");
        v.put("content", content);
        v.put("link_url", link);
        v.put("image", link + ".png");
        v.put("feedly_id", "entry:" + title);
        v.put("date", date);
        v.put("source_id", sourceId);
        return ContentUris.parseId(resolver.insert(com.bridatra.palabre.provider.article.ArticleColumns.getContentUri(RSS), v));
    }

    /** As the article list opens it: the list's cursor in a sticky ViewStateEvent, the tapped row in the extras. */
    private ActivityController<ArticleActivity> openFromList(long id, int position) {
        // The list query with its date DESC order; the position passed in must be the row's index
        // in this order.
        com.bridatra.palabre.cursor.ArticleCursor list = new ArticleQueryBuilder().queryWithSelection(app, ArticleColumns.fullProjection, "article.date DESC", null, null);
        // Posted sticky because the activity only exists after this call; a sticky event stays
        // with the bus and reaches a subscriber that registers later.
        EventBus.getDefault().postSticky(new ViewStateEvent(list, ListViewType.MAGAZINE,
                new HashMap<Long, Boolean>(), new HashMap<Long, Boolean>()));
        Intent intent = new Intent(app, ArticleActivity.class)
                .putExtra("com.bridatra.palabre.transition.id", id)
                .putExtra("com.bridatra.palabre.transition.position", position);
        // setup() runs create, start, postCreate, resume and makes the activity visible, so it is
        // on screen when this returns.
        return Robolectric.buildActivity(ArticleActivity.class, intent).setup();
    }

    /**
     * Polls up to 500 times, 10 ms apart, about five seconds plus the looper work. Each round
     * first idles the main looper so callbacks posted by background work run before the condition
     * is checked; on timeout it throws AssertionError instead of returning false.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private static ArticleFragment page(ArticleActivity activity) {
        // The primary item is the page the ViewPager shows; it is null until the adapter has set
        // one, which loadedPage allows for.
        return (ArticleFragment) ((CursorPagerAdapter) activity.getViewPager().getAdapter()).getPrimaryItem();
    }

    /** Waits for the shown page to have loaded its article, and gives it. */
    private static ArticleFragment loadedPage(final ArticleActivity activity, final String title) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ArticleFragment page = page(activity);
                // Each part must hold: the fragment and its view exist, the bound title matches,
                // and the WebView has received loadDataWithBaseURL, whose last call stays null
                // until the body has been rendered.
                return page != null && page.getView() != null && title.equals(page.getArticleTitle())
                        && shadowOf(webView(page)).getLastLoadDataWithBaseURL() != null;
            }
        });
        return page(activity);
    }

    private static WebView webView(ArticleFragment page) {
        return (WebView) page.getView().findViewById(R.id.web_view);
    }

    /**
     * Reads one integer column of one row straight from the provider; the row must exist, since
     * getInt reads the row that moveToFirst lands on.
     */
    private int flag(long id, String column) {
        Cursor c = resolver.query(com.bridatra.palabre.provider.article.ArticleColumns.getContentUri(RSS), new String[]{column},
                "_id = ?", new String[]{String.valueOf(id)}, null);
        c.moveToFirst();
        int value = c.getInt(0);
        c.close();
        return value;
    }

    @Test
    public void volumeKeyPagingShowsTheNextArticleAndLeavingMarksTheReadOnes() throws Exception {
        // commit writes synchronously, so the setting is in place when the activity is created
        // below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("USE_VOLUME_KEYS", true).commit();
        ActivityController<ArticleActivity> controller = openFromList(first, 0);
        ArticleActivity activity = controller.get();
        ArticleFragment page = loadedPage(activity, "First story");
        assertTrue(shadowOf(webView(page)).getLastLoadDataWithBaseURL().data.contains("First text"));

        // onKeyDown returns true when the activity consumed the key; volume down moves the pager
        // to the next article.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        page = loadedPage(activity, "Second story");
        assertEquals("Second story", ((TextView) page.getView().findViewById(R.id.article_title)).getText().toString());
        assertTrue(shadowOf(webView(page)).getLastLoadDataWithBaseURL().data.contains("Second text"));
        // Moving on to the next page alone leaves the first article unread.
        assertEquals(0, flag(first, "read"));

        // Pausing stands for leaving the reader; after it both viewed articles must turn read in
        // the provider.
        controller.pause();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return flag(first, "read") == 1 && flag(second, "read") == 1;
            }
        });
        // The account's outbox hands the read marks on (an extension account: to ExtensionService).
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedService removes the intent it returns, so each round looks at the
                // next started service until one carries the read action and the first article's
                // feedly_id, entry:First story.
                Intent sent = shadowOf(app).getNextStartedService();
                return sent != null && "com.bridatra.palabre.extra.SEND_READ".equals(sent.getAction())
                        && sent.getStringArrayListExtra("com.bridatra.palabre.extra.EXTRA_LIST_UNIQUE_IDS").contains("entry:First story");
            }
        });
    }

    @Test
    public void saveForLaterStoresTheFlagOfAReadArticleAndASecondTapTakesItBack() throws Exception {
        // The article starts read, so saving is shown to work on a read row.
        ContentValues read = new ContentValues();
        read.put("read", 1);
        resolver.update(com.bridatra.palabre.provider.article.ArticleColumns.getContentUri(RSS), read, "_id = ?",
                new String[]{String.valueOf(second)});
        ArticleActivity activity = openFromList(second, 1).get();
        loadedPage(activity, "Second story");

        // clickMenuItem calls the activity's options item handler for this id.
        shadowOf(activity).clickMenuItem(R.id.menu_saved_for_later);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return flag(second, "saved") == 1;
            }
        });
        // Only the shown article changes; the other row keeps saved = 0.
        assertEquals(0, flag(first, "saved"));

        // The same menu item toggles, so a second tap clears the flag again.
        shadowOf(activity).clickMenuItem(R.id.menu_saved_for_later);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return flag(second, "saved") == 0;
            }
        });
    }

    @Test
    public void theTextPanelChangesTheSizeAndStyleOfThePage() throws Exception {
        ArticleActivity activity = openFromList(first, 0).get();
        ArticleFragment page = loadedPage(activity, "First story");
        // A fresh page starts at a text zoom of 100.
        assertEquals(100, webView(page).getSettings().getTextZoom());

        // Two clicks take the zoom from 100 to 110, so each step is 5 percent; the new size is
        // also stored under TEXT_SIZE_PERCENT.
        activity.findViewById(R.id.increase_size).performClick();
        activity.findViewById(R.id.increase_size).performClick();
        assertEquals(110, webView(page).getSettings().getTextZoom());
        assertEquals(110, PreferenceManager.getDefaultSharedPreferences(app).getInt("TEXT_SIZE_PERCENT", 0));

        activity.findViewById(R.id.increase_line_spacing).performClick();
        activity.findViewById(R.id.justify_align).performClick();
        // The style change rebuilds the page's HTML, so the looper is idled before the last loaded
        // data is read.
        shadowOf(getMainLooper()).idle();
        String html = shadowOf(webView(page)).getLastLoadDataWithBaseURL().data;
        // The HTML is the assertion message, so a failure prints what was loaded.
        assertTrue(html, html.contains("line-height: 145%"));
        assertTrue(html, html.contains("text-align: justify;"));
    }

    @Test
    public void readabilityShowsTheMainTextOfTheServedPageAndFallsBackWhenItCannotBeHad() throws Exception {
        // One queued response: the story in the article-body div, plus a nav and a sidebar whose
        // text the extraction must leave out.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("<html><body><nav><a href='/a'>Home</a> <a href='/b'>Sections menu</a></nav>"
                + "<div class='article-body'><p>The council met on Tuesday, and after a long debate it voted to rebuild the old bridge.</p>"
                + "<p>Work starts in spring, the mayor said, and the road stays open while it lasts.</p></div>"
                + "<div class='sidebar'><p>Subscribe to our newsletter for the best stories, every single day.</p></div></body></html>"));
        server.start();
        ContentValues link = new ContentValues();
        // Points the first article's link at the local server, so readability fetches its page
        // from there.
        link.put("link_url", server.url("/bridge").toString());
        resolver.update(com.bridatra.palabre.provider.article.ArticleColumns.getContentUri(RSS), link, "_id = ?",
                new String[]{String.valueOf(first)});

        ArticleActivity activity = openFromList(first, 0).get();
        final ArticleFragment page = loadedPage(activity, "First story");
        page.getView().findViewById(R.id.readability_button).performClick();
        // The fetch and extraction run off the main thread; waitFor idles the looper until the
        // extracted text reaches the WebView.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(webView(page)).getLastLoadDataWithBaseURL().data.contains("rebuild the old bridge");
            }
        });
        String text = page.getPlainTextContent();
        assertTrue(text.contains("the road stays open"));
        assertFalse(text.contains("Sections menu"));
        assertFalse(text.contains("newsletter"));
        // The single queued response has been used; the server is no longer needed.
        server.shutdown();

        // Back to the feed's text; then readability on an article whose page can't be had: the feed's text stays.
        page.getView().findViewById(R.id.readability_button).performClick();
        // A second click on the same button toggles back to the feed's HTML, seen here as its
        // plain text.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.getPlainTextContent().equals("First text");
            }
        });
        // The second article's link is SITE + "second", where nothing listens, so its page fetch
        // fails.
        activity.getViewPager().setCurrentItem(1);
        final ArticleFragment other = loadedPage(activity, "Second story");
        other.getView().findViewById(R.id.readability_button).performClick();
        // The spinner going away marks the attempt as over; only then is the kept text checked.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return other.getView().findViewById(R.id.content_progress).getVisibility() != android.view.View.VISIBLE;
            }
        });
        assertEquals("Second text", other.getPlainTextContent());
    }

    @Test
    public void shareSendsTheArticlesCardThroughTheFileProvider() throws Exception {
        ArticleActivity activity = openFromList(first, 0).get();
        ArticleFragment page = loadedPage(activity, "First story");

        // The shared card is made in the background, so the chooser intent is polled for.
        page.getView().findViewById(R.id.share_button).performClick();
        Intent chooser = null;
        // getNextStartedActivity removes the intent it returns, so it is kept in chooser; if none
        // comes within 500 rounds, chooser stays null and reading its extra throws.
        for (int i = 0; i < 500 && chooser == null; i++) {
            shadowOf(getMainLooper()).idle();
            chooser = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(10);
        }
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(SITE + "first"));
        android.net.Uri card = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Singletons clears FileProvider's cached roots before each test, so this authority
        // resolves to roots in this test's folders.
        assertEquals("com.bridatra.palabre.com.levelup.palabre.fileprovider", card.getAuthority());
        // Reading one byte shows the shared file opens through the provider.
        assertTrue(resolver.openInputStream(card).read() >= 0);
    }

    @Test
    public void oncePageHasLoadedItListsUnreadArticlesOfItsSourceThatOpenAlone() throws Exception {
        // A third article of the same source, dated 500; the second is then marked read, so among
        // the source's other articles only the third is unread.
        long third = article("Third story", "<p>Third text</p>", SITE + "third", 500);
        ContentValues read = new ContentValues();
        read.put("read", 1);
        resolver.update(com.bridatra.palabre.provider.article.ArticleColumns.getContentUri(RSS), read, "_id = ?",
                new String[]{String.valueOf(second)});
        ArticleActivity activity = openFromList(first, 0).get();
        final ArticleFragment page = loadedPage(activity, "First story");

        // The shadow WebView does not call its client, so the test calls onPageFinished itself,
        // which starts the related-articles lookup.
        shadowOf(webView(page)).getWebViewClient().onPageFinished(webView(page), "file:///android_asset/");
        final ViewGroup related = (ViewGroup) page.getView().findViewById(R.id.related_articles);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return related.getChildCount() > 0;
            }
        });
        // The shown article and the read second one are left out, so exactly one row is listed.
        assertEquals(1, related.getChildCount());
        assertEquals("Third story", ((TextView) related.getChildAt(0).findViewById(R.id.related_title)).getText().toString());

        related.getChildAt(0).performClick();
        // The click starts a new reader on the related row with displaySingleArticle set, so that
        // article opens alone.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(third, opened.getLongExtra("com.bridatra.palabre.transition.id", -1));
        assertTrue(opened.getBooleanExtra("com.bridatra.palabre.transition.displaySingleArticle", false));
    }

    @Test
    public void linksOpenTheInAppBrowserAndSocialLinksOpenOutside() throws Exception {
        ArticleActivity activity = openFromList(first, 0).get();
        WebView webView = webView(loadedPage(activity, "First story"));

        // A return of true means the WebView does not load the URL itself; the activity starts
        // PalabreBrowserActivity with the URL in browsed_url instead.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, SITE + "other-story"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(PalabreBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(SITE + "other-story", browser.getStringExtra("browsed_url"));

        // Building the browser from that intent checks that it loads the passed URL in its own
        // WebView.
        PalabreBrowserActivity browserActivity = Robolectric.buildActivity(PalabreBrowserActivity.class, browser).setup().get();
        assertEquals(SITE + "other-story", shadowOf((WebView) browserActivity.findViewById(R.id.web_view)).getLastLoadedUrl());

        // A social link goes out as ACTION_VIEW for another app to handle, not to the in-app
        // browser.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://twitter.com/daily/status/1");
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://twitter.com/daily/status/1", outside.getDataString());
    }

    @Test
    public void oneArticleOpensAloneAndItsImageOpensTheViewer() throws Exception {
        // No ViewStateEvent is posted here: with displaySingleArticle the reader shows just this
        // row, so its adapter counts 1.
        Intent intent = new Intent(app, ArticleActivity.class)
                .putExtra("com.bridatra.palabre.transition.id", second)
                .putExtra("com.bridatra.palabre.transition.displaySingleArticle", true);
        ArticleActivity activity = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
        ArticleFragment page = loadedPage(activity, "Second story");
        assertEquals(1, activity.getViewPager().getAdapter().getCount());

        // The image tap passes the image URL, link + ".png" from article(), and the article's link
        // to ImageViewerActivity.
        page.getView().findViewById(R.id.article_image).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(SITE + "second.png", viewer.getStringExtra("url"));
        assertEquals(SITE + "second", viewer.getStringExtra("linkUrl"));
        final ImageViewerActivity imageViewer = Robolectric.buildActivity(ImageViewerActivity.class, viewer).setup().get();
        // isFinishing may turn true only once posted work has run, so the check is polled.
        imageViewer.findViewById(R.id.dismiss).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return imageViewer.isFinishing();
            }
        });
    }

    /** A speech engine with English and French voices; its voice follows the language it is set to. */
    @Implements(TextToSpeech.class)
    public static class SpeechEngine extends ShadowTextToSpeech {
        /**
         * Used in place of the platform method; offering both US and France lets the reader choose
         * the language it finds in the text.
         */
        @Implementation
        protected Set<Locale> getAvailableLanguages() {
            return new HashSet<>(Arrays.asList(Locale.US, Locale.FRANCE));
        }

        @Implementation
        @Override
        protected Voice getVoice() {
            // The voice's locale is the shadow's current language, so a setLanguage call also
            // changes what getVoice reports.
            return new Voice("voice", getCurrentLanguage(), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null);
        }
    }

    /** Opens the speech panel from the menu; the engine has its data and starts. */
    private static TextToSpeech speech(ArticleActivity activity) {
        // The reader first asks for ACTION_CHECK_TTS_DATA with a result; the test answers
        // CHECK_VOICE_DATA_PASS, after which the reader creates the engine.
        shadowOf(activity).clickMenuItem(R.id.menu_tts);
        Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine never calls its init listener, so the test reports SUCCESS itself
        // through the captured listener.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    @Test
    @Config(shadows = SpeechEngine.class)
    public void textToSpeechReadsTheTitleAndTextInTheLanguageFoundInThem() throws Exception {
        // The first article is rewritten in French so the language detection has French text to
        // find.
        ContentValues french = new ContentValues();
        french.put("title", "Le vieux pont sera reconstruit");
        french.put("content", "<p>Le conseil municipal s'est réuni mardi soir pour débattre de la reconstruction du vieux pont. "
                + "Les travaux commenceront au printemps et la route restera ouverte pendant toute la durée du chantier.</p>");
        resolver.update(com.bridatra.palabre.provider.article.ArticleColumns.getContentUri(RSS), french, "_id = ?",
                new String[]{String.valueOf(first)});
        ArticleActivity activity = openFromList(first, 0).get();
        loadedPage(activity, "Le vieux pont sera reconstruit");

        TextToSpeech tts = speech(activity);
        // The engine was set to the FRANCE locale found in the title and text.
        assertEquals(Locale.FRANCE, shadowOf(tts).getCurrentLanguage());

        activity.findViewById(R.id.tts_play).performClick();
        shadowOf(getMainLooper()).idle();
        // Play speaks the title, then the body split into sentences; the first sentence keeps its
        // trailing space as it stands in the HTML.
        assertEquals(Arrays.asList("Le vieux pont sera reconstruit",
                "Le conseil municipal s'est réuni mardi soir pour débattre de la reconstruction du vieux pont. ",
                "Les travaux commenceront au printemps et la route restera ouverte pendant toute la durée du chantier."),
                shadowOf(tts).getSpokenTextList());
    }

    @Test
    @Config(shadows = SpeechEngine.class)
    public void textToSpeechPausedAndPlayedAgainGoesOnWithTheRestOfTheArticle() throws Exception {
        // Dated 3000, newer than both stored articles, so it is row 0 of the list.
        long story = article("Bridge", "<p>The bridge opens today. The road closes tomorrow.</p>", SITE + "bridge", 3000);
        ArticleActivity activity = openFromList(story, 0).get();
        loadedPage(activity, "Bridge");
        TextToSpeech tts = speech(activity);
        // The test plays the engine's part: the title and the first sentence are spoken, the second begins.
        UtteranceProgressListener engine = shadowOf(tts).getUtteranceProgressListener();
        // The reader's listener is kept in engine, then cleared from the engine, so only the calls
        // below report progress.
        tts.setOnUtteranceProgressListener(null);
        View play = activity.findViewById(R.id.tts_play);
        play.performClick();
        // The title's utterance id is its text plus 0, each sentence's id is its text: the title
        // and first sentence are reported done and the second started.
        engine.onDone("Bridge0");
        engine.onDone("The bridge opens today. ");
        engine.onStart("The road closes tomorrow.");
        shadowOf(getMainLooper()).idle();

        // The first click pauses and the second plays again. The first play queued three entries,
        // the title and two sentences, so everything from index 3 on was spoken on resuming; it
        // must hold the started sentence and not the title.
        play.performClick();
        play.performClick();
        List<String> spoken = shadowOf(tts).getSpokenTextList();
        List<String> resumed = spoken.subList(3, spoken.size());
        assertTrue(spoken.toString(), resumed.contains("The road closes tomorrow.") && !resumed.contains("Bridge"));
    }

    /**
     * Presses at (100, 100), moves down in 10 px steps to 100 + distance, then lifts there; every
     * event carries the same time t.
     */
    private static void drag(View view, int distance) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 100; y <= 100 + distance; y += 10) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100 + distance, 0));
    }

    /**
     * A 50 ms tap at (100, 300).
     */
    private static void tap(View view, long time) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 100, 300, 0));
    }

    @Test
    public void aDoubleTapRunsTheChosenAction() throws Exception {
        // With action "2" a double tap must show the content spinner and keep the reader open;
        // with "1" it must finish the activity.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DOUBLE_TAP_ACTION", "2").commit();
        ArticleActivity activity = openFromList(first, 0).get();
        ArticleFragment page = loadedPage(activity, "First story");
        // Readability's start shows the spinner.
        page.getView().findViewById(R.id.content_progress).setVisibility(View.GONE);
        long t = SystemClock.uptimeMillis();
        // Taps 150 ms apart count as a double tap.
        tap(page.getView(), t);
        tap(page.getView(), t + 150);
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.content_progress).getVisibility());
        assertFalse(activity.isFinishing());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DOUBLE_TAP_ACTION", "1").commit();
        // Starting 1000 ms later keeps these taps from pairing with the previous two.
        t = SystemClock.uptimeMillis() + 1000;
        tap(page.getView(), t);
        tap(page.getView(), t + 150);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void draggingTheArticleFarDownClosesTheReader() throws Exception {
        ArticleActivity activity = openFromList(first, 0).get();
        loadedPage(activity, "First story");
        // The root of the activity's layout, dragged as a whole.
        View screen = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        // An eighth of the height is too short a drag to close the reader, while half the height
        // closes it.
        drag(screen, screen.getHeight() / 8);
        shadowOf(getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        drag(screen, screen.getHeight() / 2);
        assertTrue(activity.isFinishing());
    }
}
