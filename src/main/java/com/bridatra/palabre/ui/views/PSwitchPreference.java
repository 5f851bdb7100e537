/*
 * A CheckBoxPreference that installs preference_switch_layout as its widget layout in each of its
 * four constructors. It shows that layout's widget while keeping the checkbox preference's boolean
 * storage and toggling.
 */
package com.bridatra.palabre.ui.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;

import com.bridatra.palabre.R;

public class PSwitchPreference extends android.preference.CheckBoxPreference {

    public PSwitchPreference(Context context) {
        super(context);
        initLayout();
    }

    public PSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public PSwitchPreference(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    /**
     * The four-argument CheckBoxPreference constructor exists only from API 21; this constructor
     * must not be called on older versions.
     */
    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    public PSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initLayout();
    }

    private void initLayout() {
        setWidgetLayoutResource(R.layout.preference_switch_layout);
    }
}
