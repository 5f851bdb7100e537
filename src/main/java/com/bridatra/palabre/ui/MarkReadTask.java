package com.bridatra.palabre.ui;

import com.bridatra.palabre.core.event.FeedsLoadedEvent;
import com.bridatra.palabre.core.event.RepositoryHolder;
import com.bridatra.palabre.data.Article2;
import com.bridatra.palabre.data.Category2;
import com.bridatra.palabre.data.CategoryFilter;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;

/**
 * Updates read state in the shared category filter, then republishes the filter and the article
 * map on the event bus. A key of -1 means every article in the map is handled, not just one.
 */
public class MarkReadTask implements Callable {
    private Map<Long, Article2> articles;
    private long key;
    private long articleId;

    public MarkReadTask(Map<Long, Article2> articles) {
        this.articles = articles;
        // -1 is the sentinel that sends markRead down the mark-all path. articleId stays 0 here
        // and is never read on that path.
        key = -1;
    }

    public MarkReadTask(Map<Long, Article2> articles, long key, long articleId) {
        this.articles = articles;
        this.key = key;
        this.articleId = articleId;
    }

    @Override
    public Object call() throws Exception {
        return markRead();
    }

    private void markOneRead(CategoryFilter filter, long key, long id) {
        for (int i = 0; i < filter.getCategories().size(); i++) {
            for (int j = 0; j < ((Category2) filter.getCategories().get(i)).sources.size(); j++) {
                // Source ids are strings, so the numeric id is converted with String.valueOf
                // before comparing.
                if (((Category2) filter.getCategories().get(i)).sources.get(j).title.equals(String.valueOf(id))) {
                    ((Category2) filter.getCategories().get(i)).sources.get(j).priority++;
                }
            }
        }
        if (articles.containsKey(key))
            articles.remove(key);
        filter.setUnreadCount(filter.getUnreadCount() + 1);

    }

    private void markAllRead(CategoryFilter filter, Iterator it) {
        // iterate through all articles and mark each item read
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Article2 article = (Article2) entry.getValue();
            Long articleId = (Long) entry.getKey();

            for (int i = 0; i < filter.getCategories().size(); i++) {
                for (int j = 0; j < ((Category2) filter.getCategories().get(i)).sources.size(); j++) {
                    // Counts drop only for articles not yet read. A second run over the same map
                    // therefore leaves the counts unchanged. The list and the reader put the
                    // article's source id in timestamp.
                    if (((Category2) filter.getCategories().get(i)).sources.get(j).title.equals(String.valueOf(article.timestamp)) && !article.read)
                        ((Category2) filter.getCategories().get(i)).sources.get(j).priority--;
                }
            }
            if (!article.read)
                filter.setUnreadCount(filter.getUnreadCount() - 1);
            // Set only after both unread checks above, so they see the article's previous state.
            article.read = true;
            articles.put(articleId, article);
        }
    }

    public Map<Long, Article2> markRead() {
        //Grab the repository held on the event bus
        CategoryFilter repo = EventBus.getDefault().getStickyEvent(RepositoryHolder.class).getRepository();
        //update all articles in repository (set read = true; update source unread counts)
        Iterator<Map.Entry<Long, Article2>> it = articles.entrySet().iterator();

        if (key != -1) {
            markOneRead(repo, key, articleId);
        } else {
            markAllRead(repo, it);
        }

        // The flag is set before publishing, so receivers of the new holder see the filter as
        // modified.
        repo.setModified(true);
        //update event bus with updated repository object
        //update article list via event bus
        EventBus.getDefault().postSticky(new RepositoryHolder(repo));
        EventBus.getDefault().postSticky(new FeedsLoadedEvent(articles));

        return articles;
    }
}
