/*
 * Covers premium and support purchases made through BillingHelper, with a fresh main screen opened
 * before each test and torn down after it. A purchase fails unless an activity answers the store's
 * purchase action. installStoreBuyScreen() registers one in Robolectric's package manager, and
 * pay() answers the started purchase intent with RESULT_OK and the same SKU. When a locked setting
 * is chosen, the settings screen closes and leaves a premium request. The main screen turns that
 * request into a start of the premium screen, and only after the premium screen's result reaches
 * the main screen does the purchase unlock settings and turn ads off.
 */
package com.bridatra.palabre.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridatra.palabre.PalabreApplication;
import com.bridatra.palabre.R;
import com.bridatra.palabre.billing.BillingHelper;
import com.bridatra.palabre.billing.BillingResult;
import com.bridatra.palabre.billing.Inventory;
import com.bridatra.palabre.extension.ExtensionComponents;
import com.bridatra.palabre.ui.dialog.SupportDialogFragment;
import com.bridatra.palabre.ui.fragment.SettingsFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Premium and support purchases through the main screen, the settings and the premium screen, against the billing
 * stand-in: unpaid, unless the test installs a store buy screen and answers it as paid.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /**
     * Shared by the helpers that touch the package manager and by the preference reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that each test can close the same main screen it opened.
     */
    private ActivityController<MainActivity> mainScreen;
    private MainActivity main;

    /**
     * Sticky events are cleared so the main screen does not act on a premium request left by an
     * earlier test. RSS is made current before the main screen is set up.
     */
    @Before
    public void openMainScreen() {
        EventBus.getDefault().removeAllStickyEvents();
        PalabreApplication.setCurrentExtension(ExtensionComponents.RSS);
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainScreen.get();
        idle();
    }

    /**
     * Runs the main screen through pause, stop and destroy in order, so the next test starts with
     * a fresh one.
     */
    @After
    public void closeMainScreen() {
        mainScreen.pause().stop().destroy();
    }

    /**
     * Runs the work queued on the main looper: billing callbacks, started activities and fragment
     * changes.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The store's buy screen, which this machine lacks: with it, the test answers the purchase. */
    private void installStoreBuyScreen() {
        // The buy activity is named inside the store's package, so resolving the purchase action
        // finds the store.
        ComponentName buy = new ComponentName(BillingHelper.STORE_PACKAGE, BillingHelper.STORE_PACKAGE + ".BuyActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(buy);
        IntentFilter filter = new IntentFilter(BillingHelper.ACTION_PURCHASE);
        // An implicit startActivity only matches filters that include CATEGORY_DEFAULT; without it
        // the purchase would still find nothing to buy from.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(buy, filter);
    }

    /** Pays for what the activity's last purchase flow asked. */
    private static void pay(Activity activity) {
        // This takes the purchase intent off the started-activity queue, so each call answers one
        // purchase.
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(BillingHelper.ACTION_PURCHASE, buy.getAction());
        // The reply echoes the requested SKU, so the result matches what the flow asked for;
        // receiveResult delivers it to onActivityResult.
        shadowOf(activity).receiveResult(buy, Activity.RESULT_OK,
                new Intent().putExtra(BillingHelper.EXTRA_SKU, buy.getStringExtra(BillingHelper.EXTRA_SKU)));
        idle();
    }

    /**
     * Switches to the tab and returns the key from the first page that has it, whether or not that
     * page is visible.
     */
    private static Preference preference(PalabreSettingsActivity settings, int tab, String key) {
        ((ViewPager) settings.findViewById(R.id.pager)).setCurrentItem(tab);
        idle();
        for (Fragment fragment : settings.getFragmentManager().getFragments()) {
            if (fragment instanceof SettingsFragment && ((SettingsFragment) fragment).findPreference(key) != null) {
                return ((SettingsFragment) fragment).findPreference(key);
            }
        }
        return null;
    }

    /**
     * Long quick actions stay disabled, and the custom-colours listener refuses true while it
     * closes the settings screen. The premium screen the main screen then opens carries
     * BLACK_THEME as its card name. It puts that card first and shows the price in its buy label.
     */
    @Test
    public void premiumSettingsStayLockedUntilAPurchaseGoesThrough() {
        PalabreSettingsActivity settings = Robolectric.buildActivity(PalabreSettingsActivity.class).setup().get();
        assertFalse(preference(settings, 2, "ENABLE_LONG_QUICK_ACTIONS").isEnabled());
        TwoStatePreference colors = (TwoStatePreference) preference(settings, 1, "USE_CUSTOM_COLORS");
        assertFalse(colors.getOnPreferenceChangeListener().onPreferenceChange(colors, true));
        assertTrue(settings.isFinishing());

        // The settings asked for premium: the main screen opens the premium screen on that card.
        idle();
        // The started intent is kept, because the same intent is later used to deliver the premium
        // screen's result back to the main screen.
        Intent premiumIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(PremiumActivity.PremiumCard.BLACK_THEME.name(), premiumIntent.getStringExtra("premium_card"));
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class, premiumIntent).setup().get();
        idle();
        TextView buy = premium.findViewById(R.id.premium_buy);
        assertEquals(app.getString(R.string.premium_buy, "€2.99"), buy.getText().toString());
        LinearLayout cards = (LinearLayout) premium.findViewById(R.id.card_black_theme).getParent();
        assertEquals(R.id.card_black_theme, cards.getChildAt(0).getId());

        // Unpaid: there is no store to buy from.
        buy.performClick();
        // Without a buy screen the purchase fails with a toast, and the premium screen stays open.
        assertEquals(app.getString(R.string.premium_purchase_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(premium.isFinishing());

        // With the buy screen installed, paying closes the premium screen with RESULT_OK. Ads stay
        // on, because nothing has told the main screen yet.
        installStoreBuyScreen();
        buy.performClick();
        pay(premium);
        assertTrue(premium.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(premium).getResultCode());
        assertTrue(PalabreApplication.areAdsEnabled());

        // Back on the main screen, the store is asked again and the purchase is found.
        shadowOf(main).receiveResult(premiumIntent, Activity.RESULT_OK, null);
        // After the result, the main screen's check finds the purchase and turns ads off. A new
        // settings screen then enables long quick actions.
        idle();
        assertFalse(PalabreApplication.areAdsEnabled());
        settings = Robolectric.buildActivity(PalabreSettingsActivity.class).setup().get();
        assertTrue(preference(settings, 2, "ENABLE_LONG_QUICK_ACTIONS").isEnabled());
        colors = (TwoStatePreference) preference(settings, 1, "USE_CUSTOM_COLORS");
        // Only the listener is called here, not setChecked, so the stored true shows that the
        // listener itself persists the accepted value.
        assertTrue(colors.getOnPreferenceChangeListener().onPreferenceChange(colors, true));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("USE_CUSTOM_COLORS", false));
    }

    /**
     * The support dialog lists six products in reading order across its rows, priced €0.99 to
     * €19.99. Buying the third button (€2.99) goes through the main screen, which hosts the
     * dialog, and closes the dialog. A later query for "support_3" then finds no purchase, which
     * shows the bought product was consumed.
     */
    @Test
    public void supportDialogListsTheStoresProductsAndConsumesWhatIsBought() throws Exception {
        SupportDialogFragment support = SupportDialogFragment.newInstance();
        support.show(main.getSupportFragmentManager(), SupportDialogFragment.class.getSimpleName());
        // The inventory is queried explicitly through the main screen's helper, and the idle below
        // delivers the result that fills the dialog's rows.
        support.queryInventory(main.getBillingHelper());
        idle();
        LinearLayout products = support.getDialog().findViewById(R.id.iap_container);
        List<String> prices = new ArrayList<>();
        List<TextView> buttons = new ArrayList<>();
        // Walks every row and then every button within it, so that prices and buttons keep the
        // same order and indexes.
        for (int row = 0; row < products.getChildCount(); row++) {
            LinearLayout line = (LinearLayout) products.getChildAt(row);
            for (int i = 0; i < line.getChildCount(); i++) {
                buttons.add((TextView) line.getChildAt(i));
                prices.add(buttons.get(buttons.size() - 1).getText().toString());
            }
        }
        assertEquals(Arrays.asList("€0.99", "€1.99", "€2.99", "€4.99", "€9.99", "€19.99"), prices);

        installStoreBuyScreen();
        buttons.get(2).performClick();
        pay(main);
        assertFalse(support.isAdded());
        // A one-element array lets the anonymous listener hand the inventory out; the idle below
        // runs the asynchronous callback.
        final Inventory[] owned = new Inventory[1];
        main.getBillingHelper().queryInventoryAsync(false, Collections.singletonList("support_3"), null,
                new BillingHelper.OnQueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
                        owned[0] = inventory;
                    }
                });
        idle();
        assertFalse(owned[0].hasPurchase("support_3"));
    }
}
