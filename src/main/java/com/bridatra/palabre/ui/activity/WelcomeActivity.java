package com.bridatra.palabre.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bridatra.palabre.ui.fragment.WelcomeFragment;

/**
 * First-run screen, shown while no extension (RSS, Feedly, ...) is chosen: it holds the
 * WelcomeFragment.
 */
public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new WelcomeFragment()).commit();
        }
    }
}
