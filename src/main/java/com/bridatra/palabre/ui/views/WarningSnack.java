/*
 * Shows one warning overlay at a time on an activity and queues any later snacks. show() either
 * adds the snack to a static queue or inflates the layout, adds it over the activity content,
 * fades it in and posts a SnackShowRunnable after the duration. That runnable fades the overlay
 * out and clears isShowing. SnackAnimationListener then removes the views and shows the head of
 * the queue.
 */
package com.bridatra.palabre.ui.views;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridatra.palabre.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Show a warning snack for a certain time, and if multiple snacks
 * are launched chain them sequentially
 */
public class WarningSnack {
    private static final String TAG = WarningSnack.class.getSimpleName();

    /**
     * Shared by every instance. It is true from the start of a show until its fade-out begins.
     */
    static boolean isShowing;
    /**
     * A FIFO queue shared by all instances. The snack at index 0 stays there while it is
     * displayed.
     */
    static List<WarningSnack> pendingSnacks = new ArrayList<WarningSnack>();

    /**
     * Defaults to 0, in which case the dismissal is posted with no delay.
     */
    private long duration;
    private String text;
    private Drawable icon;

    Activity activity;

    @SuppressWarnings("unused")
    private WarningSnack() {}

    public WarningSnack(Activity activity) {
        this.activity = activity;
    }

    public WarningSnack setText(String s) {
        this.text = s;
        return this;
    }

    public WarningSnack setIcon(Drawable d) {
        this.icon = d;
        return this;
    }

    public WarningSnack setDuration(long durationMs) {
        this.duration = durationMs;
        return this;
    }

    public void show() {
        if (isShowing) {
            // A snack already waiting is not queued twice.
            if (!pendingSnacks.contains(this))
                pendingSnacks.add(this);
            return;
        }
        isShowing = true;
        final ViewGroup popupView = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.warning_snack, null);
        activity.addContentView(popupView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView textView = (TextView) popupView.findViewById(R.id.text);
        ImageView image = (ImageView) popupView.findViewById(R.id.image);

        // With empty text, the layout's own text stays in place.
        if (!TextUtils.isEmpty(text))
            textView.setText(text);
        if (icon != null)
            image.setImageDrawable(icon);

        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
        popupView.startAnimation(animation);

        // The dismissal always runs on the main thread's looper, whatever thread show() was called
        // from.
        new Handler(Looper.getMainLooper()).postDelayed(new SnackShowRunnable(this, popupView), duration);
    }

}
