/*
 * Tests that source and category edits made through FeedUtils reach the Feedly server and still
 * hold after refreshes. Each change is checked on the server through subscriptions(), which the
 * test polls with eventually because the edits are sent asynchronously. Each change is also
 * checked locally through rows. category() builds, from the local database row, the Category2 that
 * the FeedUtils calls take.
 */
package com.bridatra.palabre.core.feedly;

import com.bridatra.palabre.core.feedly.data.FeedlyCategory;
import com.bridatra.palabre.core.feedly.data.FeedlySubscription;
import com.bridatra.palabre.core.feedly.data.Results;
import com.bridatra.palabre.data.Category2;
import com.bridatra.palabre.data.Source2;
import com.bridatra.palabre.util.FeedUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * The account's sources against the stand-in server: search and subscribe, rename and delete a
 * category, unsubscribe; the server and the local lists change, and a refresh keeps the change.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedlySourcesTest extends FeedlyTesting {

    @Test
    public void searchFindsAFeedAndSubscribingAddsIt() throws Exception {
        signIn(authorize());
        // The first search result is taken, and its feed id checked.
        Results found = FeedlyClient.searchFeeds(app, "launches").getResults().get(0);
        assertEquals("feed/http://orbit.example/feed", found.getFeedId());

        Source2 source = new Source2();
        source.name = found.getTitle();
        // The title goes into name and the feed id into logoUrl, the fields insertSource is given
        // here.
        source.logoUrl = found.getFeedId();
        FeedUtils.insertSource(app, source, Collections.singleton(category("Science")));
        eventually(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The entry reads "title: label", here one category label.
                return subscriptions().contains("Orbit Weekly: Science");
            }
        });

        // The refresh brings in the new feed's articles under its local source row.
        assertEquals(true, refresh());
        assertEquals(Arrays.asList("A probe reaches the ice giant", "Meteor shower tonight"),
                rows("article", "title", "source_id IN (SELECT _id FROM source WHERE source__title = 'Orbit Weekly')"));
    }

    @Test
    public void renamingAndDeletingACategoryAndUnsubscribingChangeTheServerAndTheLocalLists() throws Exception {
        signIn(authorize());
        FeedUtils.renameCategory(app, category("Tech"), "Gadgets");
        FeedUtils.deleteCategory(app, category("Science"));
        Source2 kitchen = new Source2();
        // title carries the source's local row id as text, and logoUrl its feed id, the values
        // deleteSource is given here.
        kitchen.title = rows("source", "_id", "source__title = 'Kitchen Table'").get(0);
        kitchen.logoUrl = "feed/http://kitchen.example/atom.xml";
        FeedUtils.deleteSource(app, kitchen);
        // Science Notes, once in Science and Tech, is left in Gadgets only; Kitchen Table is gone
        // from the server.
        final List<String> changed = Arrays.asList("Science Notes: Gadgets", "Tech Daily: Gadgets");
        eventually(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return subscriptions().equals(changed);
            }
        });

        // The local lists are checked before any refresh and again after the first; the second
        // refresh is only asserted to succeed.
        for (int refreshed = 0; refreshed < 2; refreshed++) {
            assertEquals(Arrays.asList("Gadgets", "Uncategorized"), rows("category", "category__title"));
            assertEquals(Arrays.asList("Science Notes", "Tech Daily"), rows("source", "source__title"));
            assertEquals(true, refresh());
        }
    }

    /** A category of the Feedly database as the drawer and the source screens hold it. */
    private Category2 category(String title) {
        // Row id and Feedly id are joined with a space and split at the first space only, so a
        // Feedly id may itself hold spaces; the title is quoted into SQL without escaping.
        String[] row = rows("category", "_id || ' ' || category__feedly_id", "category__title = '" + title + "'").get(0).split(" ", 2);
        Category2 category = new Category2();
        category.id = Long.parseLong(row[0]);
        // slug holds the category's Feedly id.
        category.slug = row[1];
        category.name = title;
        return category;
    }

    /** The server's subscriptions as "title: category labels", sorted. */
    private List<String> subscriptions() throws Exception {
        List<String> list = new ArrayList<>();
        for (FeedlySubscription subscription : FeedlyClient.fetchSubscriptions(app)) {
            StringBuilder item = new StringBuilder(subscription.getTitle() + ":");
            for (FeedlyCategory category : subscription.getCategories()) {
                // Each label is preceded by a space, so a subscription without categories reads
                // "title:".
                item.append(' ').append(category.getLabel());
            }
            list.add(item.toString());
        }
        // Sorted, so comparing with a fixed list does not depend on the order the server returns.
        Collections.sort(list);
        return list;
    }
}
