package com.bridatra.palabre.core.bus;

import com.bridatra.palabre.data.g;

/**
 * Unlike most events here, this one does not extend EventBusEvent.
 */
public class CategoryListDataChangedEvent {
    private final g navigationDrawerData;

    public CategoryListDataChangedEvent(
            g navigationDrawerData) {
        this.navigationDrawerData = navigationDrawerData;
    }

    public g getNavigationDrawerData() {
        return navigationDrawerData;
    }
}
