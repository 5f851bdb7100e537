package com.bridatra.palabre.ui.activity;

import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.core.bus.OnNewFeedlyAccountEvent;
import com.bridatra.palabre.extension.AccountType;
import com.bridatra.palabre.ui.fragment.ContentMode;
import de.a.a.c_2;

/**
 * Opens source management at Recommendations with Feedly as the override extension, dismissing the
 * snackbar first.
 */
class ManageSourcesSnackbarListener implements View.OnClickListener { final MainActivity mainActivity; final Snackbar snackbar; ManageSourcesSnackbarListener(MainActivity mainActivity, Snackbar snackbar) { this.mainActivity=mainActivity; this.snackbar = snackbar; }

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mainActivity, ManageSourcesActivity.class);
                    // Tell the activity to open at the Recommendations tab
                    intent.putExtra("default_state", ContentMode.RECOMMENDATIONS);
                    // The override has to be set before ManageSourcesActivity is started.
                    PalabreApplication.setOverrideExtension(AccountType.FEEDLY);
                    c_2.a().b(OnNewFeedlyAccountEvent.class);
                    snackbar.dismiss();
                    mainActivity.startActivity(intent);
                }
            }
