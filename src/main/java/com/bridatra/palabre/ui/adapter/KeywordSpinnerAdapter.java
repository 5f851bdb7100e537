/*
 * Spinner adapter over a list of widget items that shows each item's label in the platform's
 * simple spinner layouts.
 */
package com.bridatra.palabre.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bridatra.palabre.data.WidgetItem;

import java.util.List;

/**
 * The keywords of the toolbar's spinner, by their text.
 */
public class KeywordSpinnerAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<WidgetItem> items;

    public KeywordSpinnerAdapter(Activity activity, List<WidgetItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are the items' own ids, so the spinner's selected id identifies the keyword.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is. Otherwise a new simple_spinner_item is inflated,
        // whose root is a TextView.
        TextView view = (TextView) (convertView != null ? convertView
                : activity.getLayoutInflater().inflate(android.R.layout.simple_spinner_item, parent, false));
        view.setText(items.get(position).getLabel());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The open drop-down uses the platform's drop-down item layout instead.
        TextView view = (TextView) (convertView != null ? convertView
                : activity.getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item, parent, false));
        view.setText(items.get(position).getLabel());
        return view;
    }
}
