/*
 * Runs the real activities, receiver and service under Robolectric, with the app's own API server
 * from OwnApi and a DigestProvider that is created under the extension's authority before each
 * test. Rows seeded under that authority are what the app reads once the extension is current. The
 * tests cover the catalogue rows, which account becomes current and the content authority that
 * follows, switching accounts in the drawer, and the refresh and mark requests that go to the
 * extension through ExtensionService. They also cover package add and remove through
 * AppInstallReceiver. The helpers at the end poll for the catalogue's rows and bind them by hand.
 */
package com.bridatra.palabre.extension;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;
import com.bridatra.palabre.api.provider.PalabreApiProviderAuthority;
import com.bridatra.palabre.core.ArticleState;
import com.bridatra.palabre.core.event.RefreshRegistrationEvent;
import com.bridatra.palabre.data.Category2;
import com.bridatra.palabre.provider.PalabreContentProvider;
import com.bridatra.palabre.provider.PalabreDatabaseHelper;
import com.bridatra.palabre.provider.category.CategoryContentValues;
import com.bridatra.palabre.provider.source.SourceContentValues;
import com.bridatra.palabre.provider.sourcecategory.SourceCategoryContentValues;
import com.bridatra.palabre.receiver.AppInstallReceiver;
import com.bridatra.palabre.service.ExtensionService;
import com.bridatra.palabre.stubs.PalabreApiServer;
import com.bridatra.palabre.sync.RefreshManager;
import com.bridatra.palabre.testing.OwnApi;
import com.bridatra.palabre.ui.activity.FeaturedExtensionsActivity;
import com.bridatra.palabre.ui.activity.MainActivity;
import com.bridatra.palabre.ui.activity.ManageSourcesActivity;
import com.bridatra.palabre.ui.fragment.ManageSourcesFragment;
import com.bridatra.palabre.util.FeedUtils;

import org.example.newsdigest.DigestExtension;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.bridatra.palabre.ui.activity.MainActivityTest.drawerRow;
import static com.bridatra.palabre.ui.activity.MainActivityTest.settle;
import static com.bridatra.palabre.ui.activity.MainActivityTest.titles;
import static org.robolectric.Shadows.shadowOf;

/**
 * Third-party extensions through the real application: the catalogue, choosing one, refresh and marks sent to it,
 * and its package coming and going. The extension app is the stand-in DigestExtension, its data a provider of the
 * extension API's kind under its authority.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtensionsTest {

    /** The extension app's provider: the extension API's provider over the extension's own database. */
    public static class DigestProvider extends PalabreContentProvider {
        @Override
        protected SQLiteOpenHelper createDatabaseHelper() {
            // The provider reads the database named by DigestExtension.DATABASE through
            // PalabreDatabaseHelper.
            return PalabreDatabaseHelper.getInstance(getContext(), DigestExtension.DATABASE);
        }
    }

    private static final String RSS = "com.bridatra.palabre.provider.rss";
    private final Application app = RuntimeEnvironment.getApplication();
    private PalabreApiServer server;

    @Before
    public void startServer() throws Exception {
        server = OwnApi.start();
        // The authority set here is the one under which Robolectric registers the provider, so
        // seed and the app's queries with it reach this database.
        ProviderInfo info = new ProviderInfo();
        info.authority = DigestExtension.AUTHORITY;
        Robolectric.buildContentProvider(DigestProvider.class).create(info);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void catalogueListsTheServersExtensionsAndMarksTheInstalledOne() throws Exception {
        FeaturedExtensionsActivity catalogue = Robolectric.buildActivity(FeaturedExtensionsActivity.class).setup().get();
        // Two headers and three extensions; News Digest is offered under the featured header
        // before it is installed.
        assertEquals(Arrays.asList("Your extensions", "Feedly", "RSS", "Featured extensions", "News Digest"), rows(catalogue, 5));

        DigestExtension.install(app);
        // Sends the receiver the same broadcast the system would on install.
        new AppInstallReceiver().onReceive(app, packageIntent(Intent.ACTION_PACKAGE_ADDED));
        // Runs the work posted to the main looper so the catalogue list updates.
        shadowOf(Looper.getMainLooper()).idle();
        // Installed, News Digest moves under the first header and the featured header goes away,
        // leaving four rows.
        assertEquals(Arrays.asList("Your extensions", "Feedly", "RSS", "News Digest"), rows(catalogue, 4));
        // The catalogue is in front: no notification of the new extension.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void theBuiltInExtensionsLeadToFeedlySignInAndToRecommendedSources() throws Exception {
        FeaturedExtensionsActivity catalogue = Robolectric.buildActivity(FeaturedExtensionsActivity.class).setup().get();
        // Position 1 is Feedly and 2 is RSS, by the row list above.
        bound(rowsView(catalogue, 5), 1).itemView.findViewById(R.id.container).performClick();
        Intent signIn = shadowOf(catalogue).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, signIn.getAction());
        // The data string is the message, so a failure shows the URL.
        assertTrue(signIn.getDataString(), signIn.getDataString().contains("auth/auth?response_type=code"));
        assertTrue(PalabreApplication.isFeedlyDefault());

        // A fresh catalogue, since the first one has already started the sign-in.
        catalogue = Robolectric.buildActivity(FeaturedExtensionsActivity.class).setup().get();
        bound(rowsView(catalogue, 5), 2).itemView.findViewById(R.id.container).performClick();
        Intent recommendations = shadowOf(catalogue).getNextStartedActivity();
        assertEquals(ManageSourcesActivity.class.getName(), recommendations.getComponent().getClassName());
        assertEquals(ManageSourcesFragment.Mode.RECOMMENDATIONS, recommendations.getSerializableExtra("default_state"));
        assertTrue(PalabreApplication.isRssDefault());
    }

    @Test
    public void choosingTheExtensionMakesItCurrentAndListsComeFromItsAuthority() throws Exception {
        DigestExtension.install(app);
        ExtensionRegistry.getInstance(app).loadExtensions();
        seed(RSS, "River", "r1");
        seed(DigestExtension.AUTHORITY, "Digest", "d1", "d2");
        PalabreApplication.setCurrentExtension(ExtensionComponents.RSS);
        // Only r1 counts while RSS is current.
        assertEquals(1, FeedUtils.countUnread(app, ArticleState.UNREAD));

        FeaturedExtensionsActivity catalogue = Robolectric.buildActivity(FeaturedExtensionsActivity.class).setup().get();
        // RSS, in use, is no longer offered.
        assertEquals(Arrays.asList("Your extensions", "Feedly", "News Digest"), rows(catalogue, 3));
        bound(rowsView(catalogue, 3), 2).itemView.findViewById(R.id.container).performClick();

        assertEquals(DigestExtension.COMPONENT, PalabreApplication.getCurrentExtension());
        assertEquals(DigestExtension.PACKAGE + ".SettingsActivity", shadowOf(catalogue).getNextStartedActivity().getComponent().getClassName());
        // Choosing the extension switches the static content authority, so queries go to its
        // provider.
        assertEquals(DigestExtension.AUTHORITY, PalabreApiProviderAuthority.CONTENT_AUTHORITY);
        // d1 and d2 from the extension's own database.
        assertEquals(2, FeedUtils.countUnread(app, ArticleState.UNREAD));
        List<String> categories = new ArrayList<>();
        for (Category2 category : FeedUtils.loadCategories(app, ArticleState.UNREAD, true))
            categories.add(category.name);
        assertEquals(Arrays.asList("Digest"), categories);
    }

    @Test
    public void switchingAccountsInTheDrawerShowsTheirCategoriesAndArticlesAtOnce() throws Exception {
        DigestExtension.install(app);
        ExtensionRegistry.getInstance(app).loadExtensions();
        seed(RSS, "River", "r1");
        seed(DigestExtension.AUTHORITY, "Digest", "d1");
        seed(DigestExtension.AUTHORITY, "Second", "s1");
        PalabreApplication.setCurrentExtension(ExtensionComponents.RSS);
        PalabreApplication.setCurrentExtension(DigestExtension.COMPONENT);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // A source of a category that the other account doesn't have is shown.
        drawerRow(main, "Second").findViewById(R.id.container).performClick();
        settle();
        drawerRow(main, "Second source").findViewById(R.id.container).performClick();
        settle();
        assertEquals(Arrays.asList("s1"), titles(main));

        switchTo(main, "RSS");
        assertEquals(Arrays.asList("r1"), titles(main));
        assertNotNull(drawerRow(main, "River"));
        assertNull(drawerRow(main, "Digest"));

        switchTo(main, "News Digest");
        // Compared as a set; the order of d1 and s1 is not checked.
        assertEquals(new HashSet<>(Arrays.asList("d1", "s1")), new HashSet<>(titles(main)));
        assertNotNull(drawerRow(main, "Digest"));
    }

    /** Opens the drawer's account list, taps the account and closes the list. */
    private static void switchTo(MainActivity main, String account) throws InterruptedException {
        // The same button opens and closes the account list.
        main.findViewById(R.id.account_expand).performClick();
        settle();
        drawerRow(main, account).findViewById(R.id.container).performClick();
        settle();
        main.findViewById(R.id.account_expand).performClick();
        settle();
    }

    @Test
    public void refreshAndMarksReachTheCurrentExtension() throws Exception {
        DigestExtension extension = DigestExtension.install(app);
        ExtensionRegistry.getInstance(app).loadExtensions();
        long article = seed(DigestExtension.AUTHORITY, "Digest", "d1");
        PalabreApplication.setCurrentExtension(DigestExtension.COMPONENT);

        final AtomicReference<Boolean> finished = new AtomicReference<>();
        RefreshManager.getInstance().startRefresh(app, new RefreshManager.RefreshListener() {
            @Override
            public void onRefreshFinished(boolean success) {
                finished.set(success);
            }
        }, RefreshRegistrationEvent.RefreshType.OTHER);
        // The refresh starts ExtensionService; the started intent is polled for.
        Intent refresh = nextStartedService();
        // The extension refreshes on its own; the app's refresh ends, and the next one may start.
        for (int i = 0; i < 100 && finished.get() == null; i++)
            Thread.sleep(50);
        assertEquals(true, finished.get());
        assertTrue(refresh.getBooleanExtra("FOREGROUND", false));
        // Runs the intent through ExtensionService, which passes it on to the extension, whose
        // requests list records each call.
        run(refresh);
        assertEquals(Arrays.asList("refresh"), extension.requests);

        // The expected request is setSaved with the article's feedly_id, unique-d1 from seed.
        FeedUtils.markAsReadAsync(app, article, true, null);
        run(nextStartedService());
        assertEquals(Arrays.asList("refresh", "setSaved [unique-d1] true"), extension.requests);
    }

    @Test
    public void removingTheExtensionsPackageSwitchesToTheFirstRemainingExtension() {
        DigestExtension.install(app);
        ExtensionRegistry.getInstance(app).loadExtensions();
        seed(RSS, "River", "r1");
        PalabreApplication.setCurrentExtension(DigestExtension.COMPONENT);

        DigestExtension.uninstall(app);
        new AppInstallReceiver().onReceive(app, packageIntent(Intent.ACTION_PACKAGE_REMOVED));

        // With the extension's package gone, RSS is current and its authority is used again.
        assertEquals(ExtensionComponents.RSS, PalabreApplication.getCurrentExtension());
        assertEquals(RSS, PalabreApiProviderAuthority.CONTENT_AUTHORITY);
        // r1, the one RSS article.
        assertEquals(1, FeedUtils.countUnread(app, ArticleState.UNREAD));
    }

    @Test
    public void anExtensionRemovedAsRecoverableIsEnabledAgainAndAnnouncedWhenReinstalled() {
        DigestExtension.install(app);
        ExtensionRegistry registry = ExtensionRegistry.getInstance(app);
        registry.loadExtensions();
        PalabreApplication.setCurrentExtension(ExtensionComponents.RSS);
        PalabreApplication.setCurrentExtension(DigestExtension.COMPONENT);

        // Removal with true; by the checks below it switches to RSS and disables the component.
        registry.removeExtension(DigestExtension.COMPONENT, true);
        assertEquals(ExtensionComponents.RSS, PalabreApplication.getCurrentExtension());
        assertFalse(registry.getEnabledComponents().contains(DigestExtension.COMPONENT));

        // The add broadcast enables the component again and posts a notification.
        new AppInstallReceiver().onReceive(app, packageIntent(Intent.ACTION_PACKAGE_ADDED));
        assertTrue(registry.getEnabledComponents().contains(DigestExtension.COMPONENT));
        // The announcement is expected under notification id 3.
        Notification announced = shadowOf(notifications()).getNotification(3);
        assertNotNull(announced);
        assertEquals("News Digest is installed", shadowOf(announced).getContentTitle());
    }

    private Intent packageIntent(String action) {
        // The receiver gets the package name from this package: URI.
        return new Intent(action, Uri.parse("package:" + DigestExtension.PACKAGE));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** One category with one source and an unread article per title; returns the last article's id. */
    private long seed(String authority, String name, String... titles) {
        // The row id comes from the URI that insert returns.
        long category = ContentUris.parseId(new CategoryContentValues().setTitle(name).setOrderIndex(0).insert(authority, app.getContentResolver()));
        long source = ContentUris.parseId(new SourceContentValues().setTitle(name + " source").setDataUrl("http://" + name + ".example/feed")
                .setUrl("http://" + name + ".example").insert(authority, app.getContentResolver()));
        new SourceCategoryContentValues().setSourceId(source).setCategoryId(category).insert(authority, app.getContentResolver());
        // Stays 0 when no titles are given.
        long article = 0;
        for (String title : titles) {
            ContentValues v = new ContentValues();
            v.put("title", title);
            // feedly_id is "unique-" plus the title, so d1 gives unique-d1.
            v.put("feedly_id", "unique-" + title);
            v.put("date", System.currentTimeMillis());
            v.put("read", false);
            v.put("source_id", source);
            article = ContentUris.parseId(app.getContentResolver().insert(com.bridatra.palabre.provider.article.ArticleColumns.getContentUri(authority), v));
        }
        return article;
    }

    private Intent nextStartedService() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            // Each call takes one intent off the queue, so intents for other services are dropped
            // while searching.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && ExtensionService.class.getName().equals(started.getComponent().getClassName()))
                return started;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        throw new AssertionError("ExtensionService was not started");
    }

    private static void run(Intent intent) {
        // Creates the service and runs its start command with flags 0 and start id 1, then runs
        // what it posted.
        Robolectric.buildService(ExtensionService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the catalogue's list to hold the given number of rows (the own API answers on its own thread). */
    private static RecyclerView rowsView(FeaturedExtensionsActivity catalogue, int count) throws InterruptedException {
        RecyclerView list = catalogue.findViewById(R.id.extension_list);
        // At most 200 rounds of 25 ms; the list is returned even if the count is never reached, so
        // the caller's assertion shows the rows there are.
        for (int i = 0; i < 200 && list.getAdapter().getItemCount() != count; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list;
    }

    private static List<String> rows(FeaturedExtensionsActivity catalogue, int count) throws InterruptedException {
        RecyclerView list = rowsView(catalogue, count);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = bound(list, i);
            // View type 1 is a header, with its title in featured_extension_header_title; other
            // rows keep theirs in R.id.item.
            TextView title = holder.itemView.findViewById(holder.getItemViewType() == 1 ? R.id.featured_extension_header_title : R.id.item);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    @SuppressWarnings("unchecked")
    private static RecyclerView.ViewHolder bound(RecyclerView list, int position) {
        // The unchecked cast lets holders of any type be created and bound by position.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // A new holder is created and bound outside layout, so rows that are not on screen can be
        // read too.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }
}
