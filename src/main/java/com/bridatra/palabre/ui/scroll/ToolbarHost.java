/*
 * Contract through which a host exposes its toolbar, reports bar and FAB visibility and the top
 * inset, and changes them.
 */
package com.bridatra.palabre.ui.scroll;

import android.support.v7.widget.Toolbar;

public interface ToolbarHost {

    Toolbar getToolbar();

    boolean isToolbarVisible();

    boolean isFabVisible();

    float getTopInset();

    void setFabVisible(boolean visible);

    void setBarsVisible(boolean visible, boolean animate);

}
