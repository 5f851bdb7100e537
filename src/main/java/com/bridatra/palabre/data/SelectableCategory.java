/*
 * Category wrapper that adds a selection flag, which starts false.
 */
package com.bridatra.palabre.data;

public class SelectableCategory extends Category2 {
    private boolean selected;

    /**
     * Copies id, name and slug, and shares the same sources list by reference. Every other field
     * keeps its default.
     */
    public SelectableCategory(Category2 category) {
        id = category.id;
        name = category.name;
        slug = category.slug;
        sources = category.sources;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean getSelected() {
        return selected;
    }
}
