package com.bridatra.palabre.ui.widgets;

import com.bridatra.palabre.R;
import com.bridatra.palabre.provider.widgets.model.WidgetType;

/**
 * Configuration screen of the 1x1 unread-count widget.
 */
public class Widget11Activity extends BaseWidgetConfigActivity {

    @Override
    protected String getActivityTitle() {
        return getString(R.string.widget_11_title);
    }

    @Override
    protected WidgetType createDataSource() {
        return WidgetType.WIDGET_11;
    }

    @Override
    protected Class<?> getProviderClass() {
        return Widget11.class;
    }
}
