/*
 * Shows a five-column grid of base colours in a dialog; choosing one swaps the same list's adapter
 * for that colour's shades, and choosing a shade reports its int and closes the dialog. The title
 * and the marked shade travel in the arguments, but the listener lives only in a field, so a
 * dialog rebuilt by the system reports nothing until a listener is set again.
 */
package com.bridatra.palabre.ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bridatra.palabre.R;
import com.bridatra.palabre.ui.adapter.ColorPickerAdapter;
import com.bridatra.palabre.ui.adapter.ColorPickerAdapter2;
import com.bridatra.palabre.util.ThemeColors;

/**
 * Picks a material colour in two steps: one of the base colours, then one of its shades, which is handed to the
 * listener.
 */
public class ColorPickerDialog extends DialogFragment {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    /**
     * Not kept in the arguments, so it is null after the system recreates the fragment; the null
     * check below depends on that.
     */
    private OnColorSelectedListener listener;

    /**
     * @param palette the shade first marked among a colour's shades (50, 100 ... 900; 0 for 500).
     */
    public static ColorPickerDialog newInstance(String title, int palette) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        // Normalised here so that onCreateDialog can hand the stored value to the shades adapter
        // as is, e.g. newInstance("Accent", 0) stores 500.
        args.putInt("palette", palette == 0 ? 500 : palette);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_color_picker, null);
        final RecyclerView list = (RecyclerView) view.findViewById(R.id.color_list);
        list.setLayoutManager(new GridLayoutManager(getActivity(), 5));
        ColorPickerAdapter colors = new ColorPickerAdapter(getActivity(), null);
        colors.setListener(new ColorPickerAdapter.ColorListener() {
            @Override
            public void onColorSelected(ColorPickerAdapter.ColorItem color) {
                // A new shades adapter is built on each base colour tap, with the colour's name
                // and the palette from the arguments as the shade marked first.
                ColorPickerAdapter2 shades = new ColorPickerAdapter2(getActivity(), getArguments().getInt("palette"), color.name);
                shades.setOnColorSelectedListener(new ColorPickerAdapter2.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(ColorPickerAdapter2.ColorItem shade) {
                        if (listener != null) {
                            listener.onColorSelected(shade.color);
                        }
                        // Dismissed after the listener runs, and also when there is none, so a
                        // shade tap always closes the dialog.
                        dismiss();
                    }
                });
                // Swapping the adapter on the same RecyclerView keeps the dialog and its
                // five-column grid, so the second step needs no new window.
                list.setAdapter(shades);
            }
        });
        list.setAdapter(colors);
        // The dark or light dialog style is chosen each time the dialog is built, from the theme
        // current at that moment.
        return new AlertDialog.Builder(getActivity(), ThemeColors.isDarkTheme(getActivity())
                ? R.style.AppCompatAlertDialogStyleDark : R.style.AppCompatAlertDialogStyle)
                .setTitle(getArguments().getString("title"))
                .setView(view)
                .setNegativeButton(R.string.close, null)
                .create();
    }
}
