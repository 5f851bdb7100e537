/*
 * Shows an article list filtered by a time limit taken from the launching intent, under a toolbar
 * with a floating mark-all-read button. The fragment reports scroll position through
 * ScrollCallback: reaching the bottom reveals the button and leaving it hides the button again.
 * The button and the all-read menu item both call the fragment's confirmMarkAllRead. The activity
 * listens on the EventBus only between onStart and onStop, and closes on any SettingsChangedEvent.
 */
package com.bridatra.palabre.ui.activity;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ProgressBar;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;
import com.bridatra.palabre.core.event.SettingsChangedEvent;
import com.bridatra.palabre.ui.fragment.ArticleListFragment;
import com.bridatra.palabre.ui.views.HideableFloatingActionsButton;
import com.bridatra.palabre.util.ViewUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class NotifyResultsActivity extends ThemedActivity implements ArticleListFragment.ScrollCallback {
	
	private Toolbar toolbar;
	private String tag = NotifyResultsActivity.class.getSimpleName();

	private ArticleListFragment resultsFragment;
	private HideableFloatingActionsButton markAllReadButton;
	
	private long timestamp;
	private boolean isFeedly;
	
	@Override
	protected TabLayout getTabLayout() {
		return null;
	}

	/**
	 * This needs launch extras, because getExtras is dereferenced directly. A missing TIMESTAMP
	 * gives -1, which is still passed as the fragment's "timelimit" argument.
	 */
	private void initResults(){
		
		isFeedly = getIntent().getExtras().getBoolean("EXTENSION_IS_FEEDLY");
		timestamp = getIntent().getExtras().getLong("TIMESTAMP", -1L);

		PalabreApplication.getInstance().getTracker(PalabreApplication.TrackerName.APP_TRACKER);

		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Bundle args = new Bundle();
		args.putLong("timelimit", timestamp);
		
		resultsFragment = ArticleListFragment.newInstance();
		resultsFragment.setSourceArgs(getString(R.string.no_result), getString(R.string.no_result_desc), 0);
		// need_padding is false, and the fragment is tagged with its class name inside
		// main_content.
		args.putBoolean("need_padding", false);
		resultsFragment.setArguments(args);
		ft.replace(R.id.main_content, resultsFragment, ArticleListFragment.class.getName());
		ft.commit();
	}

	@Override
	protected DrawerLayout getDrawerLayout() {
		return null;
	}

	@Override
	protected ProgressBar getProgressBar() {
		return null;
	}

	@Override
	protected ViewPager getViewPager() {
		return null;
	}

	@Override
	protected ThemeStyle getThemeStyle() {
		return ThemeStyle.APP_THEME;
	}

	@Override
	protected FloatingActionButton getFab() {
		return null;
	}

	@Override
	public void onBottomReached() {
		// The fragment is committed in initResults before the button is looked up in onCreate, so
		// both scroll callbacks guard against a null button.
		if (this.markAllReadButton == null)
			return;

		// The button is made VISIBLE first if needed and is then un-hidden, so a button that
		// starts out invisible can still appear.
		if(this.markAllReadButton.getVisibility() != View.VISIBLE)
			this.markAllReadButton.setVisibility(View.VISIBLE);
		this.markAllReadButton.setHidden(false);
	}

	@Override
	public void onLeftBottom() {
		if (this.markAllReadButton == null)
			return;

		this.markAllReadButton.setHidden(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notify_result);
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		
		setSupportActionBar(toolbar);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			toolbar.setElevation(ViewUtils.dpToPx(this, 5));
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.new_articles_title);
		
		// This runs before the button is looked up, so the fragment exists by the time the click
		// listener can call into it.
		initResults();

		this.markAllReadButton = (HideableFloatingActionsButton) findViewById(R.id.fab_markallasread);
		this.markAllReadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resultsFragment.confirmMarkAllRead();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.notif_result, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Any settings change closes this screen rather than refreshing it in place.
	 */
	@Subscribe
	public void onEvent(SettingsChangedEvent event){
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On LGE-branded devices the menu key-down is consumed and the overflow menu is opened on
		// key-up instead.
		if (keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(android.os.Build.BRAND))
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(android.os.Build.BRAND)) {
			openOptionsMenu();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes the activity directly rather than navigating to a parent activity.
		if(item.getItemId() ==  android.R.id.home){
			finish();
		}
		else if (item.getItemId() == R.id.action_all_read) {
			resultsFragment.confirmMarkAllRead();
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onStart(){
		// Registration in onStart and unregistration in onStop means settings events are only
		// received while the screen is visible.
		EventBus.getDefault().register(this);
		super.onStart();
	}
	
	@Override
	protected void onStop(){
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public Toolbar getToolbar() {
		return this.toolbar;
	}
}
