/*
 * An in-app web browser that loads the URL from the launch extras into an ObservableWebView with
 * JavaScript and DOM storage enabled. It also builds a plain-text share intent from the title,
 * source and URL. The toolbar starts hidden above the screen and slides in and out with scrolling
 * and overscrolling, coordinated through scrolledDown and isHidingActionBar. The WebViewClient
 * keeps navigation inside the view except for feedly-auth URLs and, when allowed, social or store
 * links. The WebChromeClient drives the progress bar and mounts full-screen custom views in
 * customViewContainer under immersive mode. WebView history survives recreation through saveState
 * and restoreState.
 */
package com.bridatra.palabre.ui.activity;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.bridatra.palabre.R;
import com.bridatra.palabre.ui.views.ObservableWebView;
import com.bridatra.palabre.ui.views.ObservableWebView.OverscrollListener;
import com.bridatra.palabre.util.AnalyticsTracker;
import com.bridatra.palabre.util.UrlUtils;
import com.bridatra.palabre.util.ViewUtils;

public class PalabreBrowserActivity extends ThemedActivity {
	private static final String logTag = "PalabreBrowserActivity";

	private Toolbar toolbar;
	private ObservableWebView webView;
	private ProgressBar progressBar;

	/**
	 * This is set once a downward scroll has hidden the toolbar; the overscroll listener then
	 * hides the bar instead of showing it.
	 */
	private boolean scrolledDown;

	private MenuItem backItem;
	private MenuItem forwardItem;
	/**
	 * This is true while the hide animation runs, so repeated hideActionBar calls do not start a
	 * second one.
	 */
	private boolean isHidingActionBar;

	private ShareActionProvider shareProvider;
	private Intent shareIntent;

	private ViewGroup customViewContainer;
	private View customView;
	/**
	 * This comes from the ALLOW_EXTERNAL_REDIRECT extra, which defaults to true.
	 */
	private boolean allowExternalRedirect;


	/**
	 * This is called on every page start and finish, and on finish only when the page has a
	 * non-blank title. Either menu item may still be null before the menu is inflated.
	 */
	private void updateBackForwardItems() {
		if (webView == null)
			return;
		if (backItem != null)
			backItem.setVisible(webView.canGoBack());
		if (forwardItem != null)
			forwardItem.setVisible(webView.canGoForward());
	}

	@Override
	protected TabLayout getTabLayout() {
		return null;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void setImmersiveMode(boolean force){

		// The immersive flags need API 19, so older devices return without changes.
		if (Build.VERSION.SDK_INT < 19 || getWindow().getDecorView() == null) {
			return;
		}

		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
				View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
				View.SYSTEM_UI_FLAG_IMMERSIVE);

		// With force set, every later system UI visibility change, such as the user swiping the
		// bars back, reapplies immersive mode 3000 ms later. Each reapplication installs the
		// listener again. The only call in this class passes false.
		if(force) {
			// Re-enter immersive mode a while after the system bars come back
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int i) {
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							setImmersiveMode(true);
						}
					}, 3000);
				}
			});
		}
	}

	@Override
	protected DrawerLayout getDrawerLayout() {
		return null;
	}

	@Override
	public ProgressBar getProgressBar() {
		return this.progressBar;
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
	public void finish() {
		// The WebView is destroyed before the activity finishes, so webView must already be set,
		// which onCreate does.
		this.webView.destroy();
		super.finish();
	}

	public void hideActionBar() {
		// The toolbar slides up by its height over 350 ms, and the action bar is actually hidden
		// only when the animation ends.
		if (getSupportActionBar().isShowing() && !isHidingActionBar) {
			this.toolbar.animate().translationY(- this.toolbar.getHeight()).setDuration(350).setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					isHidingActionBar = true;
				}
				@Override
				public void onAnimationEnd(Animator animation) {
					isHidingActionBar = false;
					getSupportActionBar().hide();
				}
			});
		}
	}

	public void showActionBar() {
		// The bar is shown first so the toolbar is in the layout, then slid back to 0 over 250 ms.
		// The listener is cleared because a ViewPropertyAnimator keeps its listener across
		// animations, and the hide listener would otherwise hide the bar again at the end.
		if (!getSupportActionBar().isShowing()) {
			getSupportActionBar().show();
			this.toolbar.animate().translationY(0).setDuration(250).setListener(null);
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void exitFullscreen(){

		// Resetting to LAYOUT_STABLE alone drops all the hide and fullscreen flags that
		// setImmersiveMode set.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
	}

	@Override
	public void onBackPressed() {
		// Back walks the web history first and leaves the activity only when there is no earlier
		// page.
		if (this.webView.canGoBack())
			this.webView.goBack();
		else
			super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_browser);


		this.toolbar = (Toolbar) findViewById(R.id.toolbar);

		this.customViewContainer = (ViewGroup)findViewById(R.id.background);

		setSupportActionBar(this.toolbar);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			this.toolbar.setElevation(ViewUtils.dpToPx(this, 5));
		}

		// This runs once, after the first layout: the toolbar is moved above the screen by its
		// measured height and the action bar is hidden, so pages open at full height. The listener
		// is removed with whichever removal method the API level provides.
		this.toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				toolbar.setTranslationY(- toolbar.getHeight());
				getSupportActionBar().hide();
				
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} 
				else
					toolbar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);


		this.webView = (ObservableWebView) findViewById(R.id.web_view);
		this.progressBar = (ProgressBar) findViewById(R.id.progress);
		// A maximum of 100 matches the percentage values onProgressChanged delivers.
		this.progressBar.setMax(100);
		
		AnalyticsTracker.trackScreen(this, "Internal Browser");

		WebSettings webSettings = this.webView.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSaveFormData(true);
		webSettings.setJavaScriptEnabled(true);
		
		webSettings.setDomStorageEnabled(true);

		this.webView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		
		this.webView.setOverscrollListener(new OverscrollListener() {
			
			@Override
			public void onOverscroll() {
				if (!scrolledDown)
					showActionBar();
				else
					hideActionBar();
			}
		});
		this.webView.setOnScrollChangedCallback(new ObservableWebView.ScrollChangedCallback() {
			// The threshold is 52 dp converted by ViewUtils.dpToPx, shown here as T. Each downward
			// check uses the previous anchor. The first downward event, at t=10, anchors
			// lastScrollY at 10, so the bar hides once t exceeds 10+T. The first upward event, say
			// at t=150, re-anchors at 150, so the bar returns only below 150−T or at t==0.
			private int scrollThreshold = ViewUtils.dpToPx(PalabreBrowserActivity.this, 52);
			private int lastScrollY = 0;
			private boolean anchorSet = false;
			private boolean hidden = false;
			
			@Override
			public void onScrollChanged2(int l, int t, int oldl, int oldt) {
				if (oldt < t) { // Scroll down
					if (t > this.lastScrollY + scrollThreshold && !hidden) {
						hideActionBar();
						scrolledDown = true;
						hidden = true;
					}
					if (!anchorSet) {
						this.lastScrollY = t;
						anchorSet = true;
					}
				}
				if (oldt > t) {
					if (hidden) {
						if (t < (this.lastScrollY - scrollThreshold) || t == 0) {
							showActionBar();
							this.lastScrollY = t;
							hidden = false;
						}
					}
					if (anchorSet) {
						this.lastScrollY = t;
						anchorSet = false;
					}
				}
			}
		});

		this.webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, final String url) {
				// The title and the back/forward items are updated only when the page has a
				// non-blank title.
				if (view != null && view.getTitle() != null && !view.getTitle().trim().equals("")) {
					getSupportActionBar().setTitle(view.getTitle());
					updateBackForwardItems();
				}
			}

			@Override
			public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
				super.onPageStarted(webView, s, bitmap);
				updateBackForwardItems();
			}


			@Override
			public boolean shouldOverrideUrlLoading(WebView webview,
					String url) {
				// URLs with this prefix are handed to whichever activity handles them through a
				// VIEW intent, and the browser closes.
				if (url.startsWith("palabre://feedlyauth")) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					PalabreBrowserActivity.this.startActivity(i);
					PalabreBrowserActivity.this.finish();
					return true;
				}
				
				// Social or store links open in an external app only when the launch allowed
				// external redirects.
				if (PalabreBrowserActivity.this.allowExternalRedirect && UrlUtils.isSocialOrStoreLink(url)) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}

				// Every other URL is loaded inside this WebView, and returning true marks the
				// navigation as handled here.
				webview.loadUrl(url);
				return true;
			}

		});

		this.webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Below 100, any running fade-out is cancelled and the bar is made fully opaque
				// again. At 100 it fades to alpha 0 and then becomes GONE.
				if(progress != 100) {
					PalabreBrowserActivity.this.progressBar.animate().cancel();
					PalabreBrowserActivity.this.progressBar.setAlpha(1);
					PalabreBrowserActivity.this.progressBar.setVisibility(View.VISIBLE);
				}
				else
					PalabreBrowserActivity.this.progressBar.animate().alpha(0).setListener(new AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animator animation) {
						}
						
						@Override
						public void onAnimationEnd(Animator animation) {
							 PalabreBrowserActivity.this.progressBar.setVisibility(View.GONE);
						}
						
						@Override
						public void onAnimationCancel(Animator animation) {
						}
					});
				
				// The value is clamped to at least 5 so a just-started load is visible; for
				// example, a progress of 2 is shown as 5.
				if (progress < 5)
					PalabreBrowserActivity.this.progressBar.setProgress(5);
				else
					PalabreBrowserActivity.this.progressBar.setProgress(progress);

				super.onProgressChanged(view, progress);
			}
			
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				super.onShowCustomView(view, callback);
				
				// Only FrameLayout custom views, such as full-screen video, are mounted. They fill
				// the container with a black background and gravity 17, which is Gravity.CENTER,
				// and are brought in front of the WebView.
				if (view instanceof FrameLayout) {
					hideActionBar();
					view.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
					PalabreBrowserActivity.this.customViewContainer.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 17));
					view.bringToFront();
					PalabreBrowserActivity.this.customView = view;
					
					// Immersive mode is entered without force here, so the bars stay visible once
					// the user reveals them.
					setImmersiveMode(false);
				}
			}
			
			@Override
			public void onHideCustomView() {
				super.onHideCustomView();
				// The view is removed and cleared before leaving fullscreen. The action bar stays
				// hidden until the next scroll or overscroll shows it.
				if (PalabreBrowserActivity.this.customView != null) {
					
					PalabreBrowserActivity.this.customViewContainer.removeView(customView);
					PalabreBrowserActivity.this.customView = null;
				}
				
				exitFullscreen();
			}
		});

		this.shareIntent = new Intent();

		// Extras are read on every creation. On recreation the page is restored from the saved
		// WebView state.
		final Bundle bundle = getIntent().getExtras();

		// The launch intent must carry extras. browsed_url serves both as the page to load and as
		// part of the share text.
		final String browsedUrl = bundle.getString("browsed_url");
		this.allowExternalRedirect = bundle.getBoolean("ALLOW_EXTERNAL_REDIRECT", true);
		final String sourceTitle = bundle.getString("source_title");
		final String articleTitle = bundle.getString("title");

		getSupportActionBar().setTitle(articleTitle);

		// A failed restore returns null, and the activity then falls back to loading browsed_url
		// as on a fresh start.
		if (savedInstanceState == null || this.webView.restoreState(savedInstanceState) == null)
			this.webView.loadUrl(browsedUrl);

		// The share intent is filled here, and onCreateOptionsMenu later hands this same object to
		// the share provider.
		this.shareIntent.setAction(Intent.ACTION_SEND);
		this.shareIntent.putExtra(Intent.EXTRA_SUBJECT, articleTitle);
		this.shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_with_text, sourceTitle, browsedUrl));
		this.shareIntent.setType("text/plain");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.webView != null)
			this.webView.saveState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.browse_activity, menu);
		this.backItem = menu.findItem(R.id.web_back);
		this.forwardItem = menu.findItem(R.id.web_forward);
		// The provider lookup may return null, and in that case no share intent is attached.
		this.shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_item_share));
		if (this.shareProvider != null) {
			this.shareProvider.setShareIntent(this.shareIntent);
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On LGE-branded devices the menu key-down is consumed and the overflow menu is opened on
		// key-up.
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
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.web_back:
			this.webView.goBack();
			break;
		case R.id.web_forward:
			this.webView.goForward();
			break;
		case R.id.web_open:
			// This opens the WebView's current URL, trimmed, in an external app rather than the
			// original browsed_url.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(this.webView.getUrl().trim()));
			startActivity(i);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (this.webView != null)
			this.webView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.webView != null)
			this.webView.onResume();
	}

	@Override
	public Toolbar getToolbar() {
		return this.toolbar;
	}
}
