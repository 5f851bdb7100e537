/*
 * Drives the keywords screen under Robolectric by clicking its real views and dialogs, then checks
 * three things: what each tab's list shows, what the keyword content provider stores, and which
 * dynamic launcher shortcuts exist. Both tests build the activity, let the main looper run, and
 * add keywords through the floating button's dialog. They then read state back through the helpers
 * at the end of the class. The activity field must point at the live screen before any helper
 * runs, since add, list and listed look up their views through it. Asynchronous results are
 * awaited by polling, which advances the main looper's clock between checks.
 */
package com.bridatra.palabre.ui.activity;

import android.content.DialogInterface;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bridatra.palabre.R;
import com.bridatra.palabre.data.WidgetItem;
import com.bridatra.palabre.provider.widgets.keyword.KeywordUris;
import com.bridatra.palabre.ui.fragment.ArticleListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The keywords screen: one tab per type, keywords added and removed, launcher shortcuts for the notify ones; the
 * keyword results screen.
 */
@RunWith(RobolectricTestRunner.class)
public class KeywordsTest {

    /**
     * Set by each test right after building the screen and replaced when the screen is rebuilt
     * from saved state; every view helper reads from it.
     */
    private KeywordsActivity activity;

    @Test
    public void muteAndNotifyKeywordsAreListedInTheirTabsAndInTheResultsScreenAndTheNotifyOnesBecomeShortcuts() throws Exception {
        ActivityController<KeywordsActivity> controller = Robolectric.buildActivity(KeywordsActivity.class).setup();
        activity = controller.get();
        idle();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.sliding_tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(activity.getString(R.string.keywords_mute), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.keywords_notify), tabs.getTabAt(1).getText().toString());

        // The pager starts on page 0, so football goes to the mute tab; election and weather are
        // added after switching to page 1, and the stored rows below show mute as type 0 and
        // notify as type 1.
        add("football");
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        add("election");
        add("weather");
        // The notify list fills asynchronously, so it is polled; stored() sorts by type then term,
        // which is why the expected rows run 0 before 1 and alphabetically within a type.
        waitFor(() -> listed(1).equals(Arrays.asList("election", "weather")));
        assertEquals(Arrays.asList("football"), listed(0));
        assertEquals(Arrays.asList("0 football", "1 election", "1 weather"), stored());

        // A removed keyword leaves the list at once, and the database and its shortcut when the screen is left.
        RecyclerView notified = list(1);
        // Only a row whose keyword text equals weather gets its remove button clicked; rows not
        // attached to the RecyclerView are not visited.
        for (int i = 0; i < notified.getChildCount(); i++)
            if (((TextView) notified.getChildAt(i).findViewById(R.id.keyword)).getText().toString().equals("weather"))
                notified.getChildAt(i).findViewById(R.id.remove).performClick();
        idle();
        assertEquals(Arrays.asList("election"), listed(1));
        // The database still holds weather until the screen is paused and stopped, so the stored
        // check can only follow these calls.
        controller.pause().stop();
        assertEquals(Arrays.asList("0 football", "1 election"), stored());

        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        // Shortcuts are published asynchronously; after the removal, election is the only notify
        // keyword, so one shortcut is expected.
        waitFor(() -> shortcuts.getDynamicShortcuts().size() == 1);
        ShortcutInfo shortcut = shortcuts.getDynamicShortcuts().get(0);
        assertEquals(activity.getString(R.string.keyword_name, "election"), shortcut.getShortLabel().toString());
        assertEquals("palabre://keyword/" + shortcut.getId().substring("keyword_".length()), shortcut.getIntent().getDataString());
        assertEquals(MainActivity.class.getName(), shortcut.getIntent().getComponent().getClassName());

        // The results screen offers every keyword and shows the articles of the one it is opened for.
        int election = Integer.parseInt(shortcut.getId().substring("keyword_".length()));
        // The results screen is opened with the row id taken from the shortcut, passed as the
        // keyword_id int extra.
        KeywordResultsActivity results = Robolectric.buildActivity(KeywordResultsActivity.class,
                new Intent().putExtra("keyword_id", election)).setup().get();
        Spinner spinner = (Spinner) results.findViewById(R.id.toolbar_spinner);
        waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 2);
        assertEquals("election", ((WidgetItem) spinner.getSelectedItem()).getLabel());
        // With two items, 1 minus the selected position is the other one: selected 0 gives 1 and
        // selected 1 gives 0, so football is checked whichever position election holds.
        assertEquals("football", ((WidgetItem) spinner.getAdapter().getItem(1 - spinner.getSelectedItemPosition())).getLabel());
        idle();
        assertEquals(results.getString(R.string.search, "election"), results.getSupportActionBar().getTitle().toString());
        // The article list fragment is found by the tag equal to its class name; its search
        // argument carries the keyword's term.
        Fragment list = results.getSupportFragmentManager().findFragmentByTag(ArticleListFragment.class.getName());
        assertEquals("election", list.getArguments().getString("search"));
    }

    @Test
    public void theMuteTabStillListsOnlyItsKeywordsAfterTheScreenIsRestored() throws Exception {
        ActivityController<KeywordsActivity> controller = Robolectric.buildActivity(KeywordsActivity.class).setup();
        activity = controller.get();
        idle();
        add("football");
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        add("election");
        waitFor(() -> listed(1).equals(Arrays.asList("election")));

        // Brought back from its saved state (as after the process was killed): the pages are restored, not made anew.
        Bundle state = new Bundle();
        // Saving into the bundle before tearing the screen down lets setup(state) restore the
        // pager's fragments; the check after it is that the restored first page still lists only
        // the mute keyword.
        controller.saveInstanceState(state).pause().stop().destroy();
        activity = Robolectric.buildActivity(KeywordsActivity.class).setup(state).get();
        idle();
        assertEquals(Arrays.asList("football"), listed(0));
    }

    /** Adds a keyword to the shown tab through the floating button's dialog. */
    private void add(String keyword) {
        // The dialog is read as the latest one shown, so the click and one idle must come first;
        // the last idle lets the new keyword reach the list.
        activity.findViewById(R.id.fab).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The text field is found by a depth-first walk of the dialog's window rather than by id.
        edit(dialog.getWindow().getDecorView()).setText(keyword);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Returns the first EditText in depth-first child order, or null when the subtree has none;
     * the loop condition ends at once for a view that isn't a ViewGroup.
     */
    private static EditText edit(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = edit(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** The keyword list of a tab's page. */
    private RecyclerView list(int tab) {
        // FragmentPagerAdapter's tag of a page
        return (RecyclerView) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab)
                .getView().findViewById(R.id.keywords);
    }

    /**
     * Reads only the RecyclerView's attached children, in on-screen order, so rows not laid out
     * are left out.
     */
    private List<String> listed(int tab) {
        List<String> keywords = new ArrayList<>();
        RecyclerView list = list(tab);
        for (int i = 0; i < list.getChildCount(); i++)
            keywords.add(((TextView) list.getChildAt(i).findViewById(R.id.keyword)).getText().toString());
        return keywords;
    }

    /** The stored keywords as "type term". */
    private static List<String> stored() {
        // Rows are sorted by type then term and rendered as the type number, a space and the term,
        // e.g. 1 election.
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(KeywordUris.CONTENT_URI,
                new String[]{"type", "term"}, null, null, "type, term")) {
            while (cursor.moveToNext())
                rows.add(cursor.getInt(0) + " " + cursor.getString(1));
        }
        return rows;
    }

    private static void idle() {
        // Advances the main looper's clock by 500 ms and runs the tasks due within that span,
        // including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round, so one already true costs no idling; up to
        // 200 rounds of looper idling plus a 25 ms real sleep give background threads time, then
        // the final assertion fails with timed out.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
