/*
 * Builds ten shades of one named material colour (50, then 100 to 900) and shows each as a tinted
 * swatch in a RecyclerView, with a check mark on the shade whose number equals selectedColor.
 * Tapping a swatch clears every item's selected flag, marks the tapped one, tells the optional
 * listener and redraws all rows. setPrimaryColor rebuilds the list for a new colour name but still
 * checks the shade passed to the constructor, because clicks never update selectedColor. Colours
 * are looked up by resource name, so each colour name needs matching material_color_ and
 * material_text_color_ resources for every shade.
 */
package com.bridatra.palabre.ui.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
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

public class ColorPickerAdapter2 extends RecyclerView.Adapter {

    private static final String TAG = "n";
    private final Context context;
    private List<ColorItem> colors = new ArrayList<>();
    /**
     * Holds a shade number such as 500, not a colour value, and is compared against
     * ColorItem.shade.
     */
    private int selectedColor;
    private String primaryColorName;
    private OnColorSelectedListener listener;

    public ColorPickerAdapter2(Context context, int selectedColor, String primaryColorName) {
        this.context = context;
        this.selectedColor = selectedColor;
        this.primaryColorName = primaryColorName;
        buildColors();
    }

    /**
     * Refills colors from scratch so repeated calls never add duplicates. For example,
     * primaryColorName "red" with selectedColor 500 yields ten items, where index 0 is shade 50
     * and index 5 (shade 500) is the selected one.
     */
    private void buildColors() {
        colors.clear();
        final ColorItem item = new ColorItem();
        item.name = primaryColorName;
        item.shade = 50;
        // Resolves the resource id from a name such as material_color_red_50, then reads that
        // colour value.
        item.color = context.getResources().getColor(
                ViewUtils.getResourceId(context, "color", "material_color_" + primaryColorName + "_50"));
        if (item.shade == selectedColor) {
            item.selected = true;
        }
        colors.add(item);
        // Shades 100 through 900 in steps of 100, which gives nine items after shade 50.
        for (int i = 100; i < 1000; i += 100) {
            final ColorItem item100 = new ColorItem();
            item100.name = primaryColorName;
            item100.shade = i;
            item100.color = context.getResources().getColor(
                    ViewUtils.getResourceId(context, "color", "material_color_" + primaryColorName + "_" + i));
            if (item100.shade == selectedColor) {
                item100.selected = true;
            }
            colors.add(item100);
        }
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ColorViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    public ColorViewHolder newViewHolder(ViewGroup parent, int viewType) {
        return new ColorViewHolder(parent);
    }

    public void bindViewHolder(final ColorViewHolder holder, int position) {
        final ColorItem item = colors.get(position);

        // Tints the swatch image with the shade's colour value.
        holder.colorView.setColorFilter(item.color);
        holder.colorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing every flag before setting the tapped one leaves exactly one item
                // selected after any click.
                for (ColorItem colorItem : colors) {
                    colorItem.selected = false;
                }
                item.selected = true;
                if (listener != null) {
                    listener.onColorSelected(item);
                }
                // Rebinds every row, so the previously checked swatch hides its check mark and the
                // tapped one shows it.
                notifyDataSetChanged();
            }
        });

        holder.checkView.setVisibility(item.selected ? View.VISIBLE : View.GONE);
        // Tints the check mark with the text colour resource for the same colour name and shade,
        // multiplied onto the icon.
        holder.checkView.setColorFilter(
                context.getResources().getColor(ViewUtils.getResourceId(context, "color", "material_text_color_" + primaryColorName + "_" + item.shade))
                , PorterDuff.Mode.MULTIPLY);
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Swaps the colour family, rebuilds all ten shades and redraws, so callers need no separate
     * refresh.
     */
    public void setPrimaryColor(String primaryColorName) {
        this.primaryColorName = primaryColorName;
        buildColors();
        notifyDataSetChanged();
    }

    public interface OnColorSelectedListener {
        public void onColorSelected(ColorItem colorItem);
    }

    public class ColorViewHolder extends RecyclerView.ViewHolder {

        private final ImageView colorView;
        private final ImageView checkView;

        public ColorViewHolder(@NonNull ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.color_item, parent, false));
            colorView = (ImageView) itemView.findViewById(R.id.color);
            checkView = (ImageView) itemView.findViewById(R.id.check);
        }
    }

    public class ColorItem {
        public String name;
        public int shade;
        public boolean selected;
        public int color;
    }
}
