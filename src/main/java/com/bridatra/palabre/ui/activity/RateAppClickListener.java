/*
 * Opens the app's store listing through a market URI and records a "Rate App" analytics event when
 * the store actually opens.
 */
package com.bridatra.palabre.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.bridatra.palabre.util.Analytics;

import a.a.b.a_2;

class RateAppClickListener implements View.OnClickListener { final MainActivity mainActivity; RateAppClickListener(MainActivity activity) { this.mainActivity=activity; }

        @Override
        public void onClick(View v) {
            Intent gotoMarket = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.bridatra.palabre"));
            // NEW_TASK starts the store in a task of its own.
            gotoMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                mainActivity.startActivity(gotoMarket);
                // Tracking comes after startActivity inside the try, so no event is recorded when
                // no app handles the market URI.
                Analytics.trackEvent(mainActivity, "General", "Rate App", "Clicked");
            } catch (ActivityNotFoundException ignored) {}

            // This line runs whether or not the store opened.
            a_2.a(mainActivity).b();
        }
    }
