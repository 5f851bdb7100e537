/*
 * Wraps one CategoryFilter given to the constructor; unlike most events in this package, it does
 * not extend EventBusEvent.
 */
package com.bridatra.palabre.core.bus;

import com.bridatra.palabre.data.CategoryFilter;

public class CategoryListDataChangedEvent {
    private final CategoryFilter navigationDrawerData;

    public CategoryListDataChangedEvent(
            CategoryFilter navigationDrawerData) {
        this.navigationDrawerData = navigationDrawerData;
    }

    public CategoryFilter getNavigationDrawerData() {
        return navigationDrawerData;
    }
}
