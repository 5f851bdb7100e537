/*
 * Runs the main screen and the screens reached from it (search results, history, welcome, setup
 * and deep links) under Robolectric on a small RSS database. The database is seeded before each
 * test with two categories, three sources and five articles through the RSS content provider.
 * Tests start activities and settle the looper and background threads. They then read list titles
 * and drawer counts by walking the view tree from the window's decor view. The Feedly test points
 * the Feedly client at a local server by overwriting a static base URL field through reflection.
 * titles, drawerRow and settle are public static and take the activity or nothing as argument.
 */
package com.bridatra.palabre.ui.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;
import com.bridatra.palabre.core.ArticleState;
import com.bridatra.palabre.core.PrefKeys;
import com.bridatra.palabre.core.feedly.FeedlyClient;
import com.bridatra.palabre.core.feedly.FeedlyConfig;
import com.bridatra.palabre.extension.ExtensionComponents;
import com.bridatra.palabre.provider.article.ArticleColumns;
import com.bridatra.palabre.provider.category.CategoryContentValues;
import com.bridatra.palabre.provider.source.SourceContentValues;
import com.bridatra.palabre.provider.sourcecategory.SourceCategoryContentValues;
import com.bridatra.palabre.stubs.FeedlyServer;
import com.bridatra.palabre.ui.fragment.ManageSourcesFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen, search, history and the welcome flow, on an RSS database of two categories.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Authority of the RSS provider; every insert and the saved() query go through it, so the
     * seeded rows sit in the database the RSS extension reads.
     */
    private static final String RSS = "com.bridatra.palabre.provider.rss";

    /**
     * Row ids returned by the inserts; storm and cup are used later by the deep link test.
     */
    private long news, sport, lemonde, bbc, equipe, storm, cup;

    @Before
    public void seed() {
        // With RSS current, MainActivity shows its list; aFirstRunOpensTheWelcomeFlow clears it
        // again to get the welcome flow instead.
        PalabreApplication.setCurrentExtension(ExtensionComponents.RSS);
        news = category("News", 0);
        sport = category("Sport", 1);
        lemonde = source("Le Monde", news);
        bbc = source("BBC", news);
        equipe = source("L'Equipe", sport);
        // Transfer news is inserted as read and Budget vote as saved; the tests expect three
        // unread titles, Elections tonight and Storm warning under News and Cup final under Sport,
        // and Budget vote alone in saved mode.
        article(lemonde, "Elections tonight", false, false);
        article(lemonde, "Budget vote", false, true);
        storm = article(bbc, "Storm warning", false, false);
        cup = article(equipe, "Cup final", false, false);
        article(equipe, "Transfer news", true, false);
    }

    private long category(String title, int order) {
        // Returns the new category's row id, parsed from the URI the insert returns.
        return ContentUris.parseId(new CategoryContentValues().setTitle(title).setOrderIndex(order)
                .insert(RSS, RuntimeEnvironment.getApplication().getContentResolver()));
    }

    private long source(String title, long category) {
        // The source only appears under a category through the join row inserted next; its URL is
        // built from the title, so each source gets a distinct one.
        long id = ContentUris.parseId(new SourceContentValues().setTitle(title).setUrl("http://" + title)
                .insert(RSS, RuntimeEnvironment.getApplication().getContentResolver()));
        new SourceCategoryContentValues().setSourceId(id).setCategoryId(category).insert(RSS, RuntimeEnvironment.getApplication().getContentResolver());
        return id;
    }

    /**
     * Per test instance: each article() call adds 60000 before storing, so the first article gets
     * 1060000, the second 1120000, and each later one is newer by the same step.
     */
    private long date = 1000000;

    private long article(long source, String title, boolean read, boolean saved) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("summary", "About " + title);
        v.put("content", "The text of " + title);
        v.put("date", date += 60000);
        v.put("note", 1);
        v.put("read", read);
        v.put("saved", saved);
        v.put("source_id", source);
        // Returns the new article's id parsed from the insert URI.
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(ArticleColumns.getContentUri(RSS), v));
    }

    public static void settle() throws InterruptedException {
        // Twenty rounds of running the main looper's queued tasks with a 50 ms real sleep between
        // them, about one second, so results posted from background threads reach the views.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void texts(View view, List<String> out) {
        // A view that isn't VISIBLE is skipped with its whole subtree, so texts inside hidden
        // containers never count.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** Titles shown by the article list currently on screen. */
    public static List<String> titles(Activity activity) {
        List<String> out = new ArrayList<>();
        // Starting from the decor view lets the same helper read MainActivity,
        // SearchResultsActivity and HistoryActivity.
        collectTitles(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collectTitles(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Only a RecyclerView with the list id counts; its rows' titles are read and nothing
        // inside it is searched further.
        if (view instanceof RecyclerView && view.getId() == R.id.list) {
            RecyclerView list = (RecyclerView) view;
            // getGlobalVisibleRect returns false for a list with no part on screen, which keeps
            // lists of pages not shown out of the result.
            if (!list.getGlobalVisibleRect(new android.graphics.Rect())) return;
            for (int i = 0; i < list.getChildCount(); i++)
                out.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
            return;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTitles(((ViewGroup) view).getChildAt(i), out);
    }

    private MainActivity start(Intent intent) throws InterruptedException {
        // setup runs the activity through its full start-up; settling afterwards lets the first
        // query results reach the list before the test reads it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return controller.get();
    }

    private static RecyclerView drawer(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.navigation_drawer_content);
    }

    /** The drawer row showing the text, or null. */
    public static View drawerRow(Activity activity, String text) {
        // Returns the first attached drawer child whose visible texts include the exact string, by
        // whole-string comparison in List.contains; rows scrolled out of the drawer are not
        // attached and so never match.
        RecyclerView drawer = drawer(activity);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            List<String> t = new ArrayList<>();
            texts(drawer.getChildAt(i), t);
            if (t.contains(text)) return drawer.getChildAt(i);
        }
        return null;
    }

    private String drawerCount(Activity activity, String text) {
        // drawerRow returns null for an unknown label, which makes this throw NullPointerException
        // and fail the test there.
        return ((TextView) drawerRow(activity, text).findViewById(R.id.count)).getText().toString();
    }

    private void click(View row) throws InterruptedException {
        row.performClick();
        settle();
    }

    @Test
    public void listsTheUnreadArticlesAndTheDrawerCountsThemPerCategory() throws Exception {
        MainActivity activity = start(new Intent());
        // Expected newest first: Cup final was inserted last of the three unread articles and
        // Elections tonight first.
        assertEquals(Arrays.asList("Cup final", "Storm warning", "Elections tonight"), titles(activity));
        assertEquals("3", drawerCount(activity, "Unread"));
        assertEquals("2", drawerCount(activity, "News"));
        assertEquals("1", drawerCount(activity, "Sport"));
    }

    @Test
    public void choosingASourceInTheDrawerListsOnlyItsArticles() throws Exception {
        MainActivity activity = start(new Intent());
        // News is clicked before BBC, whose row the test looks for only after that click.
        click(drawerRow(activity, "News").findViewById(R.id.container));
        click(drawerRow(activity, "BBC").findViewById(R.id.container));
        assertEquals(Arrays.asList("Storm warning"), titles(activity));
    }

    @Test
    public void markAllReadZeroesTheCounts() throws Exception {
        // With the remember preference already true, mark all read runs without the confirmation
        // dialog that the next two tests answer.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("MARK_AS_READ_REMEMBER", true).commit();
        MainActivity activity = start(new Intent());
        shadowOf(activity).clickMenuItem(R.id.action_all_read);
        settle();
        assertEquals(new ArrayList<String>(), titles(activity));
        assertEquals("0", drawerCount(activity, "Unread"));
        assertEquals("0", drawerCount(activity, "News"));
        assertEquals("0", drawerCount(activity, "Sport"));
    }

    @Test
    public void markAllReadAsksFirstAndRemembersTheAnswer() throws Exception {
        MainActivity activity = start(new Intent());
        // The floating button starts mark all read; the dialog is taken as the latest one shown,
        // and its checkbox is ticked before the positive answer.
        activity.findViewById(R.id.fab).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.checkbox).performClick();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(new ArrayList<String>(), titles(activity));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("MARK_AS_READ_REMEMBER", false));
    }

    @Test
    public void markAllReadAnsweredNoWithTheBoxTickedMarksNothingAndAsksAgain() throws Exception {
        MainActivity activity = start(new Intent());
        activity.findViewById(R.id.fab).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.checkbox).performClick();
        // Answering no with the box ticked: all three titles stay, the preference stays false, and
        // the next press shows a dialog that is a new instance and showing.
        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(Arrays.asList("Cup final", "Storm warning", "Elections tonight"), titles(activity));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("MARK_AS_READ_REMEMBER", false));
        activity.findViewById(R.id.fab).performClick();
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() != dialog && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void readModeSavedListsTheSavedArticles() throws Exception {
        MainActivity activity = start(new Intent());
        ((android.widget.Spinner) activity.findViewById(R.id.toolbar_spinner)).setSelection(ArticleState.SAVED.ordinal());
        settle();
        assertEquals(Arrays.asList("Budget vote"), titles(activity));
    }

    @Test
    public void searchListsTheMatchingArticles() throws Exception {
        // The query travels in the ACTION_SEARCH intent's SearchManager.QUERY extra; the
        // lower-case storm is expected to match the title Storm warning.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "storm");
        Activity activity = Robolectric.buildActivity(SearchResultsActivity.class, search).setup().get();
        settle();
        assertEquals(Arrays.asList("Storm warning"), titles(activity));
    }

    /** The row of the list on screen that shows the title. */
    private static View listRow(Activity activity, String title) {
        // A row is a touchable view with the main_container id whose parent holds a title TextView
        // with exactly the given text; null when none matches.
        for (View v : activity.getWindow().getDecorView().getTouchables())
            if (v.getId() == R.id.main_container && title.equals(((TextView) ((View) v.getParent()).findViewById(R.id.title)).getText().toString()))
                return v;
        return null;
    }

    @Test
    public void historyListsTheArticlesReadInTheReaderAndClears() throws Exception {
        // Each clicked row starts ArticleActivity; the reader is built from that very intent,
        // settled and destroyed before the next row, and history then expects the last article
        // read first.
        MainActivity main = start(new Intent());
        for (String title : new String[]{"Storm warning", "Cup final"}) {
            listRow(main, title).performClick();
            ActivityController<ArticleActivity> reader = Robolectric.buildActivity(ArticleActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup();
            settle();
            reader.pause().stop().destroy();
        }
        Activity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        settle();
        assertEquals(Arrays.asList("Cup final", "Storm warning"), titles(activity));
        shadowOf(activity).clickMenuItem(R.id.action_clear_history);
        settle();
        assertEquals(new ArrayList<String>(), titles(activity));
    }

    @Test
    public void aFirstRunOpensTheWelcomeFlow() throws Exception {
        // With no current extension, MainActivity finishes and starts WelcomeActivity instead of
        // showing the list.
        PalabreApplication.setCurrentExtension(null);
        MainActivity activity = start(new Intent());
        assertTrue(activity.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Its Feedly button opens Feedly's sign-in page.
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.feedly_log_in_button).performClick();
        // The Feedly button's started intent carries the same URI that FeedlyClient.buildAuthUri
        // builds.
        assertEquals(FeedlyClient.buildAuthUri(), shadowOf(welcome).getNextStartedActivity().getData());
    }

    private Intent link(String uri) throws InterruptedException {
        // Starts MainActivity with an ACTION_VIEW intent for the URI and returns the activity it
        // started next, or null when it started none.
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachDeepLinkOpensItsScreen() throws Exception {
        // The path segments become extras: true gives EXTENSION_IS_FEEDLY and 1234 gives TIMESTAMP
        // on the NotifyResultsActivity intent.
        Intent next = link("palabre://newcontentwithactivity/true/1234");
        assertEquals(NotifyResultsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("EXTENSION_IS_FEEDLY", false));
        assertEquals(1234L, next.getLongExtra("TIMESTAMP", 0));

        // The article link is MainActivity.newIntent's data string; it opens ArticleActivity with
        // storm's id in the transition id extra.
        next = link(MainActivity.newIntent(RuntimeEnvironment.getApplication(), storm).getDataString());
        assertEquals(ArticleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(storm, next.getLongExtra("com.bridatra.palabre.transition.id", 0));

        next = link("palabre://keyword/7");
        assertEquals(KeywordResultsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(7, next.getIntExtra("keyword_id", 0));

        // A bare newcontent link starts no activity.
        assertEquals(null, link("palabre://newcontent"));

        link("palabre://markasread/" + cup);
        // The markasread link's database write happens in the background, so this polls up to 50
        // settles of about a second each.
        for (int i = 0; i < 50 && !saved(cup); i++)
            settle();
        assertTrue(saved(cup));
    }

    private boolean saved(long article) {
        // Reads one article's saved column by appending its id to the article URI; 1 counts as
        // saved, and the row must exist.
        android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                ContentUris.withAppendedId(ArticleColumns.getContentUri(RSS), article), new String[]{"saved"}, null, null, null);
        c.moveToFirst();
        boolean saved = c.getInt(0) == 1;
        c.close();
        return saved;
    }

    @Test
    public void theFeedlySignInRedirectSwitchesToTheAccountAndOffersToChooseItsSources() throws Exception {
        PalabreApplication.setCurrentExtension(null);
        FeedlyServer server = new FeedlyServer();
        server.start(0);
        // Overwriting FeedlyConfig's static baseUrl through reflection sends the sign-in redirect
        // and the account's first refresh to the local server.
        org.robolectric.util.ReflectionHelpers.setStaticField(FeedlyConfig.class, "baseUrl", server.getBaseUrl());
        try {
            HttpURLConnection auth = (HttpURLConnection) new URL(FeedlyClient.buildAuthUri().toString()).openConnection();
            // Redirects are not followed, so the Location header holds the URI the auth page
            // redirects to, which MainActivity then gets as a view intent.
            auth.setInstanceFollowRedirects(false);
            MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse(auth.getHeaderField("Location"))));
            // Until the account's first refresh has ended.
            for (int i = 0; i < 50 && (textView(activity.getWindow().getDecorView(), "Manage sources") == null
                    || activity.findViewById(R.id.progress).getVisibility() == View.VISIBLE); i++)
                settle();
            assertTrue(PalabreApplication.isFeedlyActive());
            // After that refresh the drawer must list the account's categories Tech and Science.
            assertTrue(drawerRow(activity, "Tech") != null && drawerRow(activity, "Science") != null);
            textView(activity.getWindow().getDecorView(), "Manage sources").performClick();
            Intent manage = shadowOf(activity).getNextStartedActivity();
            assertEquals(ManageSourcesActivity.class.getName(), manage.getComponent().getClassName());
            // The manage screen is started in recommendations mode through the default_state
            // extra.
            assertEquals(ManageSourcesFragment.Mode.RECOMMENDATIONS, manage.getSerializableExtra("default_state"));
        } finally {
            // Stopped in finally, so a failing assertion still shuts the server down.
            server.stop();
        }
    }

    private static View textView(View view, String text) {
        // contentEquals compares the whole CharSequence, so only an exact text matches; the first
        // match in depth-first order is returned, or null.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = textView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void theSetupStoresTheChosenLayoutAndThemeThenOpensTheMainScreen() throws Exception {
        Activity setup = Robolectric.buildActivity(WelcomeSetupActivity.class).setup().get();
        // Choosing the list layout and then the dark theme, each followed by next, should store 2
        // under LIST_VIEW_TYPE and Dark under the theme key, then start MainActivity and finish
        // the setup screen.
        setup.findViewById(R.id.radio_list).performClick();
        setup.findViewById(R.id.next_button).performClick();
        setup.findViewById(R.id.radio_dark).performClick();
        setup.findViewById(R.id.next_button).performClick();
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(setup);
        assertEquals("2", prefs.getString("LIST_VIEW_TYPE", null));
        assertEquals("Dark", prefs.getString(PrefKeys.USER_THEME_KEY, null));
        assertEquals(MainActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setup.isFinishing());
    }
}
