/*
 * Feeds a toolbar spinner from a label array resource, using one layout for the closed view and
 * another for dropdown rows. Each inflated view is tagged DROPDOWN or NON_DROPDOWN, so a recycled
 * view is reused only for the kind it was built for. The closed view also shows a title that reads
 * the app name while ads are enabled and the premium name otherwise.
 */
package com.bridatra.palabre.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;

public class ToolbarSpinnerAdapter extends BaseAdapter {

    private CharSequence[] labels;
    private Activity activity;

    public ToolbarSpinnerAdapter(Activity activity, int labelsArrayId) {

        labels = activity.getResources().getTextArray(labelsArrayId);
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return labels.length;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // A recycled view that was not inflated as a dropdown row is replaced, since the closed
        // layout differs.
        if (convertView == null || !convertView.getTag().toString().equals("DROPDOWN")) {
            convertView = activity.getLayoutInflater().inflate(R.layout.toolbar_spinner_item_dropdown, parent, false);
            convertView.setTag("DROPDOWN");
        }

        TextView label = (TextView) convertView.findViewById(android.R.id.text1);
        label.setText((CharSequence) getItem(position));

        return convertView;
    }

    @Override
    public Object getItem(int position) {
        return labels[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The matching tag check for the closed view, so a dropdown row is never reused here.
        if (convertView == null || !convertView.getTag().toString().equals("NON_DROPDOWN")) {
            convertView = activity.getLayoutInflater().inflate(R.layout.toolbar_spinner_item_actionbar, parent, false);
            convertView.setTag("NON_DROPDOWN");
        }

        TextView label = (TextView) convertView.findViewById(android.R.id.text1);
        label.setText((CharSequence) getItem(position));

        TextView title = (TextView) convertView.findViewById(R.id.title);
        // The title is re-read on every bind, so a change in the ads setting shows the next time
        // the closed view is drawn.
        if (PalabreApplication.areAdsEnabled()) {
            title.setText(activity.getString(R.string.app_name));
        } else {
            title.setText(activity.getString(R.string.palabre_premium));
        }

        return convertView;
    }
}
