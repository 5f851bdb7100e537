/*
 * Spinner adapter over a set of locales, copied into a list sorted by display name. The closed
 * spinner shows the upper-case language code, and the drop-down shows the full display name.
 * findPosition picks the row to preselect, trying an exact match, then the system locale's
 * language and country, then its language alone, then row 0.
 */
package com.bridatra.palabre.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bridatra.palabre.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class LocaleAdapter extends BaseAdapter {

    private final List<Locale> locales = new ArrayList<Locale>();
    private Activity activity;

    public LocaleAdapter(Activity activity, Set<Locale> locales) {
        this.locales.addAll(locales);
        // Display names are in the default locale's language, so the order can change when the
        // device language changes.
        Collections.sort(this.locales, new Comparator<Locale>() {
            public int compare(Locale locale, Locale other) {
                return locale.getDisplayName().compareTo(other.getDisplayName());
            }
        });

        this.activity = activity;
    }

    /**
     * With current fr_CA missing from [English (United Kingdom), English (United States)] and
     * system en_US, the first pass finds nothing and the second returns 1. With only en_GB
     * present, the third pass returns 0 on language alone.
     */
    public int findPosition(final Locale current) {
        for (int i = 0; i < locales.size(); i++) {
            if (locales.get(i).equals(current))
                return i;
        }

        Locale system = Locale.getDefault();

        for (int i = 0; i < locales.size(); i++) {
            if (locales.get(i).getISO3Language().equals(system.getISO3Language())
                    && locales.get(i).getISO3Country().equals(system.getISO3Country()))
                return i;
        }

        for (int i = 0; i < locales.size(); i++) {
            if (locales.get(i).getISO3Language().equals(system.getISO3Language()))
                return i;
        }

        // Also returned when the list is empty, even though no row 0 exists then.
        return 0;
    }

    @Override
    public int getCount() {
        return locales.size();
    }

    @Override
    public View getDropDownView(int pos, View convertView, ViewGroup parent) {
        View view = convertView;
        // Drop-down rows carry the tag "DROPDOWN", so a recycled view without that tag is replaced
        // by a fresh drop-down layout.
        if (view == null || !view.getTag().toString().equals("DROPDOWN")) {
            view = activity.getLayoutInflater().inflate(R.layout.toolbar_spinner_item_dropdown, parent, false);
            view.setTag("DROPDOWN");
        }

        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        textView.setText(((Locale) getItem(pos)).getDisplayName());

        return view;
    }

    @Override
    public Object getItem(int pos) {
        return locales.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.language_spinner_item, parent, false);
        }

        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        // Only the language code shows here, so "fr" becomes "FR"; two locales with the same
        // language look identical when closed.
        textView.setText(((Locale) getItem(pos)).getLanguage().toUpperCase());

        return view;
    }
}
