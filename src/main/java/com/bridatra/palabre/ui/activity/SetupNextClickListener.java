package com.bridatra.palabre.ui.activity;

import android.content.Intent;
import android.view.View;

/**
 * First shows the theme step in place of the layout step; on the theme step, opens the main
 * screen with the choices made.
 */
class SetupNextClickListener implements View.OnClickListener {
    private final WelcomeSetupActivity activity;

    SetupNextClickListener(WelcomeSetupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (!activity.flag) {
            activity.flag = true;
            activity.listModeLayout.animate().translationX(-activity.themeOffset);
            activity.themeLayout.animate().translationX(0);
        } else {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.finish();
        }
    }
}
