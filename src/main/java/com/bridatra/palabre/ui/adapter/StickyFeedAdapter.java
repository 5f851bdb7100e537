/*
 * Feeds a sticky-header ListView of the user's sources. getView draws one row per Source2, and
 * getHeaderView draws the section header above rows that share a header id. The header id is the
 * item's lastUpdated and the header title is its icon. A row shows the name, loads its image from
 * the language field and is highlighted when its title equals selectedUrl. A header is highlighted
 * when its lastUpdated equals selectedId. Both setters only store a value, so the caller has to
 * refresh the list for a new highlight to show.
 */
package com.bridatra.palabre.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bridatra.palabre.R;
import com.bridatra.palabre.data.Category2;
import com.bridatra.palabre.data.Source2;
import com.bridatra.palabre.util.AvatarGenerator;
import com.bridatra.palabre.util.ThemeColors;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class StickyFeedAdapter extends ArrayAdapter<Source2> implements StickyListHeadersAdapter {

    protected class ItemHolder {
        public TextView title;
        public ImageView sourceImage;
        public View container;
        public ImageView selected;
        public Source2 source;
    }

    protected class HeaderHolder {
        public TextView title;
        public TextView categoryLabel;
        public View container;
        public ImageView selected;
    }

    /**
     * Row layout used by getView; it must contain text1, source_image, container and selected
     * views.
     */
    private final int itemLayoutRes;            //layout id resource for rows
    private final Context context;            //the calling activity's context
    private final List<Source2> items;            //list of objects in drawer
    /**
     * One Category2 per distinct header, built in the constructor: id from lastUpdated, name from
     * icon, slug from feedUrl, favorite from muted.
     */
    private final List<Category2> headers;
    /**
     * Compared with each item's lastUpdated in getHeaderView to mark the selected header.
     */
    private long selectedId;          //id of current selected item
    /**
     * Compared with each item's title in getView to mark the selected row.
     */
    private String selectedUrl;
    private final int headerLayoutRes;

    public StickyFeedAdapter(Context context, List<Source2> items,
                             int headerResourceId, int resource) {
        super(context, resource, items);
        this.context = context;
        this.itemLayoutRes = resource;
        this.headerLayoutRes = headerResourceId;
        this.items = items;
        headers = new ArrayList<>();
        // A source's header is skipped when an earlier header has the same id or the same name,
        // and shouldAdd is true in that case. For sources (1, 'A'), (1, 'A'), (2, 'A'), only the
        // first produces a header.
        for(Source2 source : items){
            Category2 cat = new Category2();
            cat.id = source.lastUpdated;
            cat.name = source.icon;
            cat.slug= source.feedUrl;
            cat.favorite = source.muted;
            boolean shouldAdd= false;
            for(Category2 header : headers){
                if(header.id == cat.id || cat.name.equals(header.name)){
                    shouldAdd= true;
                }
            }
            if(!shouldAdd) {
                headers.add(cat);
            }
        }
    }

    @Override
    public long getHeaderId(int position) {
        // Rows that share lastUpdated share one sticky header.
        return getItem(position).lastUpdated;
    }

    @Override
    public View getHeaderView(final int position, View convertView, ViewGroup parent) {
        final HeaderHolder holder;

        // A header view is inflated, with its views cached in the tag, only when no recycled view
        // is offered.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(headerLayoutRes, parent, false);

            holder = new HeaderHolder();
            holder.title = (TextView) convertView.findViewById(android.R.id.text1);
            holder.categoryLabel = (TextView) convertView.findViewById(R.id.category_notification);
            holder.container = convertView.findViewById(R.id.container);
            holder.selected = (ImageView) convertView.findViewById(R.id.selected);
            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }
        // The background is reset on every bind: black in the dark theme, white otherwise.
        holder.container.setBackgroundColor(ContextCompat.getColor(context, ThemeColors.isDarkTheme(context) ? R.color.black : R.color.white));
        final Source2 source = getItem(position);
        //set the text for the current item in the drawer
        holder.title.setText(source.icon);

        convertView.setFocusable(false);
        // Highlight color: the custom primary color when custom colors are on, else teal in the
        // dark theme and teal_dark otherwise. The other branch resets the text color because
        // header views are recycled.
        int color = ThemeColors.isCustomColorsEnabled()? ThemeColors.getPrimaryColor(context): ContextCompat.getColor(context, ThemeColors.isDarkTheme(context) ? R.color.teal : R.color.teal_dark);
        //set color and highlight on selected item in the drawer
        if(source.lastUpdated == selectedId){
            holder.selected.setVisibility(View.VISIBLE);
            holder.selected.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            holder.title.setTextColor(color);
        }
        else {
            holder.selected.setVisibility(View.GONE);
            holder.title.setTextColor(ContextCompat.getColor(context, ThemeColors.isDarkTheme(context) ? R.color.nav_icon_dark : R.color.nav_icon));
        }
        return convertView;
    }


    /**
     * sets the currently selected id in the drawer, for highlighting
     * @param position id of selected item
     */
    public void setSelectedId(long position){

        // Only stores the value and requests no redraw; getHeaderView matches it against
        // lastUpdated, not a list position.
        selectedId = position;
    }

    public void setSelectedUrl(String url) {
        // Only stores the value; getView matches it against each source's title.
        this.selectedUrl = url;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ItemHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(itemLayoutRes, parent, false);

            holder = new ItemHolder();
            holder.title = (TextView) convertView.findViewById(android.R.id.text1);
            holder.sourceImage = (ImageView) convertView.findViewById(R.id.source_image);
            holder.container = convertView.findViewById(R.id.container);
            holder.selected = (ImageView) convertView.findViewById(R.id.selected);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }


        final Source2 source = getItem(position);
        // The holder records which source it shows, so late avatar callbacks can tell whether the
        // row has been reused for another source.
        holder.source = source;
        // An empty title shows the no_feed text and hides the image instead of loading one.
        if(TextUtils.isEmpty(source.title)){
            holder.title.setText(context.getString(R.string.no_feed));
            holder.sourceImage.setVisibility(View.GONE);
        }
        else {
            holder.sourceImage.setVisibility(View.VISIBLE);
            //set the text for the current item in the drawer
            holder.title.setText(source.name);
            if(!TextUtils.isEmpty(source.language)) {

                // Loads the image from the URL held in language. onResourceReady returns false so
                // Glide sets the bitmap as usual. On failure an avatar is generated from the name,
                // and returning true tells Glide the failure was handled.
                Glide.with(context).load(source.language).asBitmap().listener(new RequestListener<Object, Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }
                    @Override
                    public boolean onException(Exception e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        AvatarGenerator.loadAvatar(getContext(), source.name, new AvatarGenerator.Callback() {
                            @Override
                            public void onBitmapReady(Bitmap bitmap) {
                                // Set the avatar only if the holder still shows this source, since
                                // the row may have been reused while the avatar was generated.
                                if(holder.sourceImage != null && holder.source == source) {
                                    holder.sourceImage.setImageBitmap(bitmap);
                                }
                            }
                        });
                        return true;
                    }
                }).into(holder.sourceImage);
            }
            else{
                // With no image URL, an avatar from the name is used directly, under the same
                // reused-row check.
                AvatarGenerator.loadAvatar(getContext(), source.name, new AvatarGenerator.Callback() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap) {
                        if(holder.sourceImage != null && holder.source == source) {
                            holder.sourceImage.setImageBitmap(bitmap);
                        }
                    }
                });

            }
        }
        //set color and highlight on selected item in the drawer
        if(source.title != null && source.title.equals(selectedUrl)){
            holder.selected.setVisibility(View.VISIBLE);
            int color = ThemeColors.isCustomColorsEnabled() ? ThemeColors.getPrimaryColor(context) : ContextCompat.getColor(context, ThemeColors.isDarkTheme(context) ? R.color.teal : R.color.teal_dark);
            holder.selected.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            holder.title.setTextColor(color);
        }
        else {
            // Both the marker and the text color are reset, since a recycled row may have been the
            // highlighted one.
            holder.selected.setVisibility(View.GONE);
            holder.title.setTextColor(ContextCompat.getColor(context, ThemeColors.isDarkTheme(context) ? R.color.nav_icon_dark : R.color.nav_icon));
        }
        return convertView;
    }
}
