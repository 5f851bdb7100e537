/*
 * Saves the position picked in an adapter view as the read mode and posts a ReadModeChangedEvent
 * when that mode changes.
 */
package com.bridatra.palabre.ui.activity;

import android.view.View;
import android.widget.AdapterView;

import com.bridatra.palabre.core.PrefKeys;
import com.bridatra.palabre.core.bus.ReadModeChangedEvent;

import org.greenrobot.eventbus.EventBus;

class ReadModeSelectedListener implements AdapterView.OnItemSelectedListener { final MainActivity mainActivity; ReadModeSelectedListener(MainActivity activity) { this.mainActivity=activity; }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only react when the selection differs from the stored read mode
                if (mainActivity.prefs.getInt(PrefKeys.READ_MODE_KEY, 0) != position) {
                    // The value is saved before the event is posted; apply updates the in-memory
                    // preferences at once, so subscribers reading READ_MODE_KEY see the new mode.
                    mainActivity.prefs.edit().putInt(PrefKeys.READ_MODE_KEY, position).apply();
                    EventBus.getDefault().post(new ReadModeChangedEvent());
                }
            }

            /**
             * When nothing is selected, the stored mode is left as it was.
             */
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        }
