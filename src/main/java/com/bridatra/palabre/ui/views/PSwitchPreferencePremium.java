/*
 * A switch preference that shows a teal-tinted premium flag icon in its row when ads are enabled.
 * The icon is added to the row before the standard binding. Its initLayout does nothing, so layout
 * setup comes only from PSwitchPreference.
 */
package com.bridatra.palabre.ui.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;
import com.bridatra.palabre.util.ViewUtils;

public class PSwitchPreferencePremium extends PSwitchPreference {

    public PSwitchPreferencePremium(Context context) {
        super(context);
        initLayout();
    }

    public PSwitchPreferencePremium(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public PSwitchPreferencePremium(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    public PSwitchPreferencePremium(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLayout();
    }

    private void initLayout() {
    }

    @Override
    protected void onBindView(View view) {
        // Checked at each bind, so the flag follows the current value of areAdsEnabled.
        if (PalabreApplication.areAdsEnabled()) {
            ImageView iv = new ImageView(view.getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
            iv.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_premium_flag));
            // A 16dp left margin and top gravity; these LinearLayout params only take effect if
            // the row view is a LinearLayout.
            layoutParams.setMargins(ViewUtils.dpToPx(view.getContext(), 16), 0, 0, 0);
            layoutParams.gravity = Gravity.TOP;
            iv.setLayoutParams(layoutParams);
            iv.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.teal));

            // Right padding is set to zero so the appended flag reaches the row's right edge. The
            // cast that follows requires the row view to be a ViewGroup.
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), 0, view.getPaddingBottom());
            ((ViewGroup)view).addView(iv);
        }
        // The base binding runs after the flag is added, so it binds title, summary and switch
        // into the modified row.
        super.onBindView(view);
    }
}
