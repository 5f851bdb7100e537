/*
 * Hosts a ManageSourcesFragment under a toolbar and picks the fragment's starting Mode from the
 * launch extras, or from saved state, under the key "default_state". onSaveInstanceState writes
 * the fragment's current mode back to that same key. Menu items are captured in
 * onCreateOptionsMenu and switched by setEditMode, which is driven both by the fragment's
 * selection listener and by the sort and done items. A VIEW intent passes its data URI to the OPML
 * importer. Each pause posts a refresh-registration event.
 */
package com.bridatra.palabre.ui.activity;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;
import com.bridatra.palabre.core.event.RefreshRegistrationEvent;
import com.bridatra.palabre.core.event.RefreshRegistrationEvent.RefreshType;
import com.bridatra.palabre.ui.fragment.ManageSourcesFragment;
import com.bridatra.palabre.ui.fragment.ManageSourcesFragment.Mode;
import com.bridatra.palabre.ui.fragment.ManageSourcesFragment.SourceListener;
import com.bridatra.palabre.util.AnalyticsTracker;
import com.bridatra.palabre.util.FeedUtils;
import com.bridatra.palabre.util.OpmlImporter;
import com.bridatra.palabre.util.ViewUtils;

import org.greenrobot.eventbus.EventBus;

public class ManageSourcesActivity extends ThemedActivity {
	@SuppressWarnings("unused")
	private static final String logTag = "ManageSourcesActivity";

	private Toolbar toolbar;
	
	private ManageSourcesFragment fragment;

	private MenuItem sortItem;
	private MenuItem doneItem;
	private MenuItem keywordsItem;
	private MenuItem exportItem;

	@Override
	protected TabLayout getTabLayout() {
		return null;
	}

	/**
	 * Done is shown only while editing, and sort, keywords and export only outside it. The four
	 * item fields are set in onCreateOptionsMenu and are used here without a null check, so this
	 * must run only after the menu exists.
	 */
	public void setEditMode(boolean editMode) {
		sortItem.setVisible(!editMode);
		keywordsItem.setVisible(!editMode);
		exportItem.setVisible(!editMode);
		doneItem.setVisible(editMode);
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
	
	public void hideToolbar() {
		// The height is negated for an upward slide, so 0 means the toolbar has not been measured
		// yet.
		final int height = - this.toolbar.getHeight();
		if (height == 0) {
			// Not laid out yet: hide it, then slide it out once its height is known
			this.toolbar.setVisibility(View.INVISIBLE);
			// This runs once on the next layout: it slides the toolbar up by its real height and
			// then removes itself, so later layouts do not move it again.
			this.toolbar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
					toolbar.animate().translationY(-toolbar.getHeight()).setListener(new AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animator animation) {
						}
						
						@Override
						public void onAnimationEnd(Animator animation) {
							// By the time the toolbar becomes visible it sits above the screen, so
							// a later showToolbar slides it back into view.
							toolbar.setVisibility(View.VISIBLE);
						}
						
						@Override
						public void onAnimationCancel(Animator animation) {
						}
					});
					toolbar.removeOnLayoutChangeListener(this);
				}
			});
		}
		else
			this.toolbar.animate().translationY(height).setListener(null);
	}

	public void showToolbar() {
		this.toolbar.animate().translationY(0);
	}

	/**
	 * Both sort helpers check for null because they may be called before the options menu has been
	 * inflated.
	 */
	public void hideSortItem() {
		if (sortItem != null)
			sortItem.setVisible(false);
	}

	public void showSortItem() {
		if (sortItem != null)
			sortItem.setVisible(true);
	}

	@Override
	public void onBackPressed() {
		// The fragment gets the first chance to consume back; the activity closes only when the
		// fragment returns false.
		if (!fragment.onBackPressed())
			super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_manage_sources);
		
		toolbar = (Toolbar) findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			toolbar.setElevation(ViewUtils.dpToPx(this, 5));
		}

		final View contentView = findViewById(R.id.content);

		// This listener is never removed, so the fragment's top padding follows the toolbar height
		// on every layout pass. The fragment field is assigned further down in onCreate, before
		// any layout can run.
		toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				fragment.setTopPadding(toolbar.getHeight());
			}
		});
		
		// A fresh start reads the extra and stays INITIAL when there are no extras at all. An
		// extras bundle without the key yields null, which counts as a non-initial mode below. A
		// recreation reads the value saved by onSaveInstanceState.
		Mode initialMode = Mode.INITIAL;
		if (savedInstanceState == null) {
			final Bundle bundle = getIntent().getExtras();
			if (bundle != null)
				initialMode = (Mode) bundle.getSerializable("default_state");
		}
		else
			initialMode = (Mode) savedInstanceState.getSerializable("default_state");

		fragment = ManageSourcesFragment.newInstance(initialMode);

		getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();

		// In the initial mode, add a back button in the toolbar
		if(initialMode == Mode.INITIAL) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		else {
			this.nonInitialState = true;
		}

		if(PalabreApplication.isFeedlyDefault())
			FeedUtils.syncTopics(this);
		// The fragment reports selection changes here, so selecting sources enters edit mode and
		// clearing the selection leaves it.
		fragment.setListener2(new ManageSourcesFragment.SourceListener() {
			@Override
			public void onSelectionChanged(boolean hasSelection) {
				setEditMode(hasSelection);
			}
		});

		Intent intent = getIntent();
		// Opening the screen with a VIEW action hands the intent's data URI straight to the OPML
		// importer.
		if(intent!= null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)){
			OpmlImporter.importOpml(this, intent.getData());
		}

		AnalyticsTracker.trackScreen(this, "Manage sources");
	}
	
	/**
	 * This is true when onCreate resolved a mode other than INITIAL.
	 */
	private boolean nonInitialState;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.manage_sources, menu);
		sortItem = menu.findItem(R.id.sort);
		doneItem = menu.findItem(R.id.done);
		keywordsItem = menu.findItem(R.id.keywords);
		exportItem = menu.findItem(R.id.export_opml);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home goes through onBackPressed so the fragment can consume it, just as it does for the
		// hardware back key.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		else if (item.getItemId() == R.id.next) {
			finish();
		}
		else if(item.getItemId() == R.id.sort){
			// Sort resets the filter to category 0, opens the category list and enters edit mode;
			// done toggles the list back and leaves edit mode.
			fragment.setFilter(ManageSourcesFragment.ItemType.CATEGORY, 0L);
			fragment.toggleCategoryList();
			setEditMode(true);
		}
		else if(item.getItemId() == R.id.done){
			fragment.toggleCategoryList();
			setEditMode(false);
		}
		else if (item.getItemId() == R.id.export_opml) {
			fragment.requestStoragePermission();
		}
		else if(item.getItemId() == R.id.keywords) {
			startActivity(new Intent(this, KeywordsActivity.class));
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// The refresh event is posted before super.onPause, on every pause, so subscribers learn
		// of source changes whenever the screen leaves the foreground.
		EventBus.getDefault().post(new RefreshRegistrationEvent(RefreshType.OTHER));
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This uses the same key onCreate reads, so a recreated activity restarts the fragment in
		// whatever mode it had reached.
		outState.putSerializable("default_state", fragment.getMode());
	}

	@Override
	public Toolbar getToolbar() {
		return this.toolbar;
	}
}
