/*
 * Shows the first-setup welcome screen with two sign-in choices. The RSS button replaces the
 * current activity with FeaturedExtensionsActivity, toolbar hidden and first_setup set to false.
 * The Feedly button hands off to FeaturedExtensionsAdapter.startFeedlySignIn. The lifecycle
 * overrides only call through to the superclass.
 */
package com.bridatra.palabre.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bridatra.palabre.R;
import com.bridatra.palabre.ui.activity.FeaturedExtensionsActivity;
import com.bridatra.palabre.ui.adapter.FeaturedExtensionsAdapter;
import com.bridatra.palabre.util.AppLog;

/**
 * Welcome screen for the first setup
 */
public class WelcomeFragment extends Fragment {

    private static final String TAG = "WelcomeFragment";

    private View rootView;

    private View rssLogInButton;
    private View feedlyLogInButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_welcome, container, false);

        PreferenceManager.getDefaultSharedPreferences(getActivity());

        feedlyLogInButton = rootView.findViewById(R.id.feedly_log_in_button);
        rssLogInButton = rootView.findViewById(R.id.rss_log_in_button);

        AppLog.debug("Welcome", "Activity welcome created");

        rssLogInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FeaturedExtensionsActivity.class);
                intent.putExtra("hide_toolbar", true);
                intent.putExtra("first_setup", false);
                // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing
                // FeaturedExtensionsActivity in the task instead of stacking a second one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // The welcome activity is finished before the next one starts, so back does not
                // return to it. overridePendingTransition runs after startActivity so that the new
                // screen slides in from the right while the current one zooms out.
                getActivity().finish();
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.transition_slidefrom_right, R.anim.transition_zoomout_current);
            }
        });

        feedlyLogInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-in is handled entirely by the adapter's static helper, which receives the
                // hosting activity.
                FeaturedExtensionsAdapter.startFeedlySignIn(getActivity());
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
