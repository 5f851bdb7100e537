/*
 * Shows source search results as a RecyclerView list: a header row at position 0 with a title and
 * an image, then one row per Source. Each source row shows the source's name and image and an add
 * button. The button becomes a check mark when the user's list, set through setItems, already
 * holds a source with the same siteUrl. Otherwise a tap opens AddSourceDialog for that one source,
 * labelled with the header title. The Context used while binding is captured in
 * onCreateViewHolder, so binding depends on a holder having been created first.
 */
package com.bridatra.palabre.ui.adapter;

import android.content.Context;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bridatra.palabre.R;
import com.bridatra.palabre.core.palabreapi.data.Source;
import com.bridatra.palabre.data.Source2;
import com.bridatra.palabre.ui.dialog.AddSourceDialog;

import java.util.List;

public class SourceSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Taken from the parent in onCreateViewHolder; the Glide calls and drawable lookups while
     * binding rely on it being set there.
     */
    private Context context;
    private List<Source> sources;
    /**
     * The user's current sources; they must be set through setItems before any source row is
     * bound, since binding loops over this list without a null check.
     */
    private List<Source2> items;
    private FragmentManager fragmentManager;
    private String headerImageUrl;
    private String headerTitle;

    public SourceSearchAdapter(List<Source> sources, FragmentManager fragmentManager, String headerTitle, String headerImageUrl) {
        this.sources = sources;
        this.fragmentManager = fragmentManager;
        this.headerTitle = headerTitle;
        this.headerImageUrl = headerImageUrl;
    }

    class HeaderHolder extends RecyclerView.ViewHolder{
        private final ImageView headerImage;
        private final TextView headerTitle;

        public HeaderHolder(ViewGroup parent){
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_recommendation_header, parent, false));
            headerImage = (ImageView) itemView.findViewById(R.id.recommendation_category_image);
            headerTitle = (TextView) itemView.findViewById(R.id.recommendation_category_title);
        }
    }

    static class SourceHolder extends RecyclerView.ViewHolder{
        public SourceHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_search_item, parent,false));
            image = (ImageView) itemView.findViewById(R.id.feed_image);
            description = (TextView) itemView.findViewById(R.id.description);
            popularity = (TextView) itemView.findViewById(R.id.pop);
            name = (TextView) itemView.findViewById(R.id.title);
            addButton = (ImageButton) itemView.findViewById(R.id.add_button);
        }

        public final TextView name;
        public final TextView description;
        public final TextView popularity;
        public final ImageView image;
        public final ImageButton addButton;
    }

    /**
     * Positions are offset by one for the header, so position 1 maps to sources.get(0).
     */
    private Source getSource(int position) {
        return sources.get(position - 1);
    }

    public void setItems(List<Source2> items){
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return sources.size() + 1;//+1 for header item
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header at position 0; onCreateViewHolder accepts only these two values.
        if(position == 0){
            return 0;
        }
        else{
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderPar, int position) {
        // Dispatches on the holder's class rather than the position. The header image uses the
        // full disk cache and shows a placeholder while it loads.
        if(holderPar instanceof HeaderHolder){
            final HeaderHolder header = (HeaderHolder) holderPar;
            header.headerTitle.setText(headerTitle);
            Glide.with(context).load(headerImageUrl).asBitmap().placeholder(R.drawable.placeholder).diskCacheStrategy(DiskCacheStrategy.ALL).into(header.headerImage);
        }
        else if(holderPar instanceof SourceHolder){
            final Source source = getSource(position);
            SourceHolder holder = (SourceHolder) holderPar;

            holder.name.setText(source.getName());
            // Popularity is always hidden in this list.
            holder.popularity.setVisibility(View.GONE);


            holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
                // A null or empty image URL skips Glide and shows the placeholder directly.
                if(!TextUtils.isEmpty(source.getImageUrl())) {
                    Glide.with(context).load(source.getImageUrl()).asBitmap().placeholder(R.drawable.placeholder).into(holder.image);

                }
                else{
                    holder.image.setImageResource(R.drawable.placeholder);
                }

            // A source counts as added when any user source has a non-null siteUrl equal to its
            // data URL.
            boolean exists = false;
            for (Source2 item : items) {
                if (item.siteUrl != null && item.siteUrl.equals(source.getDataUrl())) {
                    exists = true;
                    break;
                }
            }

            if(exists) {
                // The listener is cleared so a recycled button cannot open the dialog for a source
                // that is already added.
                holder.addButton.setOnClickListener(null);
                holder.addButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.round_teal_comp));
                holder.addButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_check));
            }
            else {
                holder.addButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_add));
                holder.addButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.s_round_teal));
                holder.addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AddSourceDialog dialog = AddSourceDialog.newInstance();
                        // The new Source2 takes the data URL as siteUrl, getUrl as description,
                        // the image URL as language, plus the name.
                        Source2 item = new Source2();
                        item.siteUrl = source.getDataUrl();
                        item.description = source.getUrl();
                        item.language = source.getImageUrl();
                        item.name = source.getName();
                        dialog.setSource(item);
                        dialog.setCategoryName(headerTitle);
                        dialog.show(fragmentManager, AddSourceDialog.class.getSimpleName());
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        RecyclerView.ViewHolder vh;
        switch(viewType) {
            case 1:
                vh = new SourceHolder(parent);
                break;
            case 0:
                vh = new HeaderHolder(parent);
                break;
            default:
                // Any view type other than 0 or 1 stops with an exception.
                throw new RuntimeException("There is no type that matches the type " +viewType + " + make sure your using types correctly");
        }
        return vh;
    }
}
