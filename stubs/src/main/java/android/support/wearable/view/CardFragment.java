// Stands in for the Wear support library's CardFragment (android.support.wearable isn't served): a card with a title
// and a text; with expansion enabled the whole text shows and scrolls, otherwise it is cut after a few lines.
package android.support.wearable.view;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class CardFragment extends Fragment {
    private boolean expansionEnabled;

    public static CardFragment create(CharSequence title, CharSequence text) {
        CardFragment fragment = new CardFragment();
        Bundle args = new Bundle();
        args.putCharSequence("title", title);
        args.putCharSequence("text", text);
        fragment.setArguments(args);
        return fragment;
    }

    public void setExpansionEnabled(boolean enabled) {
        expansionEnabled = enabled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        LinearLayout card = new LinearLayout(getActivity());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(Color.WHITE);
        card.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(getActivity());
        title.setText(getArguments().getCharSequence("title"));
        title.setTextColor(Color.BLACK);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        TextView text = new TextView(getActivity());
        text.setText(getArguments().getCharSequence("text"));
        text.setTextColor(Color.DKGRAY);
        if (!expansionEnabled) {
            text.setMaxLines(3);
        }
        card.addView(title);
        card.addView(text);
        ScrollView scroll = new ScrollView(getActivity());
        scroll.setBackgroundColor(Color.BLACK);
        scroll.setPadding(padding, padding, padding, padding);
        scroll.addView(card);
        return scroll;
    }
}
