/*
 * Handles a snackbar's action click. It makes Feedly the default extension, drops the sticky
 * OnNewFeedlyAccountEvent, dismisses the snackbar and opens ManageSourcesActivity on its
 * recommendations tab.
 */
package com.bridatra.palabre.ui.activity;

import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.core.bus.OnNewFeedlyAccountEvent;
import com.bridatra.palabre.extension.ExtensionComponents;
import com.bridatra.palabre.ui.fragment.ManageSourcesFragment;

import org.greenrobot.eventbus.EventBus;

class ManageSourcesSnackbarListener implements View.OnClickListener { final MainActivity mainActivity; final Snackbar snackbar; ManageSourcesSnackbarListener(MainActivity mainActivity, Snackbar snackbar) { this.mainActivity=mainActivity; this.snackbar = snackbar; }

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mainActivity, ManageSourcesActivity.class);
                    // Tell the activity to open at the Recommendations tab
                    intent.putExtra("default_state", ManageSourcesFragment.Mode.RECOMMENDATIONS);
                    PalabreApplication.setDefaultExtension(ExtensionComponents.FEEDLY);
                    // A sticky event stays in EventBus and is handed to each subscriber that
                    // registers later; removing it stops those later deliveries.
                    EventBus.getDefault().removeStickyEvent(OnNewFeedlyAccountEvent.class);
                    snackbar.dismiss();
                    mainActivity.startActivity(intent);
                }
            }
