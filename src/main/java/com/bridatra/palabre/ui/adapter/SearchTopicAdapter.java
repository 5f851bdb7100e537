/*
 * Adapts a list of topic strings to rows inflated from the search_topic layout, reusing recycled
 * row views through a holder kept in each view's tag.
 */
package com.bridatra.palabre.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bridatra.palabre.R;

import java.util.List;

public class SearchTopicAdapter extends ArrayAdapter<String> {

    protected class TopicViewHolder {
        public TextView textView;
    }

    public SearchTopicAdapter(final Context context, final int resource, final List<String> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        TopicViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.search_topic, parent, false);
            holder = new TopicViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        }
        else {
            holder = (TopicViewHolder) convertView.getTag();
        }
        final String topic = getItem(position);
        holder.textView.setText(topic);
        return convertView;
    }
}
