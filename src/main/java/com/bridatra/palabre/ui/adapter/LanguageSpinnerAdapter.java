/*
 * Spinner adapter that turns each Language's code into a readable name through java.util.Locale.
 */
package com.bridatra.palabre.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bridatra.palabre.R;
import com.bridatra.palabre.core.palabreapi.data.Language;

import java.util.List;
import java.util.Locale;

/**
 * The languages there are recommendations for, each by its name in the given display language.
 */
public class LanguageSpinnerAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<Language> languages;
    private final Locale displayLocale;

    public LanguageSpinnerAdapter(Activity activity, List<Language> languages, String displayLanguage) {
        this.activity = activity;
        this.languages = languages;
        // Names are written in this locale: with display language "en", the code "fr" shows as
        // "French".
        this.displayLocale = new Locale(displayLanguage);
    }

    @Override
    public int getCount() {
        return languages.size();
    }

    @Override
    public Object getItem(int position) {
        return languages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply the positions.
        return position;
    }

    /**
     * BaseAdapter's default getDropDownView calls getView, so the open list uses this same layout.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.language_spinner_item, parent, false));
        view.setText(new Locale(languages.get(position).getLanguage()).getDisplayLanguage(displayLocale));
        return view;
    }
}
