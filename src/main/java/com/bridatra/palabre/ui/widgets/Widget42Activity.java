/*
 * Gives the shared widget configuration screen what is specific to the 4x2 widget: its title
 * string, the WIDGET_42 type it stores, and Widget42 as its provider class.
 */
package com.bridatra.palabre.ui.widgets;

import com.bridatra.palabre.R;
import com.bridatra.palabre.provider.widgets.model.WidgetType;

/**
 * Configuration screen of the 4x2 article-stack widget.
 */
public class Widget42Activity extends BaseWidgetConfigActivity {

    @Override
    protected String getActivityTitle() {
        return getString(R.string.widget_42_title);
    }

    @Override
    protected WidgetType createDataSource() {
        return WidgetType.WIDGET_42;
    }

    @Override
    protected Class<?> getProviderClass() {
        return Widget42.class;
    }
}
