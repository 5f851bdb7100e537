/*
 * Lists the sources of one recommendation Category and lets the user add any that are not yet
 * among their own sources. Rows come from the category's sources. The Source2 list given to the
 * constructor or setItems only decides whether a row shows a check mark or an add button. Tapping
 * the add button or the row of a source not yet added opens an AddSourceDialog, prefilled from
 * that source and the category name.
 */
package com.bridatra.palabre.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;
import com.bridatra.palabre.core.palabreapi.data.Category;
import com.bridatra.palabre.core.palabreapi.data.Source;
import com.bridatra.palabre.data.Source2;
import com.bridatra.palabre.ui.dialog.AddSourceDialog;
import com.bridatra.palabre.ui.views.CircleTransform;

import java.util.Iterator;
import java.util.List;

public class RecommendationAdapter2 extends RecyclerView.Adapter {

    private static final String TAG = "x";
    private final Context context;
    /**
     * Rows to display, taken from the category; getItemCount and bindItem both index into this
     * list.
     */
    private List<Source> sources;
    private final FragmentManager fragmentManager;
    private final String categoryName;

    public RecommendationAdapter2(Context context, Category category, List<Source2> sources, FragmentManager fragmentManager) {
        this.context = context;
        this.sources = category.getSources();
        this.fragmentManager = fragmentManager;
        this.categoryName = category.getName();
        items = sources;
    }

    static class RecommendationViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        private final TextView descriptionView;
        private final ImageView imageView;
        private final View containerView;
        private final ImageButton addButton;
        private final ImageButton settingsButton;

        public RecommendationViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.recommendation_view_all_item, parent, false));
            titleView = (TextView) itemView.findViewById(R.id.item);
            descriptionView = (TextView) itemView.findViewById(R.id.item_description);
            imageView = (ImageView) itemView.findViewById(R.id.item_image);
            containerView = itemView.findViewById(R.id.container);
            settingsButton = (ImageButton) itemView.findViewById(R.id.extension_settings);
            addButton = (ImageButton) itemView.findViewById(R.id.add_button);
        }
    }

    /**
     * The user's existing sources, compared against each row by url.
     */
    private List<Source2> items;

    public RecommendationViewHolder newViewHolder(ViewGroup parent, int viewType) {
        return new RecommendationViewHolder(parent);
    }

    /**
     * Loads the source image with Glide as a circular bitmap without disk caching, then picks the
     * added or not-added state for the button.
     */
    public void bindItem(RecommendationViewHolder holder, final int position) {
        final Source item = sources.get(position);
        holder.titleView.setText(item.getName());
        holder.descriptionView.setText(item.getDescription());
        Glide.with(context).load(item.getImageUrl()).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE).transform(new CircleTransform(context)).into(holder.imageView);
        // The source is already added when one of the user's sources has the same data url
        boolean isAdded = false;
        Iterator<Source2> iterator = items.iterator();
        while (iterator.hasNext()) {
            Source2 source = iterator.next();
            // Entries with a null siteUrl are skipped, so they never mark a row as added.
            if (source.siteUrl != null && source.siteUrl.equals(item.getDataUrl())) {
                isAdded = true;
                break;
            }
        }
        if (isAdded) {
            // Listeners are cleared because holders are recycled; a row that earlier showed an
            // addable source would otherwise still open the dialog.
            holder.addButton.setOnClickListener(null);
            holder.containerView.setOnClickListener(null);
            holder.addButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.round_teal_comp));
            holder.addButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_check));
        }
        else {
            holder.addButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_add));
            holder.addButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.s_round_teal));
            // One listener is shared by the add button and the whole row container.
            final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final AddSourceDialog dialog = AddSourceDialog.newInstance();
                    final Source2 source = new Source2();
                    // The new Source2 takes the recommendation's data url as siteUrl, its url as
                    // description and its image url as language.
                    source.siteUrl = item.getDataUrl();
                    source.description = item.getUrl();
                    source.language = item.getImageUrl();
                    if (PalabreApplication.isFeedlyDefault()) {
                        // When Feedly is the default, logoUrl is the data url prefixed with
                        // "feed/", so data url D gives "feed/D"; otherwise logoUrl is not assigned
                        // here.
                        source.logoUrl = "feed/" + item.getDataUrl();
                    }
                    source.name = item.getName();
                    dialog.setSource(source);
                    dialog.setCategoryName(categoryName);
                    dialog.show(fragmentManager, AddSourceDialog.class.getSimpleName());
                }
            };
            holder.addButton.setOnClickListener(listener);
            holder.containerView.setOnClickListener(listener);
        }
    }

    /**
     * Only swaps the list and does not notify the adapter, so rows reflect the change the next
     * time they are bound.
     */
    public void setItems(final List<Source2> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // The count follows the category's sources, not the user's list.
        return sources.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only creates RecommendationViewHolder
        // instances.
        bindItem((RecommendationViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return newViewHolder(parent, viewType);
    }
}
