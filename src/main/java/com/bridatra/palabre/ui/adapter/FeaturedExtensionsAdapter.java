/*
 * Shows a mix of header and extension rows, chosen by each entry's isHeader flag. A header links
 * to a store search for more extensions unless its entry is marked installed, and an item row
 * shows a title, a description and a circular icon. Tapping an installed item starts that source:
 * RSS opens the manage-sources screen in recommendations mode, Feedly starts sign-in, and any
 * other extension opens the settings activity recorded in ExtensionRegistry. Tapping an item that
 * is not installed opens its store page instead. getItemViewType, onCreateViewHolder and
 * onBindViewHolder all rely on the same isHeader test, so they have to agree on which holder a
 * position gets.
 */
package com.bridatra.palabre.ui.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;
import com.bridatra.palabre.core.event.FlagEvent;
import com.bridatra.palabre.core.feedly.FeedlyClient;
import com.bridatra.palabre.core.palabreapi.data.Extension;
import com.bridatra.palabre.extension.ExtensionComponents;
import com.bridatra.palabre.extension.ExtensionRegistry;
import com.bridatra.palabre.ui.activity.ManageSourcesActivity;
import com.bridatra.palabre.ui.activity.PalabreBrowserActivity;
import com.bridatra.palabre.ui.fragment.ManageSourcesFragment;
import com.bridatra.palabre.util.ImageUtils;

import java.util.List;

public class FeaturedExtensionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "j";
    private final Activity activity;
    private List<Extension> extensions;

    /**
     * The list is stored by reference, so later changes to the caller's list show here after a
     * notify call.
     */
    public FeaturedExtensionsAdapter(Activity context, List<Extension> featuredExtensions, FragmentManager fragmentManager) {
        activity = context;
        extensions = featuredExtensions;
    }

    /**
     * Delegates to the entry's own header flag, so the position must lie inside the list.
     */
    public boolean isHeaderPosition(int position) {
        return extensions.get(position).isHeader();
    }

    @Override
    public int getItemCount() {
        return extensions.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks a header and 0 an item row, matching the viewType check in
        // onCreateViewHolder.
        if (isHeaderPosition(position)) {
            return 1;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        final Extension extension = extensions.get(position);

        if (isHeaderPosition(position)) {
            // One listener is shared by the whole header area and its button, and both open the
            // same store search.
            View.OnClickListener moreClick = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=%22for%20palabre%22&c=apps")));
                }
            };

            // An installed header clears its click listener and hides the button and description,
            // because a recycled holder can still carry the listener and text from an earlier
            // bind.
            if (extension.isInstalled()) {
                ((HeaderViewHolder) holder).moreView.setOnClickListener(null);
                ((HeaderViewHolder) holder).moreButton.setVisibility(View.GONE);
                ((HeaderViewHolder) holder).descriptionView.setVisibility(View.GONE);
            } else {
                ((HeaderViewHolder) holder).moreView.setOnClickListener(moreClick);
                ((HeaderViewHolder) holder).moreButton.setOnClickListener(moreClick);
                ((HeaderViewHolder) holder).moreButton.setVisibility(View.VISIBLE);
                ((HeaderViewHolder) holder).descriptionView.setVisibility(View.VISIBLE);
                ((HeaderViewHolder) holder).descriptionView.setText(extension.getDescription());
            }
            ((HeaderViewHolder) holder).titleView.setText(extension.getTitle());

            return;
        }

        final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

        itemViewHolder.titleView.setText(extension.getTitle());
        itemViewHolder.descriptionView.setText(extension.getDescription());

        // Cancels any pending Glide load for this recycled view and empties it, so an icon
        // requested for an earlier row cannot land on this one.
        com.bumptech.glide.Glide.clear(itemViewHolder.iconView);
        itemViewHolder.iconView.setImageDrawable(null);
        // A local drawable takes priority over the icon url; with neither, the icon stays empty.
        if (extension.getIconDrawable() != null) {
            itemViewHolder.iconView.setImageBitmap(ImageUtils.createCircleIcon(activity, extension.getIconDrawable()));
        } else if (!TextUtils.isEmpty(extension.getIcon())) {
            // the loaded bitmap is cropped once the target size is known
            com.bumptech.glide.Glide.with(activity).load(extension.getIcon()).asBitmap().listener(new com.bumptech.glide.request.RequestListener<String, Bitmap>() {
                // Returning true tells Glide the bitmap is handled here, so Glide does not set the
                // uncropped image. The crop waits until getSize reports the view's measured width
                // and height.
                @Override
                public boolean onResourceReady(final Bitmap resource, String model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    target.getSize(new com.bumptech.glide.request.target.SizeReadyCallback() {
                        @Override
                        public void onSizeReady(final int width, final int height) {
                            itemViewHolder.iconView.setImageBitmap(ImageUtils.circleCrop(resource, width, height));
                        }
                    });
                    return true;
                }

                @Override
                public boolean onException(Exception e, String model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFirstResource) {
                    // Returning false leaves a failed load to Glide's default handling.
                    return false;
                }
            }).into(itemViewHolder.iconView);
        }

        itemViewHolder.containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // WAITING_FIRST_REFRESH is true only when no current extension was set yet,
                // meaning this is the first source chosen.
                if (extension.isInstalled()) {
                    if (PalabreApplication.getCurrentExtension() == null) {
                        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("WAITING_FIRST_REFRESH", true).apply();
                    } else {
                        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("WAITING_FIRST_REFRESH", false).apply();
                    }
                    // Built-in sources are recognised by comparing the entry's cname with the
                    // flattened component name strings of RSS and Feedly.
                    if (extension.getCname().equals(ExtensionComponents.RSS.flattenToString())) {
                        // The event is posted before this activity finishes and the sources screen
                        // opens.
                        org.greenrobot.eventbus.EventBus.getDefault().post(new FlagEvent(true));
                        Intent intent = new Intent(activity, ManageSourcesActivity.class);
                        intent.putExtra("default_state", ManageSourcesFragment.Mode.RECOMMENDATIONS);
                        PalabreApplication.setDefaultExtension(ExtensionComponents.RSS);
                        activity.startActivity(intent);
                        activity.finish();
                        activity.overridePendingTransition(R.anim.transition_slidefrom_right, R.anim.transition_zoomout_current);
                    } else if (extension.getCname().equals(ExtensionComponents.FEEDLY.flattenToString())) {
                        startFeedlySignIn(activity);
                    } else {
                        try {
                            // setCurrentExtension runs only after startActivity succeeds, so a
                            // missing settings activity shows the snackbar and leaves the current
                            // extension unchanged.
                            ExtensionRegistry.DataStoreItem item = ExtensionRegistry.getInstance(activity).getExtension(ComponentName.unflattenFromString(extension.getCname()));
                            activity.startActivity(new Intent().setComponent(item.settingsComponent));
                            PalabreApplication.setCurrentExtension(ComponentName.unflattenFromString(extension.getCname()));
                            activity.finish();
                            activity.overridePendingTransition(R.anim.transition_slidefrom_right, R.anim.transition_zoomout_current);
                        } catch (ActivityNotFoundException exc) {
                            Snackbar.make(itemViewHolder.containerView, R.string.extension_error, Snackbar.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Tries the market: scheme first and falls back to the https store page when
                    // no app handles it. The fallback itself is not wrapped in a catch.
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + extension.getPname())));
                        activity.overridePendingTransition(R.anim.transition_slidefrom_right, R.anim.transition_zoomout_current);
                    } catch (ActivityNotFoundException ex) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + extension.getPname())));
                        activity.overridePendingTransition(R.anim.transition_slidefrom_right, R.anim.transition_zoomout_current);
                    }
                }
            }
        });
    }

    /**
     * Feedly's sign-in, from its row here and from the welcome screen's Feedly button.
     */
    public static void startFeedlySignIn(Activity activity) {
        // The default extension becomes Feedly before either route runs, so it is set even when
        // the in-app browser is used.
        PalabreApplication.setDefaultExtension(ExtensionComponents.FEEDLY);
        try {
            // NO_HISTORY keeps the external sign-in screen out of the back stack, and on this
            // route the calling activity finishes.
            Intent intent = new Intent(Intent.ACTION_VIEW, FeedlyClient.buildAuthUri());
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
            activity.finish();
        } catch (ActivityNotFoundException exc) {
            // When nothing can open the sign-in uri, the same uri loads in the in-app browser with
            // external redirects turned off. On this route the calling activity stays open.
            Intent authActivity = new Intent(activity, PalabreBrowserActivity.class);
            authActivity.putExtra("browsed_url", FeedlyClient.buildAuthUri().toString());
            authActivity.putExtra("ALLOW_EXTERNAL_REDIRECT", false);
            activity.startActivity(authActivity);
        }
        // The same slide transition applies on both routes.
        activity.overridePendingTransition(R.anim.transition_slidefrom_right, R.anim.transition_zoomout_current);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            return new HeaderViewHolder(parent);
        } else {
            return new ItemViewHolder(parent);
        }
    }

    /**
     * Binds the header layout; moreView and moreButton both receive the store-search listener.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public final View moreView;
        private final View moreButton;
        private final TextView titleView;
        private final TextView descriptionView;

        public HeaderViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.featured_extensions_header, parent, false));
            moreView = itemView.findViewById(R.id.more);
            moreButton = itemView.findViewById(R.id.more_button);
            titleView = (TextView) itemView.findViewById(R.id.featured_extension_header_title);
            descriptionView = (TextView) itemView.findViewById(R.id.featured_extension_header_text);
        }
    }

    /**
     * Binds one extension row; containerView takes the whole row's tap.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleView;
        public final TextView descriptionView;
        private final ImageView iconView;
        private final View containerView;

        public ItemViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.featured_extension_list_item, parent, false));
            titleView = (TextView) itemView.findViewById(R.id.item);
            descriptionView = (TextView) itemView.findViewById(R.id.description);
            iconView = (ImageView) itemView.findViewById(R.id.item_image);
            containerView = itemView.findViewById(R.id.container);
        }
    }

}
