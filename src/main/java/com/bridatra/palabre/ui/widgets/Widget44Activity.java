/*
 * Gives the shared widget configuration screen what is specific to the 4x4 widget: its title
 * string, the WIDGET_44 type it stores, and Widget44 as its provider class.
 */
package com.bridatra.palabre.ui.widgets;

import com.bridatra.palabre.R;
import com.bridatra.palabre.provider.widgets.model.WidgetType;

/**
 * Configuration screen of the 4x4 article-list widget.
 */
public class Widget44Activity extends BaseWidgetConfigActivity {

    @Override
    protected String getActivityTitle() {
        return getString(R.string.widget_44_title);
    }

    @Override
    protected WidgetType createDataSource() {
        return WidgetType.WIDGET_44;
    }

    @Override
    protected Class<?> getProviderClass() {
        return Widget44.class;
    }
}
