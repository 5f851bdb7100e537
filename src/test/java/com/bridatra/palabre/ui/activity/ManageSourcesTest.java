/*
 * Exercises the sources screen end to end under Robolectric against local HTTP servers. The
 * servers are the app's API server from OwnApi, a MockWebServer serving one RSS feed and its site
 * page, and, in the Feedly tests, a Feedly server that is signed in to first. Each test drives
 * ManageSourcesActivity through clicks, dialogs found by fragment tag, popup menus and simulated
 * drags. It then checks the sticky-header list, the content providers, the image URL the API
 * stores for a feed, or the Feedly server's state. A JVM-wide proxy selector keeps connections to
 * other hosts on loopback. The activity and controller fields must be current before the view
 * helpers run, and background work is awaited with waitFor.
 */
package com.bridatra.palabre.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;
import com.bridatra.palabre.core.event.RefreshRegistrationEvent;
import com.bridatra.palabre.core.feedly.FeedlyClient;
import com.bridatra.palabre.core.feedly.FeedlyConfig;
import com.bridatra.palabre.core.feedly.FeedlySignIn;
import com.bridatra.palabre.core.feedly.data.FeedlyCategory;
import com.bridatra.palabre.core.feedly.data.FeedlySubscription;
import com.bridatra.palabre.core.palabreapi.data.Language;
import com.bridatra.palabre.data.Source2;
import com.bridatra.palabre.extension.ExtensionComponents;
import com.bridatra.palabre.provider.category.CategoryColumns;
import com.bridatra.palabre.provider.category.CategoryContentValues;
import com.bridatra.palabre.provider.source.SourceColumns;
import com.bridatra.palabre.provider.source.SourceContentValues;
import com.bridatra.palabre.provider.sourcecategory.SourceCategoryContentValues;
import com.bridatra.palabre.provider.sourcecategory.SourceCategoryContract;
import com.bridatra.palabre.stubs.FeedlyServer;
import com.bridatra.palabre.sync.RefreshManager;
import com.bridatra.palabre.stubs.PalabreApiServer;
import com.bridatra.palabre.testing.OwnApi;
import com.bridatra.palabre.testing.QueryingContentResolver;
import com.bridatra.palabre.ui.fragment.ManageSourcesFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sources screen: the list by category and its actions, adding by link (with the site's icon), by Feedly search and
 * from the recommendations of the first run, OPML import and export.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueryingContentResolver.class)
public class ManageSourcesTest {

    /**
     * Started in each setUp and stopped in tearDown; storedImage reads feed images back from it.
     */
    private PalabreApiServer api;
    /**
     * Serves the harbour feed and its site page; every other path gets 404.
     */
    private MockWebServer web;
    /**
     * Set only by signInToFeedly, so tearDown stops it only after a Feedly test.
     */
    private FeedlyServer feedly;
    /**
     * Counts requests for the harbour site page; the first test expects exactly one across two
     * adds of the same feed.
     */
    private final AtomicInteger pageRequests = new AtomicInteger();
    private ManageSourcesActivity activity;
    /**
     * Kept by start() so a test can recreate the screen while a dialog is open.
     */
    private ActivityController<ManageSourcesActivity> controller;

    @Before
    public void setUp() throws Exception {
        api = OwnApi.start();
        // ProxySelector.setDefault is JVM-wide and outlives each test, so the instanceof check
        // installs LoopbackOnly once instead of wrapping or replacing it every setUp.
        if (!(ProxySelector.getDefault() instanceof LoopbackOnly)) {
            // Hosts of the stand-ins' data (*.example) are never looked up: only loopback is reached.
            ProxySelector.setDefault(new LoopbackOnly());
        }
        web = new MockWebServer();
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The base URL is taken from the running server per request, so the feed's link
                // element points back at this server's harbour page whatever port it got.
                String base = web.url("/").toString();
                switch (request.getPath()) {
                    case "/harbour/feed":
                        // The feed's link names the site page, whose icon link is
                        // /harbour/icon.png; that icon path itself falls to the 404 branch and is
                        // only compared as a URL string.
                        return new MockResponse().setBody("<rss version=\"2.0\"><channel><title>Harbour News</title><link>" + base
                                + "harbour/</link><description>Boats and tides</description></channel></rss>");
                    case "/harbour/":
                        pageRequests.incrementAndGet();
                        return new MockResponse().setBody("<html><head><link rel=\"icon\" href=\"/harbour/icon.png\"></head><body>Harbour</body></html>");
                    default:
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        web.start();
        // RSS is made current after the servers start; tests that need the first-run state clear
        // it themselves.
        PalabreApplication.setCurrentExtension(ExtensionComponents.RSS);
    }

    /** Sends what isn't for this machine to a closed port. */
    static class LoopbackOnly extends ProxySelector {
        @Override
        public List<Proxy> select(URI uri) {
            String host = uri.getHost();
            return host.equals("localhost") || host.startsWith("127.") ? Collections.singletonList(Proxy.NO_PROXY)
                    : Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
        }

        /**
         * Nothing is recorded when a connection fails; the caller still gets its own error.
         */
        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        }
    }

    @After
    public void tearDown() throws Exception {
        api.stop();
        web.shutdown();
        if (feedly != null)
            feedly.stop();
    }

    @Test
    public void aFeedAddedByLinkIsListedUnderItsCategoryWithTheIconOfItsSiteThenUnsubscribed() throws Exception {
        // Both URLs come from the running MockWebServer, so they carry its port.
        String feed = web.url("/harbour/feed").toString();
        String icon = web.url("/harbour/icon.png").toString();
        start();
        addByLink(feed);
        // The icon is found on the site's page, given to the app's API and shown with the result.
        waitFor(() -> icon.equals(storedImage(feed)));
        // One more idle lets the result's add button come up before click() asserts it is shown.
        idle();
        click(R.id.add_button);
        // The add dialog is a DialogFragment found by its tag; typing a new category name and
        // confirming files the source under a category made on the spot.
        DialogFragment dialog = dialog("AddSourceDialog");
        ((EditText) dialog.getDialog().findViewById(R.id.new_category)).setText("Harbours");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Back returns from the search result to the source list, whose rows read category/source.
        click(R.id.back_button);
        waitFor(() -> rows().contains("Harbours/Harbour News"));
        // column reads the first source row, the only one present here.
        assertEquals(icon, column("icon_url"));
        assertEquals(feed, column("data_url"));

        // Unsubscribing deletes the source.
        clickRowMenu("Harbour News", R.id.unsubscribe);
        // confirm answers a framework AlertDialog, the type the unsubscribe question uses.
        confirm();
        waitFor(() -> !rows().contains("Harbours/Harbour News"));
        assertEquals(0, count(SourceColumns.getContentUri()));

        // Added again, it gets its icon from the app's API: the site's page isn't read again.
        addByLink(feed);
        // The title still reads from the first search, so the wait is for the shown result.
        waitFor(() -> activity.findViewById(R.id.add_button).isShown());
        assertEquals("Harbour News", text(R.id.title));
        idle();
        click(R.id.add_button);
        dialog = dialog("AddSourceDialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The provider count is polled until the source is stored again; pageRequests staying at 1
        // is then checked.
        waitFor(() -> count(SourceColumns.getContentUri()) == 1);
        assertEquals(icon, column("icon_url"));
        assertEquals(1, pageRequests.get());
    }

    @Test
    public void anEmptyLinkIsRefused() throws Exception {
        start();
        addByLink("");
        // Nothing is fetched: no progress and no error, the link box waits for a link.
        assertEquals(View.GONE, activity.findViewById(R.id.search_progress).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_button).getVisibility());
        assertEquals(null, snackbar());
        assertEquals(View.GONE, activity.findViewById(R.id.result_container).getVisibility());
        assertEquals(0, count(SourceColumns.getContentUri()));
    }


    @Test
    public void categoriesAndSourcesAreReorderedRenamedMovedAndDeleted() throws Exception {
        // The categories get order indexes 0, 1 and 2, and the list starts in that order with each
        // category's sources in insertion order.
        long news = category("News", 0), sport = category("Sport", 1), food = category("Food", 2);
        source("Daily", news);
        source("Weekly", news);
        source("Match", sport);
        source("Pasta", food);
        start();
        assertEquals(Arrays.asList("News/Daily", "News/Weekly", "Sport/Match", "Food/Pasta"), rows());

        // Food dragged to the top of the categories.
        shadowOf(activity).clickMenuItem(R.id.sort);
        // drag(2, 0) pulls the third row of the category sort list to the top; done saves it, and
        // the order_index sort then returns Food, News, Sport.
        drag(2, 0);
        shadowOf(activity).clickMenuItem(R.id.done);
        waitFor(() -> rows().get(0).startsWith("Food/"));
        assertEquals(Arrays.asList("Food/Pasta", "News/Daily", "News/Weekly", "Sport/Match"), rows());
        assertEquals(Arrays.asList("Food", "News", "Sport"), titles("category", "category__title", "order_index"));

        // Weekly dragged above Daily in its category (CategorySort).
        clickHeaderMenu("News", R.id.sort);
        // In News's own sort list, row 1 (Weekly) is dragged to row 0.
        drag(1, 0);
        shadowOf(activity).clickMenuItem(R.id.done);
        waitFor(() -> rows().get(1).equals("News/Weekly"));
        assertEquals(Arrays.asList("Food/Pasta", "News/Weekly", "News/Daily", "Sport/Match"), rows());

        // A category's reading settings.
        clickHeaderMenu("Food", R.id.settings);
        DialogFragment settings = dialog("SettingsDialog");
        // The notifications tap and the spinner's third entry are saved without a confirm button;
        // the SQL expression joins both columns with a space so one string comparison checks the
        // pair.
        settings.getDialog().findViewById(R.id.notifications).performClick();
        ((Spinner) settings.getDialog().findViewById(R.id.auto_mark_as_read)).setSelection(2);
        idle();
        waitFor(() -> "1 24".equals(categoryValue("Food", "category_notification || ' ' || category_auto_mark_as_read")));

        clickHeaderMenu("Sport", R.id.rename);
        DialogFragment rename = dialog("RenameDialog");
        // The rename field is found by type in the dialog's window rather than by id.
        EditText name = findEditText(rename.getDialog().getWindow().getDecorView());
        name.setText("Football");
        ((AlertDialog) rename.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows().contains("Football/Match"));

        // Daily goes to Football as well and leaves News.
        clickRowMenu("Daily", R.id.move_to);
        DialogFragment move = dialog("AddSourceDialog");
        ListView choices = (ListView) move.getDialog().findViewById(R.id.categories);
        // Toggling News and then Football moves Daily: the checks that follow expect it under
        // Football and no longer under News.
        toggle(choices, "News");
        toggle(choices, "Football");
        ((AlertDialog) move.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows().contains("Football/Daily"));
        assertFalse(rows().contains("News/Daily"));

        // Deleting News moves Weekly, left without a category, to the uncategorized one.
        clickHeaderMenu("News", R.id.delete);
        confirm();
        // The uncategorized category is matched by its localized title, and after the delete it
        // sorts last.
        waitFor(() -> rows().contains(activity.getString(R.string.uncategorized) + "/Weekly"));
        assertFalse(rows().contains("News/Weekly"));
        assertEquals(Arrays.asList("Food", "Football", activity.getString(R.string.uncategorized)),
                titles("category", "category__title", "order_index"));
    }


    @Test
    public void anOpmlFileOpenedWithTheAppIsImportedAndTheSourcesAreExportedBack() throws Exception {
        String base = web.url("/").toString();
        File opml = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mine.opml");
        Files.write(opml.toPath(), ("<?xml version=\"1.0\"?><opml version=\"1.0\"><head><title>Mine</title></head><body>"
                + "<outline text=\"Sea\" title=\"Sea\"><outline type=\"rss\" title=\"Harbour News\" xmlUrl=\"" + base
                + "harbour/feed\" htmlUrl=\"" + base + "harbour/\"/><outline type=\"rss\" title=\"Tide Tables\" xmlUrl=\"http://127.0.0.1:9/tides\"/></outline>"
                + "<outline text=\"Empty\" title=\"Empty\"/>"
                + "<outline type=\"rss\" title=\"Lone Feed\" xmlUrl=\"http://127.0.0.1:9/lone\"/></body></opml>").getBytes("UTF-8"));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(opml), "text/x-opml");
        // resolveActivity checks that the manifest routes text/x-opml view intents to this screen.
        assertEquals(ManageSourcesActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        activity = Robolectric.buildActivity(ManageSourcesActivity.class, view).setup().get();
        idle();
        android.app.AlertDialog question = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The import first asks through a framework AlertDialog whose message is the
        // import_opml_confirmation string formatted with 3 and 3.
        assertEquals(activity.getString(R.string.import_opml_confirmation, 3, 3), shadowOf(question).getMessage().toString());
        confirm();
        waitFor(() -> rows().size() == 3);
        // The feed outside any category lands in Uncategorized, and Empty is kept as a category
        // with no rows.
        assertEquals(Arrays.asList("Sea/Harbour News", "Sea/Tide Tables", "Uncategorized/Lone Feed"), rows());
        assertEquals(Arrays.asList("Sea", "Empty", "Uncategorized"), titles("category", "category__title", "order_index"));
        // The icon of the source with a site is looked up; the others get their initials.
        waitFor(() -> web.url("/harbour/icon.png").toString().equals(storedImage(web.url("/harbour/feed").toString())));
        waitFor(() -> rowIcon("Tide Tables") != null);
        // A source without a site gets an image file named after the MD5 of its title under
        // sourceinitials in the files folder; its corner pixel must match the bitmap shown in the
        // row.
        File initials = new File(activity.getFilesDir(), "sourceinitials/" + com.bridatra.palabre.common.Md5Utils.md5("Tide Tables") + ".png");
        assertTrue(initials.exists());
        assertEquals(BitmapFactory.decodeFile(initials.getPath()).getPixel(0, 0), rowIcon("Tide Tables").getPixel(0, 0));

        // Export: the storage permission, then the file the user names.
        shadowOf(activity).clickMenuItem(R.id.export_opml);
        ShadowActivity.PermissionsRequest permissions = shadowOf(activity).getLastRequestedPermission();
        // Export first requests READ_EXTERNAL_STORAGE; the test grants it on the application and
        // calls the result callback directly with PERMISSION_GRANTED.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, permissions.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant the screen asks for ACTION_CREATE_DOCUMENT with palabre.opml as the
        // suggested title.
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("palabre.opml", create.getStringExtra(Intent.EXTRA_TITLE));
        File exported = new File(activity.getCacheDir(), "exported.opml");
        // Documents, registered under documents.test, resolves the returned URI's last segment to
        // a file in the cache folder, so the export is written to exported.opml where the test
        // reads it back.
        Robolectric.setupContentProvider(Documents.class, "documents.test");
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://documents.test/" + exported.getName())));
        idle();
        assertEquals(activity.getString(R.string.opml_exported), snackbar());
        // Whitespace between tags is removed so the contains checks do not depend on the
        // exporter's line breaks or indentation.
        String out = new String(Files.readAllBytes(exported.toPath()), "UTF-8").replaceAll(">\\s+<", "><");
        assertTrue(out, out.contains("<outline text=\"Sea\" title=\"Sea\"><outline type=\"rss\" text=\"Harbour News\" title=\"Harbour News\" xmlUrl=\""
                + base + "harbour/feed\" htmlUrl=\"" + base + "harbour/\" />"));
        assertTrue(out, out.contains("<outline type=\"rss\" text=\"Tide Tables\" title=\"Tide Tables\" xmlUrl=\"http://127.0.0.1:9/tides\" />"));
        assertTrue(out, out.contains("<outline text=\"Empty\" title=\"Empty\" />"));
        assertTrue(out, out.contains("<outline text=\"Uncategorized\" title=\"Uncategorized\"><outline type=\"rss\" text=\"Lone Feed\""));
    }

    @Test
    public void exportAsksForTheStoragePermissionAgainAfterTheUserDeniedItOnce() throws Exception {
        start();
        // With the rationale flag set, the screen must still request the permission again rather
        // than skip the request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        shadowOf(activity).clickMenuItem(R.id.export_opml);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertTrue("asked again", asked != null && Manifest.permission.READ_EXTERNAL_STORAGE.equals(asked.requestedPermissions[0]));
    }

    @Test
    public void theFirstRunAddsRecommendedSourcesOfTheChosenLanguageThenMakesRssCurrent() throws Exception {
        // The cast picks the ComponentName overload for null; no current extension with RSS as
        // default is the first-run state recommendations mode starts from.
        PalabreApplication.setCurrentExtension((ComponentName) null);
        PalabreApplication.setDefaultExtension(ExtensionComponents.RSS);
        activity = Robolectric.buildActivity(ManageSourcesActivity.class, new Intent()
                .putExtra("default_state", ManageSourcesFragment.Mode.RECOMMENDATIONS)).setup().get();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recommendation_grid);
        waitFor(() -> rowWith(grid, "Technology") != null);
        // Four recommended categories are expected in the default language, and Next stays
        // disabled until a source is added.
        assertEquals(4, grid.getAdapter().getItemCount());
        assertFalse(activity.findViewById(R.id.next_button).isEnabled());
        // A category starts folded; one tap on "View all" lists its sources.
        View science = rowWith(grid, "Science");
        science.findViewById(R.id.view_all).performClick();
        waitFor(() -> rowWith((RecyclerView) science.findViewById(R.id.view_all_list), "Orbit Weekly") != null);

        // The language spinner sits in the grid's first child; en is selected first, and position
        // 1 reloads the grid with two categories including Cinéma.
        Spinner languages = (Spinner) grid.getChildAt(0).findViewById(R.id.language_spinner);
        assertEquals("en", ((Language) languages.getSelectedItem()).getLanguage());
        languages.setSelection(1);
        waitFor(() -> rowWith(grid, "Cinéma") != null);
        assertEquals(2, grid.getAdapter().getItemCount());

        // Add all opens the add dialog with the recommendation's category name filled in;
        // confirming stores its one source under that category, enables Next and disables that
        // row's Add all.
        rowWith(grid, "Cinéma").findViewById(R.id.add_all).performClick();
        idle();
        DialogFragment dialog = dialog("AddSourceDialog");
        assertEquals("Cinéma", ((EditText) dialog.getDialog().findViewById(R.id.new_category)).getText().toString());
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.findViewById(R.id.next_button).isEnabled());
        assertEquals(Arrays.asList("Salle obscure"), titles("source", "source__title", null));
        assertEquals(Arrays.asList("Cinéma"), titles("category", "category__title", null));
        assertFalse(rowWith(grid, "Cinéma").findViewById(R.id.add_all).isEnabled());

        // Next makes RSS the current extension, finishes this screen and starts
        // WelcomeSetupActivity.
        click(R.id.next_button);
        assertEquals(ExtensionComponents.RSS, PalabreApplication.getCurrentExtension());
        assertTrue(activity.isFinishing());
        // With the one extension chosen, the setup of theme and layout comes next.
        assertEquals(WelcomeSetupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The refresh that next starts ends before the next test.
        Field refreshing = RefreshManager.class.getDeclaredField("refreshing");
        refreshing.setAccessible(true);
        waitFor(() -> !((AtomicBoolean) get(refreshing)).get());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withFeedlyASearchedFeedIsSubscribedToInTheChosenCategory() throws Exception {
        // Signing in before start() makes the first list already show the account's categories,
        // such as Science/Science Notes.
        signInToFeedly();
        start();
        assertTrue(rows().contains("Science/Science Notes"));

        click(R.id.floating_action);
        click(R.id.bottom_search);
        ((EditText) activity.findViewById(R.id.search_view)).setText("launches");
        // The search for launches goes to the Feedly server, which is expected to return Orbit
        // Weekly.
        click(R.id.search_button);
        RecyclerView results = (RecyclerView) activity.findViewById(R.id.search_result_list);
        waitFor(() -> rowWith(results, "Orbit Weekly") != null);
        rowWith(results, "Orbit Weekly").findViewById(R.id.add_button).performClick();
        idle();
        DialogFragment dialog = dialog("AddSourceDialog");
        // Science is ticked in the dialog's category chooser before confirming.
        toggle((ListView) dialog.getDialog().findViewById(R.id.categories), "Science");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(R.id.back_button);
        waitFor(() -> rows().contains("Science/Orbit Weekly"));
        List<String> subscribed = new ArrayList<>();
        // Subscriptions are read back from the Feedly server as title, colon and labels, so the
        // check covers the server's state and not only the local list.
        for (FeedlySubscription subscription : FeedlyClient.fetchSubscriptions(activity)) {
            StringBuilder item = new StringBuilder(subscription.getTitle() + ":");
            for (FeedlyCategory category : subscription.getCategories())
                item.append(' ').append(category.getLabel());
            subscribed.add(item.toString());
        }
        assertTrue(subscribed.toString(), subscribed.contains("Orbit Weekly: Science"));

        // A link that Feedly doesn't know is refused.
        addByLink("http://127.0.0.1:9/unknown");
        waitFor(() -> snackbar() != null);
        assertEquals(activity.getString(R.string.error_rss_link), snackbar());
    }

    @Test
    public void withFeedlyACategoryRenamedOrDeletedOnTheScreenIsSoOnTheServerAndARefreshKeepsIt() throws Exception {
        signInToFeedly();
        start();
        // Science is deleted first, then Tech's rename is started.
        clickHeaderMenu("Science", R.id.delete);
        confirm();
        clickHeaderMenu("Tech", R.id.rename);
        // The screen turns while the dialog is open.
        activity = controller.recreate().get();
        idle();
        DialogFragment rename = dialog("RenameDialog");
        findEditText(rename.getDialog().getWindow().getDecorView()).setText("Gadgets");
        ((AlertDialog) rename.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls the Feedly server until Gadgets is its only category label.
        waitFor(() -> feedlyCategories().equals(Arrays.asList("Gadgets")));
        AtomicBoolean refreshed = new AtomicBoolean();
        // startRefresh's callback sets refreshed with its boolean result; once it reports true,
        // the local categories must still be Gadgets and uncategorized, in order_index order.
        RefreshManager.getInstance().startRefresh(activity, refreshed::set, RefreshRegistrationEvent.RefreshType.OTHER);
        waitFor(refreshed::get);
        assertEquals(Arrays.asList("Gadgets", activity.getString(R.string.uncategorized)), titles("category", "category__title", "order_index"));
    }

    /** Signs in to the Feedly stand-in as its auth page's redirect does, until the account's first refresh has ended. */
    private void signInToFeedly() throws Exception {
        feedly = new FeedlyServer();
        feedly.start(0);
        // FeedlyConfig.baseUrl is static and overwritten through reflection, so every Feedly call
        // in the test reaches this local server.
        Field url = FeedlyConfig.class.getDeclaredField("baseUrl");
        url.setAccessible(true);
        url.set(null, feedly.getBaseUrl());
        // Redirects are not followed, so the Location header, the URI the auth page redirects to,
        // can be passed to FeedlySignIn.handle as the app would receive it.
        HttpURLConnection auth = (HttpURLConnection) new URL(FeedlyClient.buildAuthUri().toString()).openConnection();
        auth.setInstanceFollowRedirects(false);
        AtomicBoolean signedIn = new AtomicBoolean();
        FeedlySignIn.handle(RuntimeEnvironment.getApplication(), Uri.parse(auth.getHeaderField("Location")), success -> signedIn.set(success));
        // signedIn turns true only when handle reports success; a failure leaves it false and
        // waitFor fails with timed out.
        waitFor(signedIn::get);
    }

    /** The labels of the Feedly stand-in's categories. */
    private List<String> feedlyCategories() {
        List<String> labels = new ArrayList<>();
        // Any fetch error becomes an AssertionError, so a failing call inside waitFor fails the
        // test at once instead of being retried.
        try {
            for (FeedlyCategory category : FeedlyClient.fetchCategories(activity))
                labels.add(category.getLabel());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return labels;
    }

    /** A documents app's provider: the picked name is a file of the cache folder. */
    public static class Documents extends android.content.ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The URI's last path segment names a file in this provider's cache folder, opened
            // with the mode string converted by parseMode; the other methods return fixed values.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.parseMode(mode));
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "text/xml"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    // The screen

    private void start() {
        // setup runs the activity through its full start-up; the controller is kept for recreate.
        controller = Robolectric.buildActivity(ManageSourcesActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private void addByLink(String link) {
        // The floating button opens the add menu, the link item shows the link box, and the search
        // button submits the text set in search_view.
        click(R.id.floating_action);
        click(R.id.bottom_link);
        ((EditText) activity.findViewById(R.id.search_view)).setText(link);
        click(R.id.search_button);
    }

    private void click(int id) {
        View view = activity.findViewById(id);
        // isShown is asserted first, so a hidden control fails the test instead of being clicked
        // anyway.
        assertTrue(view + " is shown", view.isShown());
        view.performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private DialogFragment dialog(String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Fails when no fragment has the tag or its dialog isn't showing.
        assertTrue(tag + " is shown", dialog != null && dialog.getDialog().isShowing());
        return dialog;
    }

    /** The list's rows as category/source (a category without sources has an empty source). */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = ((StickyListHeadersListView) activity.findViewById(R.id.source_list)).getAdapter();
        // A null adapter gives an empty list, so this can be polled before the list exists; each
        // item's icon field and name are joined with a slash, the name left empty when its title
        // is null.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Source2 source = (Source2) adapter.getItem(i);
            rows.add(source.icon + "/" + (source.title == null ? "" : source.name));
        }
        return rows;
    }

    private void clickRowMenu(String source, int item) {
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.source_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (source.equals(((Source2) list.getAdapter().getItem(i)).name)) {
                // The adapter builds a fresh row with no view to reuse, so a source whose row
                // isn't laid out can still be reached; an unknown name throws AssertionError.
                View row = list.getAdapter().getView(i, null, (ViewGroup) list.getWrappedList());
                row.findViewById(R.id.option_button).performClick();
                clickPopup(item);
                return;
            }
        }
        throw new AssertionError(source + " isn't listed");
    }

    /** Answers yes to the framework's confirmation dialog that is shown. */
    private static void confirm() {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The latest dialog must be a framework AlertDialog or the cast fails; the idle lets the
        // answer's work run.
        idle();
    }

    private void clickHeaderMenu(String category, int item) {
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.source_list);
        int position = 0;
        // Finds the first row of the category, e.g. rows Food/Pasta, News/Weekly, News/Daily give
        // position 1 for News; a category not listed runs past the end and get throws.
        while (!rows().get(position).startsWith(category + "/"))
            position++;
        // The header view for that position is built by the StickyListHeadersAdapter itself, not
        // taken from the screen.
        View header = ((se.emilsjolander.stickylistheaders.StickyListHeadersAdapter) list.getAdapter()).getHeaderView(position, null, list);
        header.findViewById(R.id.feed_header_overflow).performClick();
        clickPopup(item);
    }

    private static void clickPopup(int item) {
        android.widget.PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's click listener is called directly with the menu item, rather than through a
        // tap on the popup.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        idle();
    }

    /** Drags a row of the reorder list up by its grip, from the grip's lower end, a quarter row a move. */
    private void drag(int from, int to) {
        // Idling first lets the sort list lay out its rows before their positions are read.
        idle();
        ListView list = (ListView) activity.findViewById(R.id.category_list);
        View row = list.getChildAt(from), grip = row.findViewById(R.id.grip);
        // x is the grip's horizontal centre; y adds the row's top to the grip's bottom and steps
        // back 2 px, placing the touch just inside the grip's lower edge in list coordinates.
        float x = grip.getLeft() + grip.getWidth() / 2f, y = row.getTop() + grip.getBottom() - 2;
        // One pixel over the touch slop, so the first move already passes the drag threshold.
        int slop = android.view.ViewConfiguration.get(activity).getScaledTouchSlop() + 1;
        float step = row.getHeight() / 4f;
        long time = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        y -= slop;
        // The loop sends (from - to) * 4 + 2 moves a quarter row apart; for drag(2, 0) that is 10
        // moves, and the up event lands slop plus 10 quarters, 2.5 rows, above the start.
        for (int i = 0; i <= (from - to) * 4 + 1; i++, y -= step) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
            idle();
        }
        // Move events are 20 ms apart and the up event is stamped 1000 ms after the down.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static EditText findEditText(View view) {
        // Returns the first EditText in depth-first child order, or null.
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Ticks or unticks a category of the chooser. */
    private static void toggle(ListView choices, String category) {
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            // Each item gets a freshly built row; when no row's title equals the category,
            // AssertionError names it.
            View row = choices.getAdapter().getView(i, null, choices);
            if (category.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                row.findViewById(R.id.checkbox).performClick();
                return;
            }
        }
        throw new AssertionError(category + " isn't offered");
    }

    /** The row of a list that shows a text, or null. */
    private static View rowWith(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            // findViewsWithText can match part of a text, so each found view's whole text is
            // compared before its row is returned; only attached children are searched.
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            for (View view : found)
                if (text.equals(((TextView) view).getText().toString()))
                    return list.getChildAt(i);
        }
        return null;
    }

    /** The bitmap that a source's row shows as its icon, or null. */
    private Bitmap rowIcon(String source) {
        StickyListHeadersListView list = (StickyListHeadersListView) activity.findViewById(R.id.source_list);
        // Only attached rows of the wrapped ListView are checked; the title is the text1 view
        // beside the image, and a drawable that isn't a BitmapDrawable counts as no icon.
        ListView rows = list.getWrappedList();
        for (int i = 0; i < rows.getChildCount(); i++) {
            android.widget.ImageView image = rows.getChildAt(i).findViewById(R.id.source_image);
            if (image == null)
                continue;
            TextView title = ((View) image.getParent()).findViewById(android.R.id.text1);
            if (source.equals(title.getText().toString()) && image.getDrawable() instanceof BitmapDrawable)
                return ((BitmapDrawable) image.getDrawable()).getBitmap();
        }
        return null;
    }

    private String snackbar() {
        // Uses the design library's snackbar text id; null when no snackbar is shown.
        View view = activity.findViewById(android.support.design.R.id.snackbar_text);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    // The data

    private int count(android.net.Uri uri) {
        // Counts every row under the URI, with no selection.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private String column(String name) {
        // Reads from the first source row only and asserts that one exists.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(SourceColumns.getContentUri(), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(cursor.getColumnIndexOrThrow(name));
        }
    }

    private static long category(String title, int order) {
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Inserts straight through the resolver with the values' map and returns the new row id.
        return android.content.ContentUris.parseId(resolver.insert(CategoryColumns.getContentUri(),
                new CategoryContentValues().setTitle(title).setOrderIndex(order).getValues()));
    }

    private static void source(String title, long category) {
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        SourceContentValues values = new SourceContentValues();
        values.setTitle(title);
        values.setDataUrl("http://127.0.0.1:9/" + title);
        long id = android.content.ContentUris.parseId(resolver.insert(SourceColumns.getContentUri(), values.getValues()));
        SourceCategoryContentValues link = new SourceCategoryContentValues();
        link.setSourceId(id);
        link.setCategoryId(category);
        // This join row places the source under the category.
        resolver.insert(SourceCategoryContract.getContentUri(), link.getValues());
    }

    private static Object get(Field field) {
        try {
            // The instance argument is null because only static fields are read here.
            return field.get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static String categoryValue(String title, String column) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(CategoryColumns.getContentUri(),
                new String[]{column}, "category__title = ?", new String[]{title}, null)) {
            // Returns null when no category has the title.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** A column of a table's rows in an order. */
    private static List<String> titles(String table, String column, String order) {
        List<String> titles = new ArrayList<>();
        // Any table name other than category reads sources; a null order leaves the provider's own
        // order.
        android.net.Uri uri = table.equals("category") ? CategoryColumns.getContentUri() : SourceColumns.getContentUri();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, order)) {
            while (cursor.moveToNext())
                titles.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
        }
        return titles;
    }

    /** The image URL that the app's API holds for a feed, or null. */
    private String storedImage(String feed) {
        // Asks the API for the feed's image with the feed URL encoded as dataUrl, reads the whole
        // body as one token with the \A delimiter, and pulls imageUrl's value out with a regex;
        // null when absent, and I/O errors become AssertionError.
        try (Scanner in = new Scanner(new java.net.URL(api.getBaseUrl() + "source/img/?dataUrl=" + java.net.URLEncoder.encode(feed, "UTF-8")).openStream())) {
            String json = in.useDelimiter("\\A").next();
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"imageUrl\":\"([^\"]*)\"").matcher(json);
            return m.find() ? m.group(1) : null;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    // Time

    private static void idle() {
        // Advances the main looper's clock by 500 ms and runs the tasks due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Idles before each check, up to 200 rounds with a 25 ms real sleep after each failed
        // check, then fails with timed out.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(25);
        }
        assertFalse("timed out", true);
    }
}
