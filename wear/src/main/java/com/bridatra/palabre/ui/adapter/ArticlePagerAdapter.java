/*
 * Supplies a wearable grid pager where each row is one article and four columns show its title
 * page, a card with the description as plain text, a mark-as-read action and a save-for-later
 * action. getRowCount and getFragment read the same list, which the constructor or setArticleList
 * replaces wholesale. When the list is empty, one row is still reported and every cell becomes a
 * VoidFragment.
 */
package com.bridatra.palabre.ui.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.wearable.view.CardFragment;
import android.support.wearable.view.FragmentGridPagerAdapter;
import android.text.Html;

import com.bridatra.palabre.common.data.Article;
import com.bridatra.palabre.core.MarkType;
import com.bridatra.palabre.ui.fragment.ArticleTitleFragment;
import com.bridatra.palabre.ui.fragment.MarkAsFragment;
import com.bridatra.palabre.ui.fragment.VoidFragment;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

public class ArticlePagerAdapter extends FragmentGridPagerAdapter {
    private static final String TAG = ArticlePagerAdapter.class.getSimpleName();
    private final Context context;
    private List<Article> articleList = new ArrayList<>();

    public ArticlePagerAdapter(Context ctx, FragmentManager fm, List<Article> articles){
        super(fm);
        context = ctx;
        articleList = articles;
    }

    @Override
    public Fragment getFragment(int row, int column) {

        // Each cell is chosen by column index and also checks that the list is non-empty; with an
        // empty list, row 0 columns 0 to 3 all fall through to VoidFragment.
        if (column == 0 && articleList.size() > 0) {
            return ArticleTitleFragment.newInstance(articleList.get(row));
        } else if(column == 1 && articleList.size() > 0) {
            // Jsoup.clean with an empty Whitelist drops every tag and keeps the text, and
            // Html.fromHtml then turns the remaining entities back into characters.
            CardFragment fragment = CardFragment.create(articleList.get(row).title, Html.fromHtml(Jsoup.clean(articleList.get(row).description, new Whitelist())));
            fragment.setExpansionEnabled(true);

            return fragment;
        } else if(column == 2 && articleList.size() > 0) {
            return MarkAsFragment.newInstance(articleList.get(row), MarkType.READ);
        } else if(column == 3 && articleList.size() > 0) {
            return MarkAsFragment.newInstance(articleList.get(row), MarkType.SAVED);
        } else {
            return VoidFragment.newInstance();
        }
    }

    @Override
    public int getRowCount() {
        // Reports one row for an empty list so the grid still has a page to display.
        if (articleList.size() == 0){
            return 1;
        }
        return articleList.size();
    }

    public void setArticleList(List<Article> articleList) {
        this.articleList = articleList;
    }

    @Override
    public int getColumnCount(int row) {
        // Always four columns, matching the four article branches in getFragment.
        return 4;
    }
}
