/*
 * List adapter for reordering a mixed list of Category2 and Source2 objects, each row showing the
 * item's name. replaceItems clears the list and adds the given items in their order, and swapItems
 * moves them through the base class. The adapter stores a scope through setListener and
 * getListener and a selectedId through its setter and getter, and reads neither when building
 * rows.
 */
package com.bridatra.palabre.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridatra.palabre.R;
import com.bridatra.palabre.data.Category2;
import com.bridatra.palabre.data.Source2;
import com.bridatra.palabre.ui.fragment.ManageSourcesFragment;
import com.nhaarman.listviewanimations.ArrayAdapter;

import java.util.Collection;
import java.util.List;

public class CategoryReorderAdapter extends ArrayAdapter<Object> {
    private static final String TAG = "c";

    private Activity activity;
    private ManageSourcesFragment.ItemType scope;
    private long selectedId;

    public CategoryReorderAdapter(Activity activity, ManageSourcesFragment.ItemType scope) {
        super();
        this.activity = activity;
        this.scope = scope;
    }

    public long getSelectedId() { return selectedId; }

    @Override
    public void swapItems(int from, int to) {
        super.swapItems(from, to);
    }

    public void setSelectedId(long selectedId) { this.selectedId = selectedId; }

    public void setListener(ManageSourcesFragment.ItemType scope) { this.scope = scope; }

    /**
     * Leaves exactly the given items, in the given order, in place of all current ones.
     */
    public void replaceItems(List<? extends Object> catSources) {
        clear();
        // add to adapter
        addAll((Collection) catSources);
    }

    public ManageSourcesFragment.ItemType getListener() { return scope; }

    /**
     * An item's id comes from its hashCode, not its position, so the id follows the object when
     * swapItems moves it. Two items with equal hash codes get the same id.
     */
    @Override
    public long getItemId(int position) {
        Object item = getItem(position);
        return (long) item.hashCode();
    }

    @Override
    public boolean hasStableIds() { return true; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReorderViewHolder holder;

        // Recycled rows keep their holder in the view tag, so the title lookup runs once per row.
        if (convertView == null) {
            convertView = (LayoutInflater.from(activity)).inflate(R.layout.category_reorder_item, parent, false);
            holder = new ReorderViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);

            convertView.setTag(holder);
        } else {
            holder = (ReorderViewHolder) convertView.getTag();
        }

        Object item = getItem(position);
        // Only Category2 and Source2 set the text; an item of any other type leaves the title as
        // the row last showed it.
        if (item instanceof Category2) {
            holder.title.setText(((Category2) item).name);
        } else if (item instanceof Source2) {
            holder.title.setText(((Source2) item).name);
        }

        return convertView;
    }

    protected class ReorderViewHolder {
        public TextView title;
    }
}
