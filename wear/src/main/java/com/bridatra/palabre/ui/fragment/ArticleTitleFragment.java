package com.bridatra.palabre.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridatra.palabre.R;
import com.bridatra.palabre.common.data.Article;
import com.bridatra.palabre.core.bus.BitmapLoadedEvent;
import com.bridatra.palabre.core.utils.BitmapUtils;
import com.bridatra.palabre.core.utils.FileUtils;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * First page of an article's row: its title and source over the article's image, which the phone sends on request.
 */
public class ArticleTitleFragment extends Fragment {
    private Article article;
    private ImageView image;

    public static ArticleTitleFragment newInstance(Article article) {
        ArticleTitleFragment fragment = new ArticleTitleFragment();
        Bundle args = new Bundle();
        args.putSerializable("article", article);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        article = (Article) getArguments().getSerializable("article");
        View rootView = inflater.inflate(R.layout.fragment_article_title, null);
        ((TextView) rootView.findViewById(R.id.article_title)).setText(article.title);
        ((TextView) rootView.findViewById(R.id.article_source)).setText(article.source);
        image = (ImageView) rootView.findViewById(R.id.article_image);
        if (article.imageURL != null) {
            image.setImageBitmap(BitmapUtils.getBitmapOrRetrieve(getActivity(), article.imageURL));
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEventMainThread(BitmapLoadedEvent event) {
        // The image asked for in onCreateView has been cached: it is read from the file now. Without the file it is
        // not asked for again, so a failed transfer does not loop.
        if (event.getUrl() != null && event.getUrl().equals(article.imageURL)
                && new File(FileUtils.getPathForImage(getActivity(), article.imageURL)).isFile()) {
            image.setImageBitmap(BitmapUtils.getBitmapOrRetrieve(getActivity(), article.imageURL));
        }
    }
}
