/*
 * Lists feed search results with a title, summary, subscriber count and image, plus an add button
 * that opens AddSourceDialog unless the source matches one in installedSources. When RSS is the
 * default, the constructor asks FeedUtils to resolve images for sources whose language field is
 * empty. Each resolved image url is written into the language field of every source with the same
 * site url, and that row is refreshed on the main looper. bindViewHolder then loads that field
 * through Glide as the image. setInstalledSources swaps the comparison list and redraws every row,
 * turning add buttons into check marks where sources now match.
 */
package com.bridatra.palabre.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;
import com.bridatra.palabre.core.palabreapi.data.SourceImage;
import com.bridatra.palabre.data.Source2;
import com.bridatra.palabre.ui.dialog.AddSourceDialog;
import com.bridatra.palabre.util.FeedUtils;

import java.util.ArrayList;
import java.util.List;

public class FeedSearchAdapter extends RecyclerView.Adapter {

    private static final String TAG = "k";
    private final Context context;
    private final FragmentManager fragmentManager;
    private List<Source2> sources;
    private List<Source2> installedSources;

    /**
     * sources is kept by reference and is written to by the image callback, so the caller's list
     * changes too.
     */
    public FeedSearchAdapter(Context context, @NonNull final List<Source2> sources, FragmentManager fragmentManager, List<Source2> installedSources) {
        this.context = context;
        this.sources = sources;
        this.fragmentManager = fragmentManager;
        this.installedSources = installedSources;

        // A source with an empty language field has no image url yet, so only those are sent for
        // resolving.
        List<Source2> sourcesWithoutImage = new ArrayList<>();
        for (final Source2 source : sources) {
            if (TextUtils.isEmpty(source.language)) {
                sourcesWithoutImage.add(source);
            }
        }

        // RecyclerView notifications belong on the main thread, so each row change is posted
        // through a handler on the main looper.
        final Handler mHandler = new Handler(Looper.getMainLooper());
        if(PalabreApplication.isRssDefault() && sourcesWithoutImage.size() > 0) {
            FeedUtils.resolveSourceImages(sourcesWithoutImage, new FeedUtils.ImageCallback() {
                @Override
                public void onImage(final SourceImage image) {
                    // Scans the full list rather than just the unresolved sources, so every source
                    // with a matching siteUrl gets the image and its own row refresh. The index is
                    // copied into a final local for the Runnable.
                    for (int i = 0; i < sources.size(); i++) {
                        if (sources.get(i).siteUrl.equals(image.getDataUrl())) {
                            sources.get(i).language = image.getImageUrl();
                            final int position = i;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    notifyItemChanged(position);
                                }
                            });
                        }
                    }
                }

                @Override
                public void onEmpty() {

                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return sources.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((FeedSearchViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    public FeedSearchViewHolder newViewHolder(ViewGroup parent, int viewType) {
        return new FeedSearchViewHolder(parent);
    }

    public void bindViewHolder(final FeedSearchViewHolder holder, int position) {
        final Source2 source = sources.get(position);

        holder.titleView.setText(source.name);
        holder.descriptionView.setText(source.summary);

        // With RSS as the default, the description is hidden and the title may wrap to five lines;
        // otherwise the title is one line above the description.
        if(PalabreApplication.isRssDefault()) {
            holder.descriptionView.setVisibility(View.GONE);
            holder.titleView.setMaxLines(5);
        } else {
            holder.descriptionView.setVisibility(View.VISIBLE);
            holder.titleView.setMaxLines(1);
        }

        // A null subscriber count hides the label; any other value fills the subscribers string
        // resource.
        if (source.subscribers == null) {
            holder.popularityView.setVisibility(View.GONE);
        } else {
            holder.popularityView.setText(context.getString(R.string.subscribers, source.subscribers));
            holder.popularityView.setVisibility(View.VISIBLE);
        }

        holder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Glide loads the resolved url with the placeholder shown meanwhile; an empty field shows
        // the placeholder directly.
        if (!TextUtils.isEmpty(source.language)) {
            com.bumptech.glide.Glide.with(context).load(source.language).centerCrop().placeholder(R.drawable.placeholder).into(holder.imageView);
        } else {
            holder.imageView.setImageResource(R.drawable.placeholder);
        }

        // Each bind scans installedSources linearly, stopping at the first match.
        boolean alreadyAdded = false;
        for(Source2 sourceListItem : installedSources) {
            // a source counts as added when either its url or its site url matches
            if((sourceListItem.description != null && sourceListItem.description.equals(source.description)) || (sourceListItem.siteUrl != null && sourceListItem.siteUrl.equals(source.siteUrl))) {
                alreadyAdded = true;
                break;
            }
        }

        if(alreadyAdded) {
            // The listener is cleared because a recycled holder may still hold the previous row's
            // add listener.
            holder.addButton.setOnClickListener(null);
            holder.addButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.round_teal_comp));
            holder.addButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_check));
        } else {
            holder.addButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_add));
            holder.addButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.s_round_teal));
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog gets this row's source and is shown under its class's simple name
                    // as the fragment tag.
                    AddSourceDialog addSourceDialog = AddSourceDialog.newInstance();
                    addSourceDialog.setSource(source);
                    addSourceDialog.show(fragmentManager, AddSourceDialog.class.getSimpleName());
                }
            });
        }
    }

    public void setInstalledSources(List<Source2> installedSources) {
        this.installedSources = installedSources;
        notifyDataSetChanged();
    }

    static class FeedSearchViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleView;
        public final TextView descriptionView;
        public final TextView popularityView;
        public final ImageView imageView;
        public final ImageButton addButton;
        public FeedSearchViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_search_item, parent, false));
            titleView = (TextView) itemView.findViewById(R.id.title);
            descriptionView = (TextView) itemView.findViewById(R.id.description);
            popularityView = (TextView) itemView.findViewById(R.id.pop);
            imageView = (ImageView) itemView.findViewById(R.id.feed_image);
            addButton = (ImageButton) itemView.findViewById(R.id.add_button);
        }
    }
}
