/*
 * A WebView that tells an OnLoadFinishedListener when its content seems to be loaded. The listener
 * fires either from notifyLoadFinished, called from outside, or from invalidate once the content
 * has a height.
 */
package com.bridatra.palabre.ui.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;

public class LoadingListenerWebView extends WebView {

	private static final String TAG = "LoadingListenerWebView";

	public LoadingListenerWebView(Context context) {
		super(context);
	}

	public LoadingListenerWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoadingListenerWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	OnLoadFinishedListener listener;

	public void notifyLoadFinished() {
		// Posted to the main looper with a 50 ms delay, so the listener runs on the UI thread even
		// when this method is called from another thread.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onLoadFinished();
			}
		}, 50);
	}

	@Override
	public void invalidate() {
		super.invalidate();

		if (listener != null && getContentHeight() > 0)
			listener.onLoadFinished();
	}

	public void setOnLoadFinishedListener(OnLoadFinishedListener listener) {
		this.listener = listener;
	}

	public interface OnLoadFinishedListener {
		void onLoadFinished();
	}
}
