/*
 * RecyclerView adapter over a keyword list handed in by the caller, which it edits in place.
 * Removal happens in two steps. The remove button takes the item out of the list and out of view
 * and queues it, then tells the listener. deleteRemovedKeyword later deletes the queued items
 * through the keywords content URI.
 */
package com.bridatra.palabre.ui.adapter;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridatra.palabre.R;
import com.bridatra.palabre.data.WidgetItem;
import com.bridatra.palabre.provider.widgets.keyword.KeywordUris;

import java.util.ArrayList;
import java.util.List;

/**
 * The keywords of one type, each with a remove button. A removed keyword leaves the list at once and is deleted
 * from the database by deleteRemovedKeyword.
 */
public class KeywordAdapter extends RecyclerView.Adapter<KeywordAdapter.KeywordViewHolder> {

    public interface OnKeywordsChangedListener {
        void onKeywordsChanged();
    }

    private final Context context;
    private final List<WidgetItem> keywords;
    /**
     * Keywords taken out of the list but not yet deleted from the provider.
     */
    private final List<WidgetItem> removed = new ArrayList<>();
    private final OnKeywordsChangedListener listener;

    public KeywordAdapter(Context context, List<WidgetItem> keywords, FragmentManager fragmentManager, OnKeywordsChangedListener listener) {
        this.context = context;
        this.keywords = keywords;
        this.listener = listener;
    }

    static class KeywordViewHolder extends RecyclerView.ViewHolder {
        final TextView keyword;
        final View remove;

        KeywordViewHolder(View itemView) {
            super(itemView);
            keyword = (TextView) itemView.findViewById(R.id.keyword);
            remove = itemView.findViewById(R.id.remove);
        }
    }

    @Override
    public KeywordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new KeywordViewHolder(LayoutInflater.from(context).inflate(R.layout.keyword_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final KeywordViewHolder holder, int position) {
        holder.keyword.setText(keywords.get(position).getLabel());
        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the holder's current position rather than the bound one, because earlier
                // removals shift the items. NO_POSITION means the row is already on its way out,
                // as after a second tap on the same remove button.
                int at = holder.getAdapterPosition();
                if (at == RecyclerView.NO_POSITION)
                    return;
                removed.add(keywords.remove(at));
                notifyItemRemoved(at);
                // Called without a null check, so a listener has to be supplied.
                listener.onKeywordsChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return keywords.size();
    }

    public void deleteRemovedKeyword() {
        // Issues one delete per removed item, selected by _id. Clearing the queue afterwards keeps
        // a second call from deleting them again.
        for (WidgetItem item : removed)
            context.getContentResolver().delete(KeywordUris.CONTENT_URI, "_id=?", new String[]{String.valueOf(item.getId())});
        removed.clear();
    }
}
