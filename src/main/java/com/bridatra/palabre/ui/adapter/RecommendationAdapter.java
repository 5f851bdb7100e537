/*
 * Builds a recommendation screen as a RecyclerView list. The first row is a header with a language
 * spinner, and each later row shows one Category from a RecommendationResponse. A category row
 * shows up to nine source names and a strip of round source icons sized to the screen width. It
 * also has an add-all button and an expandable list backed by a RecommendationAdapter2, which is
 * created the first time the category is expanded and then cached under the category name. The
 * user's current sources, passed in and replaced through setItems, decide whether add-all is
 * enabled and which sources go into the AddSourceDialog. A change of language in the spinner is
 * reported through LanguageListener.
 */
package com.bridatra.palabre.ui.adapter;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;
import com.bridatra.palabre.core.palabreapi.data.Category;
import com.bridatra.palabre.core.palabreapi.data.Language;
import com.bridatra.palabre.core.palabreapi.data.RecommendationResponse;
import com.bridatra.palabre.core.palabreapi.data.Source;
import com.bridatra.palabre.data.Source2;
import com.bridatra.palabre.ui.dialog.AddSourceDialog;
import com.bridatra.palabre.ui.views.CircleTransform;
import com.bridatra.palabre.util.ThemeColors;
import com.bridatra.palabre.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.support.v7.widget.LinearLayoutManager;

public class RecommendationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private final Activity activity;
    /**
     * Most source icons drawn in one category row; computed once in the constructor from the
     * screen width.
     */
    private final int maxImages;
    private final List<Language> languages;
    private final LayoutInflater inflater;
    private final String language;
    /**
     * Category rows in display order; list row n shows categories.get(n - 1) because row 0 is the
     * header.
     */
    private List<Category> categories;
    private final boolean showHeader;
    /**
     * The user's current sources, compared by siteUrl against each recommended source's data URL
     * to find the ones already added; the add-all checks treat null as nothing added.
     */
    private List<Source2> items;
    /**
     * Expanded-list adapters keyed by category name and kept across rebinds, so a category reuses
     * its adapter each time it is expanded; categories with the same name share one entry.
     */
    private Map<String, RecommendationAdapter2> categoryAdapters;
    /**
     * One 48dp square layout with 4dp left and right margins, shared by every icon view the
     * adapter creates.
     */
    private LinearLayout.LayoutParams itemLayoutParams;
    private final LanguageListener listener;
    private final FragmentManager fragmentManager;

    /**
     * Holds the views of row 0: a title and description whose visibility follows showHeader, and
     * the language spinner, whose visibility the adapter does not change.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder{
        private final TextView title;
        private final TextView description;
        private final Spinner languageSpinner;

        public HeaderViewHolder(@NonNull ViewGroup parent){
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.recommendation_header_item, parent, false));
            title = (TextView) itemView.findViewById(R.id.header_title);
            description = (TextView) itemView.findViewById(R.id.header_description);
            languageSpinner = (Spinner) itemView.findViewById(R.id.language_spinner);
        }
    }

    /**
     * Holds the views of one category row; when custom theme colors are on, the add-all button
     * background is tinted with the accent color by multiplying, once per created holder.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder{
        public final TextView item;
        private final View header;
        private final TextView viewAllLabel;
        private final Button addAllButton;
        private final TextView description;
        private final LinearLayout imageContainer;
        private final RecyclerView viewAllList;
        private final View viewAllListContainer;

        public ItemViewHolder(@NonNull ViewGroup parent){
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.recommendation_item, parent, false));
            item = (TextView) itemView.findViewById(R.id.item);
            header = itemView.findViewById(R.id.header);
            viewAllLabel = (TextView) itemView.findViewById(R.id.view_all);
            addAllButton = (Button) itemView.findViewById(R.id.add_all);
            description = (TextView) itemView.findViewById(R.id.description);
            imageContainer = (LinearLayout) itemView.findViewById(R.id.image_container);
            viewAllList = (RecyclerView) itemView.findViewById(R.id.view_all_list);
            viewAllListContainer = itemView.findViewById(R.id.view_all_list_container);

            if(ThemeColors.isCustomColorsEnabled()){
                addAllButton.getBackground().setColorFilter(ThemeColors.getAccentColor(parent.getContext()), PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    /**
     * Takes categories and languages from the response, keeps the user's sources and precomputes
     * icon sizing; the inflater is stored, while the holders inflate from their parent's context.
     */
    public RecommendationAdapter(Activity activity, RecommendationResponse items,
                                 List<Source2> userItems,
                                 FragmentManager fragmentManager,
                                 LayoutInflater inflater, boolean showHeader, String language, LanguageListener listener) {
        this.activity = activity;
        categories = items.getCategories();
        languages = items.getLanguages();
        this.fragmentManager = fragmentManager;
        this.items = userItems;
        this.showHeader = showHeader;
        this.listener = listener;
        this.language = language;
        this.categoryAdapters = new HashMap<>();

        int size = ViewUtils.dpToPx(activity, 48);
        itemLayoutParams = new LinearLayout.LayoutParams(size, size);
        int sideSize = ViewUtils.dpToPx(activity, 4);
        itemLayoutParams.setMargins(sideSize, 0, sideSize, 0);
        // Width left after a 48dp allowance, divided by a 52dp step per icon, minus one, using
        // integer division: on a 1080px screen at 3x density, (1080 - 144) / 156 = 6, so maxImages
        // is 5.
        maxImages = (ViewUtils.getScreenWidth(activity) - ViewUtils.dpToPx(activity, 48)) / ViewUtils.dpToPx(activity, 52)-1;
        this.inflater = inflater;
    }

    /**
     * Replaces the user's sources and rebinds the rows, which refreshes each add-all button and
     * pushes the new list into the cached adapter of every category row that is bound again.
     */
    public void setItems(List<Source2> items){
        this.items = items;
        notifyDataSetChanged();
    }

    private static final String TAG = "v";

    @Override
    public int getItemCount() {
        // The header row is counted even when showHeader is false, because only its title and
        // description are hidden.
        return categories.size() + 1; // header
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header (type 0); every other position is a category row (type 1).
        if(position == 0){
            return 0;
        }

        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is passed where a position is expected; because getItemViewType returns 0
        // only for 0, type 0 still maps to the header and type 1 to a category row.
        final int displayViewType = getItemViewType(viewType);
        if(displayViewType == 0){
            HeaderViewHolder header = new HeaderViewHolder(parent);
            return header;
        }

        final ItemViewHolder itemHolder = new ItemViewHolder(parent);

            return itemHolder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderPar, int position) {
        final int displayViewType = getItemViewType(position);
        if(displayViewType == 1) {

            final ItemViewHolder holder = (ItemViewHolder) holderPar;
            // Shift by one to skip the header row.
            final Category category = categories.get(position - 1);

            holder.item.setText(category.getName());
            holder.header.setBackgroundColor(category.getColor());

            // The capacity guesses about 15 characters per name. Names are joined with commas, and
            // after the ninth name '...' is appended and the loop stops, so 12 sources show nine
            // names followed by '...'.
            StringBuilder text = new StringBuilder(category.getSources().size() * 15);
            int i = 0;
            for (Source source : category.getSources()) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(source.getName());
                i++;
                if(i > 8){
                    text.append("...");
                    break;
                }
            }
            holder.description.setText(text);

            // The holder may last have shown another category, so its old icons are removed before
            // new ones are added.
            holder.imageContainer.removeAllViews();

            int imageCount = 0;
            // Adds one ImageView per source and loads its image through Glide with a circle
            // transform; the cap is checked after each add, so with maxImages 5 and 8 sources
            // exactly five icons appear.
            for (Source source : category.getSources()) {
                ImageView image = new ImageView(activity);
                image.setLayoutParams(itemLayoutParams);
                holder.imageContainer.addView(image);

                Glide.with(activity).load(source.getImageUrl()).asBitmap().
                        transform(new CircleTransform(activity)).into(image);

                imageCount++;
                if (imageCount == maxImages) {
                    break;
                }
            }

            // The label gets the total number of sources in the category, including ones already
            // added.
            holder.addAllButton.setText(activity.getString(R.string.add_all, category.getSources().size()));
            // The expanded state lives on the Category object, not the holder, so a recycled row
            // shows the state of the category it now binds.
            if(category.collapsed){
                holder.viewAllListContainer.setVisibility(View.GONE);
                holder.viewAllLabel.setText(activity.getString(R.string.view_all));
            }
            else{
                holder.viewAllListContainer.setVisibility(View.VISIBLE);
                holder.viewAllLabel.setText(activity.getString(R.string.hide_all));
            }

            // The click toggles on the container's current visibility and writes the result back
            // to category.collapsed. Expanding creates and caches a RecommendationAdapter2 only if
            // none exists for the name, then attaches it with a fresh vertical
            // LinearLayoutManager.
            holder.viewAllLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.viewAllListContainer.getVisibility() == View.VISIBLE) {
                        category.collapsed = true;
                        holder.viewAllListContainer.setVisibility(View.GONE);
                        holder.viewAllLabel.setText(activity.getString(R.string.view_all));
                    } else {
                        category.collapsed = false;
                        holder.viewAllLabel.setText(activity.getString(R.string.hide_all));
                        holder.viewAllListContainer.setVisibility(View.VISIBLE);
                        if(categoryAdapters.get(category.getName()) == null) {
                            RecommendationAdapter2 categoryItemAdapter = new RecommendationAdapter2(activity,
                                    category, items,
                                    fragmentManager);
                            categoryAdapters.put(category.getName(), categoryItemAdapter);
                        }         holder.viewAllList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
                        holder.viewAllList.setAdapter(categoryAdapters.get(category.getName()));
                    }

                }
            });

            // When an adapter is already cached, it gets the current user sources and is attached
            // again, since this holder may last have shown another category's list.
            if(categoryAdapters.get(category.getName())!= null) {
                categoryAdapters.get(category.getName()).setItems(items);
                holder.viewAllList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
                holder.viewAllList.setAdapter(categoryAdapters.get(category.getName()));
            }

            // includeAll turns false at the first source that has no matching siteUrl among the
            // user's sources, so a category with no sources keeps the button disabled.
            boolean includeAll = true;
            //Determine if all sources of this category have already been added.
            for (Source source : category.getSources()) {
                boolean exists = false;
                if(items != null) {
                    for (Source2 item : items) {
                        if (item.siteUrl != null && item.siteUrl.equals(source.getDataUrl())) {
                            exists = true;
                            break;
                        }
                    }
                }
                if(!exists){
                    includeAll = false;
                    break;
                }
            }

            //If all feeds have been added then disable add-all button click.
            if(includeAll){
                // Clearing the listener as well as disabling keeps a recycled button from holding
                // a listener bound to another category.
                holder.addAllButton.setOnClickListener(null);
                holder.addAllButton.setEnabled(false);
            }
            else{
                holder.addAllButton.setEnabled(true);
                // The click rebuilds the list of missing sources from the items field at that
                // moment, using the same siteUrl match, and hands them to AddSourceDialog together
                // with the category name.
                holder.addAllButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AddSourceDialog dialog = AddSourceDialog.newInstance();
                        List<Source2> sources = new ArrayList<>();
                        for (Source source : category.getSources()) {
                            boolean exists = false;
                            if(items != null) {
                                for (Source2 item : items) {
                                    if (item.siteUrl != null && item.siteUrl.equals(source.getDataUrl())) {
                                        exists = true;
                                        break;
                                    }
                                }
                            }
                            if(!exists) {
                                // Each missing source is copied into a new Source2: data URL to
                                // siteUrl, getUrl to description, image URL to language, plus the
                                // name; logoUrl is set to 'feed/' plus the data URL only when
                                // isFeedlyDefault returns true.
                                Source2 item = new Source2();
                                item.siteUrl = source.getDataUrl();
                                item.description = source.getUrl();
                                if (PalabreApplication.isFeedlyDefault()) {
                                    item.logoUrl = "feed/" + source.getDataUrl();
                                }
                                item.language = source.getImageUrl();
                                item.name = source.getName();
                                sources.add(item);
                            }
                        }
                        dialog.setSources(sources);
                        dialog.setCategoryName(category.getName());

                        dialog.show(fragmentManager, AddSourceDialog.class.getSimpleName());
                    }
                });

            }

        }
        else{
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holderPar;

            if(!showHeader){
                headerViewHolder.title.setVisibility(View.GONE);
                headerViewHolder.description.setVisibility(View.GONE);
            }
            else{
                headerViewHolder.title.setVisibility(View.VISIBLE);
                headerViewHolder.description.setVisibility(View.VISIBLE);
            }

            // A new spinner adapter is built on each bind; the loop selects the entry whose code
            // equals the constructor's language, and if several match, the last one wins.
            LanguageSpinnerAdapter adapter = new LanguageSpinnerAdapter(activity, languages, "en");
            headerViewHolder.languageSpinner.setAdapter(adapter);
          for(int i = 0; i < languages.size(); i++){
                Language lang = languages.get(i);
                if(lang.getLanguage().equals(language)){
                    headerViewHolder.languageSpinner.setSelection(i);
                }
            }
            // A new listener with initialized false is attached on each bind, so the first
            // callback after each bind is dropped. Later ones pass the picked language code to the
            // listener when one was given.
            headerViewHolder.languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // skips the selection event fired when the spinner is first set up
                public boolean initialized;
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if(initialized){
                        if(listener != null){
                            listener.onLanguageSelected(languages.get(position).getLanguage());
                        }
                    }
                    else{
                        initialized = true;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * Receives the language code of the entry the user picks in the header spinner.
     */
    public interface LanguageListener{
       void onLanguageSelected(String lang);
    }
}
