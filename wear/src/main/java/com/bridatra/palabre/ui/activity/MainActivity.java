/*
 * Shows the articles that an ArticleListEvent carries in a GridViewPager. onCreate clears the
 * image cache, sets an empty adapter and sends "/REFRESH_NEEDED" with an empty payload through
 * WearApiHelperWear. While the activity is started, each event on the main thread either shows the
 * empty view or builds a new adapter for the list.
 */
package com.bridatra.palabre.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.wearable.view.GridViewPager;
import android.view.View;

import com.bridatra.palabre.R;
import com.bridatra.palabre.common.WearApiHelper;
import com.bridatra.palabre.core.WearApiHelperWear;
import com.bridatra.palabre.core.bus.ArticleListEvent;
import com.bridatra.palabre.core.utils.FileUtils;
import com.bridatra.palabre.ui.adapter.ArticlePagerAdapter;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends Activity {

    private String TAG = MainActivity.class.getSimpleName();
    private ArticlePagerAdapter adapter;
    private View loader;
    private View emptyView;
    private GridViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FileUtils.cleanImageCache(this);
        setContentView(R.layout.activity_main);
        loader = findViewById(R.id.loader);
        emptyView = findViewById(R.id.empty_view);
        pager = (GridViewPager)findViewById(R.id.pager);
        adapter = new ArticlePagerAdapter(this, getFragmentManager(), new ArrayList<>());
        pager.setAdapter(adapter);
        // All three callbacks are empty, so a failed send or no reachable node changes nothing on
        // screen.
        WearApiHelperWear.getInstance().sendMessage("/REFRESH_NEEDED", new byte[0], new WearApiHelper.IWearApiSendMessageListener() {
            @Override
            public void onMessageSucceeded() {

            }

            @Override
            public void onMessageFailed() {

            }

            @Override
            public void onNoNodeAvailable() {

            }
        });
    }

    @Override
    protected void onStart() {
        // Registers before super.onStart; events reach this screen only between onStart and
        // onStop.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ArticleListEvent event) {
        // An empty list hides the loader and shows the empty view instead of pages.
        if (event.getArticles().size() == 0) {
            loader.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            loader.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            // The field is replaced at once, but the pager only receives the new adapter inside
            // the Runnable, one second after both views are hidden.
            adapter = new ArticlePagerAdapter(MainActivity.this, getFragmentManager(), event.getArticles());
            pager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pager.setAdapter(adapter);
                }
            }, 1000);
        }

    }

}
