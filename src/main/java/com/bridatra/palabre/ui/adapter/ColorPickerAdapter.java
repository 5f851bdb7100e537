/*
 * Shows a fixed palette of material colors as tappable swatches in a RecyclerView. loadColors
 * builds one ColorItem per color name, in the array's order, and marks the item whose name equals
 * selectedName. Tapping a swatch clears every selected flag, marks the tapped item, tells the
 * listener and redraws all rows. After that exactly one check mark shows; before any tap there is
 * one, or none if selectedName matches no name.
 */
package com.bridatra.palabre.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bridatra.palabre.R;
import com.bridatra.palabre.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerAdapter extends RecyclerView.Adapter {
    private static final String TAG = "d";

    private final Context context;
    private List<ColorItem> colors;
    private ColorListener listener;
    private String selectedName;

    public ColorPickerAdapter(Context context, String selectedName) {
        super();
        colors = new ArrayList<ColorItem>();
        this.context = context;
        this.selectedName = selectedName;
        loadColors();
    }

    /**
     * Clears first, so calling it again rebuilds the list instead of appending a second palette.
     */
    private void loadColors() {
        colors.clear();
        String[] names = new String[]{"red", "deep_purple", "light_blue", "green", "yellow", "deep_orange", "blue_grey", "pink", "indigo", "cyan", "light_green", "amber", "brown", "purple", "blue", "teal", "lime", "orange", "grey"};
        for (String name : names) {
            ColorItem colorItem = new ColorItem();
            colorItem.name = name;
            // The resource name comes from the color name: "teal" looks up the color
            // "material_color_teal_500" and stores its int value.
            colorItem.color = context.getResources().getColor(ViewUtils.getResourceId(context, "color", "material_color_" + name + "_500"));
            // A null or unmatched selectedName selects nothing, because equals then returns false
            // for every name.
            if (colorItem.name.equals(selectedName))
                colorItem.selected = true;
            colors.add(colorItem);
        }
    }

    public ColorHolder createHolder(ViewGroup parent, int pos) {
        return new ColorHolder(parent);
    }

    public void bindHolder(final ColorHolder holder, int pos) {
        final ColorItem item = colors.get(pos);

        holder.swatch.setColorFilter(item.color);
        holder.swatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears every flag before setting the tapped one, which keeps at most one item
                // selected.
                for (ColorItem i : colors)
                    i.selected = false;
                item.selected = true;
                // The listener is optional and runs before the redraw, with the item already
                // marked selected.
                if (listener != null)
                    listener.onColorSelected(item);
                // The full redraw also rebinds the row that was checked before, so its check mark
                // is hidden.
                notifyDataSetChanged();
            }
        });

        // Set on every bind, both ways, because a recycled holder may still show the check from
        // another item.
        holder.check.setVisibility(item.selected ? View.VISIBLE : View.GONE);
    }

    public void setListener(ColorListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        bindHolder((ColorHolder) holder, pos);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int pos) {
        return createHolder(parent, pos);
    }

    /**
     * Callback for a tapped swatch; it receives the ColorItem with its name and color int.
     */
    public interface ColorListener {
        void onColorSelected(ColorItem color);
    }

    /**
     * One palette entry: the color name, the resolved color int, and whether it is the current
     * choice.
     */
    public class ColorItem {
        public String name;
        public int color;
        public boolean selected;
    }

    public class ColorHolder extends RecyclerView.ViewHolder {

        private final ImageView swatch;
        private final View check;

        public ColorHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.color_item, parent, false));
            swatch = (ImageView) itemView.findViewById(R.id.color);
            check = itemView.findViewById(R.id.check);
        }
    }
}
