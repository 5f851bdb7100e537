/*
 * Premium purchase screen built on the shared themed base. onCreate moves the requested card to
 * the top and starts billing setup. Once setup succeeds, queryPrice asks the store about the
 * single SKU and either finishes at once if it is owned or shows its price and enables the button.
 * The button starts the purchase flow, whose outcome comes back through onActivityResult into the
 * billing helper and then to the purchase listener.
 */
package com.bridatra.palabre.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bridatra.palabre.R;
import com.bridatra.palabre.billing.BillingHelper;
import com.bridatra.palabre.billing.BillingResult;
import com.bridatra.palabre.billing.BillingSetupCallback;
import com.bridatra.palabre.billing.Inventory;
import com.bridatra.palabre.billing.Purchase;
import com.bridatra.palabre.util.AppLog;

import java.util.Collections;

/**
 * Sells premium (the "remove ads" product, which unlocks every premium feature): one card per feature, the one
 * asked for first, and a buy button with the store's price. A purchase, or one already owned, ends the screen with
 * RESULT_OK; the main screen then asks the store again and unlocks premium where it finds the purchase.
 */
public class PremiumActivity extends ThemedActivity {

    private static final String TAG = "PremiumActivity";
    /**
     * Intent extra holding a PremiumCard name, filled in by newIntent.
     */
    static final String EXTRA_CARD = "premium_card";
    static final String SKU = "palabre_remove_ads";
    /**
     * Request code of the purchase flow. onActivityResult hands results to the billing helper,
     * which picks out its own.
     */
    private static final int RC_PURCHASE = 10001;

    /**
     * Each card maps to the view id of its card in the layout, which valueOf on the extra then
     * finds.
     */
    public enum PremiumCard {
        REMOVE_ADS(R.id.card_remove_ads), BLACK_THEME(R.id.card_black_theme), QUICK_ACTIONS(R.id.card_quick_actions);

        private final int cardId;

        PremiumCard(int cardId) {
            this.cardId = cardId;
        }
    }

    private Toolbar toolbar;
    private Button buy;
    private BillingHelper billingHelper;

    public static Intent newIntent(Context context, PremiumCard card) {
        return new Intent(context, PremiumActivity.class).putExtra(EXTRA_CARD, card.name());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra falls back to REMOVE_ADS, while a name that matches no constant makes
        // valueOf throw IllegalArgumentException.
        String card = getIntent().getStringExtra(EXTRA_CARD);
        View first = findViewById(PremiumCard.valueOf(card == null ? PremiumCard.REMOVE_ADS.name() : card).cardId);
        // Removing the card and re-adding it at index 0 of its parent puts it first while the rest
        // keep their order. For example, QUICK_ACTIONS moves from third to first.
        ViewGroup cards = (ViewGroup) first.getParent();
        cards.removeView(first);
        cards.addView(first, 0);

        buy = (Button) findViewById(R.id.premium_buy);
        // Stays disabled until the store returns the price, so no purchase can start before
        // billing is ready.
        buy.setEnabled(false);
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase();
            }
        });

        billingHelper = new BillingHelper(this);
        // Setup finishes asynchronously. On failure it only logs, and the buy button stays
        // disabled.
        billingHelper.startSetup(new BillingSetupCallback() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (result.isSuccess()) {
                    queryPrice();
                } else {
                    AppLog.warn(TAG, "Problem setting up In-app Billing: " + result);
                }
            }
        });
    }

    private void queryPrice() {
        try {
            billingHelper.queryInventoryAsync(true, Collections.singletonList(SKU), null,
                    new BillingHelper.OnQueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
                            // The callback can arrive after the user has left, so a finishing
                            // activity is not touched.
                            if (result.isFailure() || isFinishing()) {
                                return;
                            }
                            // Already owned means there is nothing to sell, so the screen ends
                            // with RESULT_OK just as after a new purchase.
                            if (inventory.hasPurchase(SKU)) {
                                setResult(RESULT_OK);
                                finish();
                            } else if (inventory.hasDetails(SKU)) {
                                // Without SKU details this branch is skipped and the button stays
                                // disabled.
                                buy.setText(getString(R.string.premium_buy, inventory.getSkuDetails(SKU).getPrice()));
                                buy.setEnabled(true);
                            }
                        }
                    });
        } catch (BillingHelper.IabException e) {
            AppLog.errorWithThrowable(TAG, "Problem querying In-app Billing: " + e.getMessage(), e);
        }
    }

    private void purchase() {
        try {
            billingHelper.launchPurchaseFlow(this, SKU, RC_PURCHASE, new BillingHelper.OnPurchaseFinishedListener() {
                @Override
                public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                    // A failed purchase keeps the screen open with a toast, so the button can be
                    // pressed again.
                    if (result.isFailure()) {
                        AppLog.warn(TAG, "Error purchasing: " + result);
                        Toast.makeText(PremiumActivity.this, R.string.premium_purchase_failed, Toast.LENGTH_LONG).show();
                    } else {
                        AppLog.warn(TAG, "Purchased " + purchase.getSku());
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            });
        } catch (BillingHelper.IabException e) {
            // Launch failures are only logged, and the screen stays as it is.
            AppLog.errorWithThrowable(TAG, e.getMessage(), e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the helper does not claim go to the normal handling.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This screen has no tabs, drawer, progress bar, pager or FAB. Returning null makes
     * applyThemeColors skip them.
     */
    @Override
    protected TabLayout getTabLayout() {
        return null;
    }

    @Override
    protected DrawerLayout getDrawerLayout() {
        return null;
    }

    @Override
    protected ProgressBar getProgressBar() {
        return null;
    }

    @Override
    protected ViewPager getViewPager() {
        return null;
    }

    @Override
    protected ThemeStyle getThemeStyle() {
        return ThemeStyle.APP_THEME;
    }

    @Override
    protected FloatingActionButton getFab() {
        return null;
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }
}
