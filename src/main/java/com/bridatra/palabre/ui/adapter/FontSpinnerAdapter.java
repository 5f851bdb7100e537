/*
 * Feeds a spinner from a font name array resource and draws each row in its own typeface, taken
 * from FontCache via FontFamily.fromFamilyName. The constructor finds the index of currentFont,
 * which callers read through getSelectedPosition.
 */
package com.bridatra.palabre.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bridatra.palabre.R;
import com.bridatra.palabre.ui.views.FontCache;
import com.bridatra.palabre.ui.views.FontFamily;

public class FontSpinnerAdapter extends BaseAdapter {

    private CharSequence[] fontNames;
    private int selectedPosition = 0;
    private Activity activity;

    public FontSpinnerAdapter(Activity activity, int fontArrayResId, String currentFont) {

        fontNames = activity.getResources().getTextArray(fontArrayResId);
        this.activity = activity;

        // The loop does not stop at a match, so with repeated names the last one wins. With no
        // match the position stays 0.
        for (int i = 0; i < fontNames.length; i++) {
            if (fontNames[i].equals(currentFont)) {
                selectedPosition = i;
            }
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getCount() {
        return fontNames.length;
    }

    @Override
    public Object getItem(int position) {
        return fontNames[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as is, and only its text and typeface are reset.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.font_spinner_item, parent, false);
        }

        TextView label = (TextView) convertView.findViewById(android.R.id.text1);
        label.setText((CharSequence) getItem(position));
        // The item is cast to String, so the array entries must be plain strings rather than
        // styled text.
        label.setTypeface(FontCache.getInstance(activity).getTypeface(FontFamily.fromFamilyName((String) (getItem(position)))));

        return convertView;
    }
}
