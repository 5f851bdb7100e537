/*
 * Shows one article's description as plain text. newInstance keeps the article in a field, and
 * onCreateView inflates the content layout and fills its text view with the description, stripped
 * of every tag by Jsoup with an empty Whitelist and then decoded by Html.fromHtml.
 */
package com.bridatra.palabre.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridatra.palabre.R;
import com.bridatra.palabre.common.data.Article;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

public class ArticleContentFragment extends Fragment {
    private Article article;
    private View rootView;

    public static ArticleContentFragment newInstance(Article article){
        ArticleContentFragment fragment = new ArticleContentFragment();
        fragment.article = article;

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_article_content, null);
        TextView content = (TextView) rootView.findViewById(R.id.article_content);
        content.setText(Html.fromHtml(Jsoup.clean(article.description, new Whitelist())));

        return rootView;
    }
}
