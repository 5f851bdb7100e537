/*
 * Sets up a welcome screen with radio buttons for a light or dark theme and for a card, big card
 * or list layout, each with its own listener, plus a next button. chooseTheme and chooseListLayout
 * are the package-visible methods that write a chosen theme and list type to the default shared
 * preferences.
 */
package com.bridatra.palabre.ui.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.bridatra.palabre.R;
import com.bridatra.palabre.core.ListViewType;
import com.bridatra.palabre.core.PrefKeys;
import com.bridatra.palabre.util.ThemeColors;
import com.bridatra.palabre.util.ViewUtils;

public class WelcomeSetupActivity extends AppCompatActivity {

    String setupTitle = "Welcome Setup";

    private Button nextButton;
    View listModeLayout;
    View themeLayout;
    boolean flag;

    /**
     * Screen width in pixels, used as the theme layout's starting horizontal offset.
     */
    int themeOffset;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome_setup);

        nextButton = (Button) findViewById(R.id.next_button);

        listModeLayout = findViewById(R.id.welcome_list_mode_layout);
        themeLayout = findViewById(R.id.welcome_list_mode_theme);

        RadioButton whiteRadio = (RadioButton) findViewById(R.id.radio_white);
        RadioButton darkRadio = (RadioButton) findViewById(R.id.radio_dark);
        RadioButton cardLayoutRadio = (RadioButton) findViewById(R.id.radio_card);
        RadioButton listLayoutRadio = (RadioButton) findViewById(R.id.radio_list);
        RadioButton bigCardLayoutRadio = (RadioButton) findViewById(R.id.radio_bigcard);

        whiteRadio.setOnCheckedChangeListener(new WhiteThemeCheckListener(this));
        darkRadio.setOnCheckedChangeListener(new DarkThemeCheckListener(this));
        cardLayoutRadio.setOnCheckedChangeListener(new CardsLayoutCheckListener(this));
        bigCardLayoutRadio.setOnCheckedChangeListener(new BigCardsLayoutCheckListener(this));
        listLayoutRadio.setOnCheckedChangeListener(new ListLayoutCheckListener(this));
        // The theme layout starts fully opaque but shifted right by one screen width, so it sits
        // just off screen until it is moved.
        themeLayout.setAlpha(1.0f);
        themeOffset = ViewUtils.getScreenWidth(this);
        themeLayout.setTranslationX(themeOffset);

        nextButton.setOnClickListener(new SetupNextClickListener(this));
    }

    /**
     * Stores the theme by its style suffix ("" light, "Dark"), as the settings do.
     */
    void chooseTheme(String theme) {
        // BLACK_THEME_KEY is true for any non-empty theme. commit writes before returning, and the
        // dark-theme cache is reset only afterwards, so later lookups recompute from the new
        // value.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(PrefKeys.USER_THEME_KEY, theme)
                .putBoolean(PrefKeys.BLACK_THEME_KEY, !theme.isEmpty()).commit();
        ThemeColors.resetDarkThemeCache();
    }

    /**
     * The stored list type is the type's code, which is its position in ListViewType.
     */
    void chooseListLayout(ListViewType type) {
        // The ordinal is stored as a string; for example, the third ListViewType constant is saved
        // as "2", and apply writes it in the background.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("LIST_VIEW_TYPE", String.valueOf(type.ordinal())).apply();
    }

}
