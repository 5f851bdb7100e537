/*
 * Lets the user buy one of six consumable support items from a dialog. queryInventory keeps the
 * billing helper and asks it, asynchronously, about the listed SKUs. Its callback consumes any of
 * them still owned, then fills skuContainer with price buttons laid out three per row. A tap
 * starts a purchase flow unless one is already running, which the purchasing flag tracks. A
 * finished purchase is consumed, a thank-you snackbar is shown and the dialog is dismissed.
 * onCreate inflates the layout that onCreateDialog and the inventory callback both use, and
 * onActivityResult hands purchase results back to the helper.
 */
package com.bridatra.palabre.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridatra.palabre.R;
import com.bridatra.palabre.billing.BillingHelper;
import com.bridatra.palabre.billing.BillingResult;
import com.bridatra.palabre.billing.Inventory;
import com.bridatra.palabre.billing.Purchase;
import com.bridatra.palabre.util.AppLog;
import com.bridatra.palabre.util.ThemeColors;
import com.bridatra.palabre.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Support the developer dialog
 */
public class SupportDialogFragment extends DialogFragment {

    private static final String TAG = "f";

    private View dialogView;
    private LinearLayout skuContainer;

    /**
     * Set by queryInventory and read by onActivityResult, so results can only be forwarded once an
     * inventory query has been started.
     */
    private BillingHelper billingHelper;
    /**
     * True from a purchase launch that did not throw until that purchase's finished listener runs.
     * While it is true, price taps do nothing, so a second purchase flow cannot start on top of
     * the first.
     */
    private boolean purchasing = false;

    /**
     * Takes no arguments; the billing helper is supplied afterwards through queryInventory.
     */
    public static final SupportDialogFragment newInstance() {
        return new SupportDialogFragment();
    }

    /**
     * The asynchronous callback writes into skuContainer, which onCreate sets, so the fragment
     * must have been created by the time the callback runs. Only these six SKUs can become
     * buttons, in this list order.
     */
    public void queryInventory(final BillingHelper billingHelper) {
        this.billingHelper = billingHelper;
        final List<String> skus = new ArrayList<>();
        skus.add("support_1");
        skus.add("support_2");
        skus.add("support_3");
        skus.add("support_4");
        skus.add("support_5");
        skus.add("support_6");
        try {
            billingHelper.queryInventoryAsync(true, skus, null,
                new BillingHelper.OnQueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
                        // A null inventory or a failed result is only logged, and the container
                        // keeps whatever views it already had.
                        if (inv == null || result.isFailure()) {
                            AppLog.error(TAG, "Problem querying In-app Billing: " + result);
                        } else {
                            // consume any support purchase still owned so it can be bought again
                            for (String sku : skus) {
                                // Each consumption runs asynchronously and its outcome is only
                                // logged, so the buttons below are built without waiting for it.
                                if (inv.hasPurchase(sku)) {
                                    try {
                                        billingHelper.consumeAsync(inv.getPurchase(sku), new BillingHelper.OnConsumeFinishedListener() {
                                                    @Override
                                                    public void onConsumeFinished(Purchase purchase, BillingResult result) {
                                                        if (result.isSuccess()) {
                                                            AppLog.info(TAG, "Purchase was consumed");
                                                        } else {
                                                            AppLog.warn(TAG, "Purchase was *NOT* consumed");
                                                        }
                                                    }
                                                }
                                        );
                                    } catch (BillingHelper.IabException e) {
                                        AppLog.errorWithThrowable(TAG, e.getMessage(), e);
                                        AppLog.warn(TAG, "Purchase was *NOT* consumed");
                                    }
                                }
                            }
                            // Clears earlier content so that a repeated query rebuilds the buttons
                            // rather than appending to them.
                            skuContainer.removeAllViews();

                            LinearLayout skuLayout = new LinearLayout(getActivity());
                            LinearLayout.LayoutParams paramsRow = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            skuLayout.setLayoutParams(paramsRow);
                            skuContainer.addView(skuLayout);

                            // A width of 0 with weight 1 gives each button an equal share of its
                            // row. The height is 48dp converted to pixels, for example 96px at a
                            // density of 2. All buttons share this one params object.
                            LinearLayout.LayoutParams paramsView = new LinearLayout.LayoutParams(0, ViewUtils.dpToPx(getActivity(), 48));
                            paramsView.weight = 1f;

                            for (int j = 0; j < skus.size();j++) {
                                final String sku = skus.get(j);

                                // SKUs without details get no button. Rows break on the list index
                                // j, so with all six available, buttons 0 to 2 share one row and
                                // buttons 3 to 5 the next.
                                if (inv.hasDetails(sku)) {
                                    // three buttons per row
                                    if (j % 3 == 0) {
                                        skuLayout = new LinearLayout(getActivity());
                                        skuLayout.setLayoutParams(paramsRow);
                                        skuContainer.addView(skuLayout);
                                    }

                                    TextView skuButton = (TextView)View.inflate(getActivity(), R.layout.sku_line, null);
                                    // The button label is the price string from that SKU's
                                    // details.
                                    skuButton.setText(inv.getSkuDetails(sku).getPrice());
                                    skuButton.setLayoutParams(paramsView);
                                    skuLayout.addView(skuButton);

                                    skuButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Created on every tap, but only handed to the helper
                                            // when no purchase is in progress.
                                            BillingHelper.OnPurchaseFinishedListener mPurchaseFinishedListener
                                                    = new BillingHelper.OnPurchaseFinishedListener() {
                                                @Override
                                                public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                                                    if (result.isFailure()) {
                                                        AppLog.warn(TAG, "Error purchasing: " + result);
                                                    } else {
                                                        AppLog.warn(TAG, "Purchased " + purchase.getSku());
                                                        try {
                                                            // The purchase is consumed right away so the same
                                                            // item can be bought again. The thank-you and
                                                            // dismissal follow whether consumption succeeds or
                                                            // fails.
                                                            billingHelper.consumeAsync(purchase, new BillingHelper.OnConsumeFinishedListener() {
                                                                @Override
                                                                public void onConsumeFinished(Purchase purchase, BillingResult result) {
                                                                    if (result.isSuccess()) {
                                                                        AppLog.info(TAG, "Purchase was consumed");
                                                                    } else {
                                                                        AppLog.warn(TAG, "Purchase was *NOT* consumed");
                                                                    }

                                                                    // The activity may be gone by the time billing
                                                                    // answers; in that case the snackbar is skipped, but
                                                                    // dismiss still runs.
                                                                    if (getActivity() != null) {
                                                                        Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.thank_you_support), Snackbar.LENGTH_LONG).show();
                                                                    }
                                                                    dismiss();
                                                                }
                                                            });
                                                        } catch (BillingHelper.IabException e) {
                                                            // If consumption cannot even be started, the
                                                            // purchase is still treated as complete, with the
                                                            // same thank-you and dismissal.
                                                            AppLog.errorWithThrowable(TAG, e.getMessage(), e);
                                                            AppLog.warn(TAG, "Purchase was *NOT* consumed");
                                                            if (getActivity() != null) {
                                                                Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.thank_you_support), Snackbar.LENGTH_LONG).show();
                                                            }
                                                            dismiss();
                                                        }
                                                    }
                                                    // Reset on every finished purchase, failed or not,
                                                    // so another price can be tapped.
                                                    purchasing = false;
                                                }
                                            };


                                            if (!purchasing) {
                                                try {
                                                    // Request code for the purchase flow. The result
                                                    // comes back through onActivityResult, which passes
                                                    // it to the helper.
                                                    final int RC_REQUEST = 10001;
                                                    billingHelper.launchPurchaseFlow(getActivity(), sku, RC_REQUEST, mPurchaseFinishedListener);
                                                    // Only set once the launch call returns without
                                                    // throwing; a launch that throws leaves taps
                                                    // enabled.
                                                    purchasing = true;
                                                } catch (BillingHelper.IabException e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            );
        } catch (BillingHelper.IabException e) {
            AppLog.errorWithThrowable(TAG, "Problem querying In-app Billing: " + e.getMessage(), e);
        }
    }
    /**
     * Any result the helper reports as not its own falls through to the default fragment handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
         if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
             // not handled, so handle it ourselves
             super.onActivityResult(requestCode, resultCode, data);
         }
    }

    /**
     * The view must be inflated here, because onCreateDialog passes dialogView to setView and the
     * inventory callback fills skuContainer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // get & cache the dialog's view
        dialogView = View.inflate(getActivity(), R.layout.dialog_support_palabre, null);
        skuContainer = (LinearLayout)dialogView.findViewById(R.id.iap_container);

        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog theme follows the app's dark or light setting. The single Close button
        // dismisses the fragment.
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), ThemeColors.isDarkTheme(getActivity()) ? R.style.AppCompatAlertDialogStyleDark : R.style.AppCompatAlertDialogStyle)
            .setTitle(R.string.support_palabre)
            .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            })
            .setView(dialogView)
            .show();

        // Clearing these window flags lets the dialog's views take focus and interact with the
        // soft keyboard.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        return dialog;
    }
}
