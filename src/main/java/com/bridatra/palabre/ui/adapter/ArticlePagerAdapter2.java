/*
 * Builds one article page per row of an ArticleCursor and keeps two maps of per-article boolean
 * flags beside the pages. createFragment reads the cursor's current row into a DisplayableArticle
 * and asks ArticleFragment for a highlighted page only for the selected article when highlighting
 * is on. setChecked and isChecked move the adapter's own cursor to a position and key their state
 * by article id, so a flag stays with the article rather than the row number. setStates swaps in
 * both maps at once, and the getters return the maps the adapter uses.
 */
package com.bridatra.palabre.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.bridatra.palabre.cursor.ArticleCursor;
import com.bridatra.palabre.data.DisplayableArticle;
import com.bridatra.palabre.ui.fragment.ArticleFragment;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.MoPubStreamAdPlacer;

import java.util.HashMap;
import java.util.Map;

public class ArticlePagerAdapter2 extends CursorPagerAdapter {
	@SuppressWarnings("unused")
	private String tag = ArticlePagerAdapter2.class.getSimpleName();
	
	private final long selectedId;
	private final String highlightTag;
	private final boolean highlightEnabled;
    /**
     * Explicit checked flags keyed by article id. A missing key means "no override", and isChecked
     * then falls back to the row's saved flag.
     */
    private Map<Long, Boolean> checkedStates = new HashMap();
    /**
     * Second flag map keyed by article id. Within this adapter it is only written and handed back;
     * the code here never reads it.
     */
    private Map<Long, Boolean> otherStates = new HashMap();
	
    private ViewPager viewPager;
    private FragmentManager fragmentManager;
	
	public ArticlePagerAdapter2(Context context, FragmentManager fm, Cursor cursor, ViewPager pager, long highlightedArticle, String tag, boolean enableHighlight, 
			MoPubStreamAdPlacer adPlacer, MoPubStaticNativeAdRenderer renderer, OnPrimaryItemListener listener) {
        super(context, fm, cursor, adPlacer, renderer, listener);
        this.fragmentManager = fm;
		this.viewPager = pager;
		this.selectedId = highlightedArticle;
		this.highlightTag = tag;
		this.highlightEnabled = enableHighlight;
	}

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        Cursor cursor = super.swapCursor(newCursor);
        return cursor;
    }
    
	/**
	 * Reads whichever row the cursor is on when called; the cursor must be an ArticleCursor or the
	 * cast fails.
	 */
	@Override
	public Fragment createFragment(Context context, Cursor cursor) {
		DisplayableArticle article = new DisplayableArticle();
		ArticleCursor articleCursor = (ArticleCursor) cursor;
		
        // A row with no date leaves article.date at its default value instead of dereferencing
        // null.
        if (articleCursor.getDate() != null) {
            article.date = articleCursor.getDate().getTime();
        }

		article.title = articleCursor.getTitle();
        article.summary = articleCursor.getSummary();
		article.id = articleCursor.getId();

		boolean highlight = false;
		String tag = "";
		// Id match and the enabled switch are checked separately: with selectedId 42, row id 42
		// and highlighting off, the page gets highlight false but still receives highlightTag.
		if (article.id == selectedId) {
			highlight = true;
			tag = highlightTag;
		}
		
		return ArticleFragment.newInstance(article, highlight && highlightEnabled, tag);
	}

    public Map<Long, Boolean> getCheckedStates() {
        return this.checkedStates;
    }
    
    public void setChecked(int position, boolean isChecked) {
        ArticleCursor cursor = (ArticleCursor) getCursor();
        // Moves the shared cursor, so the base class sees it at this position afterwards.
        cursor.moveToPosition(position);

        checkedStates.put(cursor.getId(), isChecked);
    }

    public void setOtherState(long id, boolean isChecked) {
        this.otherStates.put(id, isChecked);
    }

    /**
     * Replaces the maps themselves, so later setChecked and setOtherState calls write into the
     * caller's maps.
     */
    public void setStates(Map<Long, Boolean> checked, Map<Long, Boolean> saved) {
        this.checkedStates = checked;
        this.otherStates = saved;
    }

    public boolean isChecked(int position) {
        ArticleCursor cursor = (ArticleCursor) getCursor();
        cursor.moveToPosition(position);
        
        // An explicit entry wins. With no entry, the row's stored saved flag decides.
        return checkedStates.containsKey(cursor.getId()) ? checkedStates.get(cursor.getId()) : cursor.isSaved();
    }

    public Map<Long, Boolean> getOtherStates() {
        return otherStates;
    }
}
