/*
 * Labelled, switchable entry tied to a keyword type, with a counter that starts at 0 and can only
 * be raised by one at a time through incrementCount.
 */
package com.bridatra.palabre.data;

import com.bridatra.palabre.provider.widgets.keyword.KeywordType;

public class WidgetItem {
    private long id;

    private String label;

    private boolean enabled;

    private KeywordType provider;

    private int count = 0;

    /**
     * The count is not a constructor argument, so every new item begins at 0.
     */
    public WidgetItem(long id, String label, boolean enabled, KeywordType provider) {
        this.id = id;
        this.label = label;
        this.enabled = enabled;
        this.provider = provider;
    }

    public String getLabel() {
        return label;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public KeywordType getProvider() {
        return provider;
    }

    public long getId() {
        return id;
    }

    public void incrementCount() {
        ++count;
    }

    public int getCount() {
        return count;
    }
}
