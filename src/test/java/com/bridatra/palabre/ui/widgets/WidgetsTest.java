/*
 * Places widgets with Robolectric's AppWidgetManager shadow, configures them through their
 * settings screens, and checks the views the host holds. Two shadows add the host side: Host
 * reapplies partial updates to the hosted view. HostedCollection fills list and stack collections
 * from the widget's own RemoteViewsService on a worker thread. setUp starts a web server that
 * answers every image request with one generated PNG. It also narrows the widget receivers'
 * filters and writes two categories, three sources and five articles. After each test the server
 * is stopped and the database helper singletons are cleared.
 */
package com.bridatra.palabre.ui.widgets;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;
import com.bridatra.palabre.api.SyncStatus;
import com.bridatra.palabre.core.event.ExtensionLoadedEvent;
import com.bridatra.palabre.data.Source2;
import com.bridatra.palabre.extension.ExtensionComponents;
import com.bridatra.palabre.provider.article.ArticleColumns;
import com.bridatra.palabre.provider.category.CategoryContentValues;
import com.bridatra.palabre.provider.source.SourceContentValues;
import com.bridatra.palabre.provider.source.SourceSelection;
import com.bridatra.palabre.provider.sourcecategory.SourceCategoryContentValues;
import com.bridatra.palabre.provider.widgets.model.WidgetContract;
import com.bridatra.palabre.provider.widgets.model.WidgetCursor;
import com.bridatra.palabre.provider.widgets.model.WidgetQuery;
import com.bridatra.palabre.provider.PalabreDatabaseHelper;
import com.bridatra.palabre.provider.widgets.WidgetsDatabase;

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
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The three widgets through their providers, configuration screens and list services, hosted by Robolectric's
 * AppWidgetManager, over articles in the RSS provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WidgetsTest.Host.class, WidgetsTest.HostedCollection.class})
public class WidgetsTest {
    // Authority of the RSS provider; every category, source, link and article row in setUp goes
    // through it.
    private static final String RSS = "com.bridatra.palabre.provider.rss";

    /** The widget host's side that Robolectric leaves out: a partial update is applied to the hosted view. */
    @Implements(AppWidgetManager.class)
    public static class Host extends ShadowAppWidgetManager {
        /**
         * Applies the partial update onto the view the shadow holds for that id, so that
         * getViewFor shows the change.
         */
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    /**
     * A widget's collection filled from its RemoteViewsService in this process, as a host does: rows are asked for
     * on a worker thread (the factories' blocking image loads need one) and marked as collection items, so that
     * their fill-in intents take. Robolectric's own stand-in does neither.
     */
    @Implements(className = "android.widget.RemoteViewsAdapter", isInAndroidSdk = false)
    public static class HostedCollection {
        /**
         * The RemoteViewsAdapter instance this shadow is attached to; its private fields are read
         * by reflection.
         */
        @RealObject private Object real;
        /**
         * Built once per adapter on first use, then reused for every count, id and row.
         */
        private RemoteViewsService.RemoteViewsFactory factory;

        /**
         * The service class comes from the adapter's own intent, read from its private mIntent
         * field. That service is built and created, asked for its factory for that intent, and the
         * factory's onCreate runs once before any row is asked for.
         */
        private RemoteViewsService.RemoteViewsFactory factory() throws Exception {
            if (factory == null) {
                Intent intent = ReflectionHelpers.getField(real, "mIntent");
                Class<? extends RemoteViewsService> service = Class.forName(intent.getComponent().getClassName()).asSubclass(RemoteViewsService.class);
                factory = Robolectric.buildService(service, intent).create().get().onGetViewFactory(intent);
                factory.onCreate();
            }
            return factory;
        }

        /**
         * The factory lives in this process and answers on demand, so the data is reported ready
         * at once.
         */
        @Implementation
        protected boolean isDataReady() {
            return true;
        }

        @Implementation
        protected int getCount() throws Exception {
            return factory().getCount();
        }

        @Implementation
        protected long getItemId(int position) throws Exception {
            return factory().getItemId(position);
        }

        /**
         * Every position reports view type 0, while the type count still comes from the factory.
         */
        @Implementation
        protected int getItemViewType(int position) {
            return 0;
        }

        @Implementation
        protected int getViewTypeCount() throws Exception {
            return factory().getViewTypeCount();
        }

        @Implementation
        protected View getView(final int position, View convertView, ViewGroup parent) throws Exception {
            // The factory is asked for the row on a worker thread, because its image loads block;
            // offMain keeps the main looper idling while it waits.
            RemoteViews row = offMain(new java.util.concurrent.Callable<RemoteViews>() {
                @Override
                public RemoteViews call() throws Exception {
                    return factory().getViewAt(position);
                }
            });
            ReflectionHelpers.callInstanceMethod(row, "addFlags", ReflectionHelpers.ClassParameter.from(int.class, 2));
            // The row is inflated in the collection's own context and parent, as a hosted row
            // would be.
            return row.apply(parent.getContext(), parent);
        }
    }

    // Each test runs with its own application instance, which is why resetHelpers clears the
    // database singletons.
    private final Application app = RuntimeEnvironment.getApplication();
    /** Serves every source icon and article image (one picture). */
    private final MockWebServer images = new MockWebServer();
    // Robolectric's widget host; createWidget and getViewFor come from it, and the Host shadow
    // above applies partial updates to its views.
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
    // Kept for assertions: b is deleted in the fallback test and a1 is the article id expected in
    // opened links. news holds the News category id.
    private long news, a1, b;

    @Before
    public void setUp() throws Exception {
        // One 40×20 RGB PNG is encoded once, and the dispatcher answers every path with those same
        // bytes.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        final byte[] picture = png.toByteArray();
        images.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(picture));
            }
        });
        // Started before source() and article() build URLs from its port.
        images.start();
        // Robolectric also hands an explicit broadcast to every receiver whose filter takes its action (all three
        // widgets take APPWIDGET_UPDATE); a device hands it to the named one only.
        for (ShadowApplication.Wrapper w : new ArrayList<>(shadowOf(app).getRegisteredReceivers())) {
            if (w.broadcastReceiver instanceof BaseWidgetProvider) {
                app.unregisterReceiver(w.broadcastReceiver);
                // A filter with no actions matches no broadcast action, so these receivers stop
                // taking each other's APPWIDGET_UPDATE.
                IntentFilter filter = new IntentFilter();
                // Widget42 keeps its next, previous and click actions. Because the filter names a
                // data scheme, only intents with palabrewidget data match.
                if (w.broadcastReceiver instanceof Widget42) {
                    filter.addAction("com.bridatra.palabre.ACTION_WIDGET_NEXT");
                    filter.addAction("com.bridatra.palabre.ACTION_WIDGET_PREVIOUS");
                    filter.addAction("com.bridatra.palabre.ACTION_WIDGET_CLICK");
                    filter.addDataScheme("palabrewidget");
                }
                app.registerReceiver(w.broadcastReceiver, filter);
            }
        }
        // Data used below: News holds a (two unread, one read) and b (one unread), and Sport holds
        // c (one unread). That gives 4 unread in the account, 2 in a, 3 in News, and 3 once b is
        // gone. The ages of 1 to 5 hours make "a one" the newest.
        PalabreApplication.setCurrentExtension(ExtensionComponents.RSS);
        news = category("News", 0);
        long sport = category("Sport", 1);
        long a = source("a", news);
        b = source("b", news);
        long c = source("c", sport);
        a1 = article(a, "a one", false, 1);
        article(a, "a two", false, 2);
        article(a, "a read", true, 3);
        article(b, "b one", false, 4);
        article(c, "c one", false, 5);
    }

    /** The database helpers are process-wide; the next test's application needs fresh ones. */
    @After
    public void resetHelpers() throws Exception {
        // Stops the image server started in setUp.
        images.shutdown();
        // The static field named instance is cleared by reflection on both classes, so the next
        // use builds a new helper for the new application.
        for (Class<?> c : new Class<?>[]{PalabreDatabaseHelper.class, WidgetsDatabase.class}) {
            java.lang.reflect.Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    // Returns the new row's id, parsed from the URI that the insert returns.
    private long category(String title, int order) {
        return ContentUris.parseId(new CategoryContentValues().setTitle(title).setOrderIndex(order).insert(RSS, app.getContentResolver()));
    }

    // The icon URL points at the image server under the source's title, e.g. "/a.png" for a. The
    // link row then puts the source in the category.
    private long source(String title, long category) {
        long id = ContentUris.parseId(new SourceContentValues().setTitle(title).setUrl("http://" + title)
                .setIconUrl(images.url("/" + title + ".png").toString()).insert(RSS, app.getContentResolver()));
        new SourceCategoryContentValues().setSourceId(id).setCategoryId(category).insert(RSS, app.getContentResolver());
        return id;
    }

    /** Articles get older with their age in hours. */
    private long article(long source, String title, boolean read, int hoursOld) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("link_url", "http://site/" + title.replace(' ', '-'));
        v.put("image", images.url("/" + title.replace(' ', '-') + ".png").toString());
        // One hour is 3600000 ms, so hoursOld 3 dates an article 10,800,000 ms before now.
        v.put("date", System.currentTimeMillis() - hoursOld * 3600000L);
        v.put("read", read);
        v.put("source_id", source);
        return ContentUris.parseId(app.getContentResolver().insert(ArticleColumns.getContentUri(RSS), v));
    }

    // Runs the work queued on the main looper, including the widget updates that receivers and
    // screens post.
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The configuration screen as the launcher opens it when the widget is placed. */
    private Intent configuration(Class<? extends BaseWidgetConfigActivity> screen, int widgetId) {
        // The widget id extra tells the screen which widget it configures.
        return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, screen).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    }

    /**
     * Opens the widget's configuration screen, picks the source of that name (or, with a null name, the category
     * whose header comes first) and saves.
     */
    private Activity configure(Intent intent, String sourceName) throws Exception {
        // The screen class comes from the intent, so the same path works for an intent taken from
        // a started-activity queue.
        Class<? extends BaseWidgetConfigActivity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(BaseWidgetConfigActivity.class);
        ActivityController<? extends BaseWidgetConfigActivity> controller = Robolectric.buildActivity(screen, intent).setup();
        Activity activity = controller.get();
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.source_list);
        // The source list loads in the background. The loop waits up to 200 rounds of 10 ms for
        // the adapter to have rows, idling between them.
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            Thread.sleep(10);
            idle();
        }
        // ListView only creates children during layout, so the wrapped list is measured and laid
        // out at 480×2000 to give every row a view.
        ViewGroup rows = list.getWrappedList();
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);
        // With no name, the first row that carries a header is clicked, and that picks its
        // category. With the order indexes set in setUp, that is News.
        if (sourceName == null) {
            for (int i = 0; i < rows.getChildCount(); i++) {
                if (rows.getChildAt(i) instanceof WrapperView && ((WrapperView) rows.getChildAt(i)).hasHeader()) {
                    ((WrapperView) rows.getChildAt(i)).getHeader().performClick();
                    break;
                }
            }
        } else {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (sourceName.equals(((Source2) list.getAdapter().getItem(i)).name)) {
                    // The list's header views come before the adapter rows, so the adapter index
                    // is shifted by their count to get the child position.
                    int position = i + list.getHeaderViewsCount();
                    list.getWrappedList().performItemClick(rows.getChildAt(position), position, i);
                }
            }
        }
        idle();
        // Done must finish the screen with RESULT_OK; the controller is then run down to destroy.
        shadowOf(activity).clickMenuItem(R.id.done);
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        controller.pause().stop().destroy();
        // Opened from the ghost view, the screen updates its widget a little later.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        // The activity is returned after it has been destroyed, for any later checks on its
        // result.
        return activity;
    }

    /** Runs on a worker thread, as the host calls a RemoteViewsFactory, while the main looper keeps running. */
    private static <T> T offMain(final java.util.concurrent.Callable<T> work) throws Exception {
        // The slot holds either the worker's value or its exception, so the failure can be
        // rethrown on the caller's thread.
        final Object[] result = new Object[1];
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = work.call();
                } catch (Exception e) {
                    result[0] = e;
                }
            }
        });
        worker.start();
        // Joining in 5 ms steps with an idle each time lets main-thread work posted by the factory
        // run, so the worker is not left waiting on it.
        while (worker.isAlive()) {
            idle();
            worker.join(5);
        }
        if (result[0] instanceof Exception) throw (Exception) result[0];
        @SuppressWarnings("unchecked") T t = (T) result[0];
        return t;
    }

    /** The rows of a widget's collection, as the host shows them. */
    private static List<View> rows(AdapterView<?> collection) {
        // Asks the adapter for every position with a fresh view each time, so this gives all rows
        // whether or not layout would show them.
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < collection.getAdapter().getCount(); i++)
            rows.add(collection.getAdapter().getView(i, null, collection));
        return rows;
    }

    /** The shown row of that title, as the host lays the widget out. */
    private static View shown(View widget, AdapterView<?> collection, String title) {
        // Layout at 600×600 gives the collection its on-screen children; only those are searched,
        // and an AssertionError is thrown when no row has that title.
        widget.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 600, 600);
        for (int i = 0; i < collection.getChildCount(); i++) {
            View row = collection.getChildAt(i);
            if (row.findViewById(R.id.title) != null && title.equals(text(row, R.id.title)))
                return row;
        }
        throw new AssertionError(title + " not shown");
    }

    // Clicks the shown row with its child index as the position, then runs the work the click
    // posted, such as the started activity.
    private static void tap(View widget, AdapterView<?> collection, String title) {
        View row = shown(widget, collection, title);
        collection.performItemClick(row, collection.indexOfChild(row), 0);
        idle();
    }

    // Throws a ClassCastException if the view under that id is not a TextView, and a
    // NullPointerException if there is none.
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // A new unread-count widget shows the account name and 4 unread. Configured to source a, it
    // shows a and 2, and its container opens MainActivity. When it is configured again with b, its
    // stored row keeps the RSS authority. A second widget placed afterwards is configured to c and
    // shows c.
    @Test
    public void unreadCountWidgetShowsItsChosenSource() throws Exception {
        int id = host.createWidget(Widget11.class, R.layout.widget_1x1);
        // A new widget counts the unread articles of the whole account.
        assertEquals("Palabre", text(host.getViewFor(id), R.id.cat_name));
        assertEquals("4", text(host.getViewFor(id), R.id.cat_count));

        configure(configuration(Widget11Activity.class, id), "a");

        assertEquals("a", text(host.getViewFor(id), R.id.cat_name));
        assertEquals("2", text(host.getViewFor(id), R.id.cat_count));
        host.getViewFor(id).findViewById(R.id.container).performClick();
        assertEquals(com.bridatra.palabre.ui.activity.MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Its settings opened again keep its account; a widget placed after that is configured too.
        configure(configuration(Widget11Activity.class, id), "b");
        // The widget's stored settings row, looked up by widget id.
        WidgetCursor row = new WidgetQuery().whereAppWidgetIdIn(id).query(app.getContentResolver(), WidgetContract.projection);
        row.moveToFirst();
        assertEquals(RSS, row.getAuthority());
        row.close();
        int other = host.createWidget(Widget11.class, R.layout.widget_1x1);
        configure(configuration(Widget11Activity.class, other), "c");
        assertEquals("c", text(host.getViewFor(other), R.id.cat_name));
    }

    // Configured to b, the widget shows 1 unread. Once b is deleted and every widget is updated,
    // it falls back to the account with 3 unread ("a one", "a two", "c one"). Its stored source
    // then becomes null.
    @Test
    public void unreadCountWidgetFallsBackToTheAccountWhenItsSourceIsGone() throws Exception {
        int id = host.createWidget(Widget11.class, R.layout.widget_1x1);
        configure(configuration(Widget11Activity.class, id), "b");
        assertEquals("1", text(host.getViewFor(id), R.id.cat_count));

        new SourceSelection().whereId(b).delete(RSS, app.getContentResolver());
        BaseWidgetProvider.updateAllWidgets(app);
        idle();

        assertEquals("Palabre", text(host.getViewFor(id), R.id.cat_name));
        assertEquals("3", text(host.getViewFor(id), R.id.cat_count));
        WidgetCursor row = new WidgetQuery().whereAppWidgetIdIn(id).query(app.getContentResolver(), WidgetContract.projection);
        row.moveToFirst();
        assertEquals(null, row.getSource());
        row.close();
    }

    // A list widget placed without settings shows the ghost text, and its empty view starts the
    // settings screen. Picking the first category header then gives "News (3)" and three rows,
    // newest first: "a one", "a two", "b one". The read article is left out.
    @Test
    public void listWidgetListsItsCategoryAndOpensAnArticleAndRefreshes() throws Exception {
        int id = host.createWidget(Widget44.class, R.layout.widget_4x4);
        // Placed without its configuration: the ghost view leads to it.
        assertEquals(app.getString(R.string.widget_ghost), text(host.getViewFor(id), R.id.widget_empty_text));
        host.getViewFor(id).findViewById(R.id.empty_view).performClick();
        configure(shadowOf(app).getNextStartedActivity(), null);

        View widget = host.getViewFor(id);
        assertEquals("News (3)", text(widget, R.id.subtitle));
        AdapterView<?> list = (AdapterView<?>) widget.findViewById(R.id.stack_view);
        List<View> rows = rows(list);
        assertEquals(3, rows.size());
        assertEquals("a one", text(rows.get(0), R.id.title));
        assertEquals("a", text(rows.get(0), R.id.source));
        assertEquals("b one", text(rows.get(2), R.id.title));

        tap(widget, list, "a one");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("palabre://popular/" + a1, opened.getDataString());
        assertEquals(com.bridatra.palabre.ui.activity.MainActivity.class.getName(), opened.getComponent().getClassName());

        // The refresh button runs a refresh; while it runs the widget shows its progress.
        widget.findViewById(R.id.refresh).performClick();
        idle();
        // RefreshManager notes each refresh that doesn't come from the schedule.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("LAST_REFRESH_MANUAL", false));
        // A sticky RSS load event with PROGRESS status and 40 is posted. When the widgets of this
        // class are updated, the widget shows the progress view and hides the refresh button.
        EventBus.getDefault().postSticky(new ExtensionLoadedEvent(ExtensionComponents.RSS, SyncStatus.PROGRESS, 40));
        BaseWidgetProvider.notifyWidgetClassUpdated(app, Widget44.class);
        idle();
        assertEquals(View.VISIBLE, host.getViewFor(id).findViewById(R.id.progress).getVisibility());
        assertEquals(View.GONE, host.getViewFor(id).findViewById(R.id.refresh).getVisibility());
    }

    // A stack widget set to source a holds two cards, since "a read" is left out, and each card
    // shows its share button. The next and previous buttons move the shown card from 0 to 1 and
    // back, through the Widget42 filter set in setUp. Tapping "a one" opens its popular link.
    @Test
    public void stackWidgetStepsThroughItsSourceAndOpensTheShownArticle() throws Exception {
        int id = host.createWidget(Widget42.class, R.layout.widget_4x2);
        configure(configuration(Widget42Activity.class, id), "a");

        View widget = host.getViewFor(id);
        AdapterView<?> stack = (AdapterView<?>) widget.findViewById(R.id.stack_view);
        List<View> cards = rows(stack);
        assertEquals(2, cards.size());
        assertEquals(View.VISIBLE, cards.get(0).findViewById(R.id.share).getVisibility());

        widget.findViewById(R.id.widget_next).performClick();
        idle();
        assertEquals(1, ((android.widget.AdapterViewAnimator) stack).getDisplayedChild());
        widget.findViewById(R.id.widget_previous).performClick();
        idle();
        assertEquals(0, ((android.widget.AdapterViewAnimator) stack).getDisplayedChild());

        tap(widget, stack, "a one");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals("palabre://popular/" + a1, opened.getDataString());
    }

    // Two unconfigured stack widgets are placed. Clicking the first one's ghost view must start
    // settings carrying the first one's id, not the id of the widget placed last.
    @Test
    public void eachGhostStackWidgetOpensTheSettingsOfItsOwnId() throws Exception {
        int first = host.createWidget(Widget42.class, R.layout.widget_4x2);
        host.createWidget(Widget42.class, R.layout.widget_4x2);
        host.getViewFor(first).findViewById(R.id.empty_view).performClick();
        assertEquals(first, shadowOf(app).getNextStartedActivity().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void stackWidgetSharesItsArticleAsACardWithTheImages() throws Exception {
        int id = host.createWidget(Widget42.class, R.layout.widget_4x2);
        configure(configuration(Widget42Activity.class, id), "a");
        View widget = host.getViewFor(id);

        // The share work loads images off the main thread, so the loop waits up to 500 rounds of
        // 10 ms for the share intent, idling between them.
        shown(widget, (AdapterView<?>) widget.findViewById(R.id.stack_view), "a one").findViewById(R.id.share).performClick();
        for (int i = 0; i < 500 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            idle();
        }

        // The share is a SEND intent whose text is built from the title and the source name. It
        // carries a stream extra, and share.png is written to the external files directory.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.share_with_text, "a one", "a"), share.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new File(app.getExternalFilesDir(null), "share.png").length() > 0);
        // All recorded requests are drained, and both the source icon "/a.png" and the article
        // image "/a-one.png" must be among them.
        List<String> loaded = new ArrayList<>();
        for (int i = images.getRequestCount(); i > 0; i--)
            loaded.add(images.takeRequest().getPath());
        assertTrue(loaded.contains("/a.png") && loaded.contains("/a-one.png"));
    }

    // Two widgets are placed so that deleting the first can be shown to remove only its own
    // settings row, while the other row stays.
    @Test
    public void removingAWidgetDeletesItsSettings() throws Exception {
        int id = host.createWidget(Widget11.class, R.layout.widget_1x1);
        int other = host.createWidget(Widget11.class, R.layout.widget_1x1);
        new Widget11().onDeleted(app, new int[]{id});
        assertEquals(0, new WidgetQuery().whereAppWidgetIdIn(id).query(app.getContentResolver(), WidgetContract.projection).getCount());
        assertEquals(1, new WidgetQuery().whereAppWidgetIdIn(other).query(app.getContentResolver(), WidgetContract.projection).getCount());
    }
}
