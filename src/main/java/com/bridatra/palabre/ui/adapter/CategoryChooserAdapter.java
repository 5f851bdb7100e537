/*
 * Shows a list of SelectableCategory rows with a checkbox each. The items' own selected flags hold
 * the state: a checkbox click flips the flag of every item with that category id and redraws the
 * list. getSelectedIds then gathers the ids whose flag is set.
 */
package com.bridatra.palabre.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bridatra.palabre.R;
import com.bridatra.palabre.data.Category2;
import com.bridatra.palabre.data.SelectableCategory;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CategoryChooserAdapter extends ArrayAdapter<SelectableCategory> {

    private final Context context;

    public CategoryChooserAdapter(Context context, int resource, List<SelectableCategory> selectable) {
        super(context, resource, selectable);
        this.context = context;
    }

    /**
     * Builds a new set on each call; it is empty when nothing is selected, and items sharing an id
     * add that id once.
     */
    public Set<Long> getSelectedIds() {
        Set<Long> selectedIds = new HashSet<Long>();
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getSelected())
                selectedIds.add(getItem(i).id);
        }

        return selectedIds;
    }

    /**
     * Matches by id, not by object, so every item with that id flips. When none matches nothing
     * changes, but the list is still redrawn.
     */
    public void toggleCategory(Category2 category) {
        for (int i = 0; i < getCount(); i++) {
            if (category.id == getItem(i).id) {
                getItem(i).setSelected(!getItem(i).getSelected());
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Rows are recycled: a new row is inflated once and its holder stored as the view tag, and
        // later binds reuse that holder.
        if (convertView == null) {
            convertView = (LayoutInflater.from(context)).inflate(R.layout.category_choser_item, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final SelectableCategory category = getItem(position);

        holder.title.setText(category.name);
        holder.checkBox.setChecked(category.getSelected());
        // The listener is reset on every bind so that a recycled row toggles the category it
        // currently shows. The redraw after the toggle sets the box from the item's flag.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCategory(category);
            }
        });

        return convertView;
    }

    private class ViewHolder {
        public TextView title;
        public CheckBox checkBox;
    }
}
