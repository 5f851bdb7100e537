/*
 * Mutable record for a category of sources, with public fields and a list of sources. Identity
 * rests on id alone.
 */
package com.bridatra.palabre.data;

import java.util.ArrayList;
import java.util.List;

public class Category2 {
    public long id;

    public String name;

    public String slug;

    public String description;

    public int position;

    public int unread = 0;

    public List<Source2> sources = new ArrayList<>();

    public boolean hidden;

    public boolean locked;

    public boolean premium;

    public long lastRead;

    public boolean favorite;

    public int iconResId;

    public String authority;

    public int unreadCount;

    /**
     * Sums the priority of every source in the list. An empty list gives 0.
     */
    public int getPriorityTotal() {
        int priorityTotal = 0;
        for (Source2 source: sources) {
            priorityTotal += source.priority;
        }

        return priorityTotal;
    }

    @Override
    public boolean equals(Object object) {
        // Only id is compared, so two categories with different names but the same id are equal.
        if (object instanceof Category2) {
            if (id == ((Category2) object).id) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the same way Long.hashCode does. For example, id 1L <<
        // 32 hashes to 1.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return "Category " + id + " - " + name;
    }
}
