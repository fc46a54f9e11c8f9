/*
 * Drives the plug-in's BillingHelper under Robolectric the way the game would. Before each test
 * the Play billing service is bound to PlayBillingStandIn with a two-product catalog, and
 * PurchaseActivity is launched through the package's launch intent. Each test then reads back what
 * reached the game from the UnitySendMessage log lines. Initialize runs only when a test calls
 * initialize(), so tests that skip it check how the helper behaves before Initialize. Every
 * purchase screen is closed as canceled, so only errors, listings and purchases a test marked paid
 * beforehand are covered.
 */
package com.brarora.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;
import com.anjlab.android.iab.v3.TransactionDetails;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Lenient JSON with unquoted keys, which org.json accepts. It has one in-app product in USD
     * and one monthly subscription in EUR with a trial and an introductory price, so every listing
     * field has a non-default value in one of them. Amounts are in micros: 1000000 is 1 and 500000
     * is 0.5, as the listing test asserts.
     */
    private static final String CATALOG = "[{productId:coin,type:inapp,title:Coin,description:c,price:'$1.00',"
            + "price_currency_code:USD,price_amount_micros:1000000},{productId:gold,type:subs,title:Gold,"
            + "description:g,price:'$2.00',price_currency_code:EUR,price_amount_micros:2000000,subscriptionPeriod:P1M,"
            + "freeTrialPeriod:P1W,introductoryPriceAmountMicros:500000,introductoryPricePeriod:P2W,introductoryPriceCycles:3}]";
    // Not a valid key: no purchase here can pass the check, as with the stand-in's unsigned ones.
    private static final String KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA";

    private PlayBillingStandIn play;
    private ActivityController<PurchaseActivity> controller;
    private PurchaseActivity activity;
    /**
     * Taken from the activity built in launch(), so a test that builds a second activity must
     * reassign it, as the destroy test does.
     */
    private BillingHelper billing;

    @Before
    public void launch() throws Exception {
        // Play is installed before the activity exists, so any bind made by the activity or by
        // Initialize reaches PlayBillingStandIn and its catalog.
        play = UnityHostExample.installPlay(CATALOG);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.Jalvivo.YOURSMARTKID");
        // Confirms the manifest makes PurchaseActivity the launcher entry before the intent is
        // used.
        assertEquals(PurchaseActivity.class.getName(), launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(PurchaseActivity.class, launcher).setup();
        activity = controller.get();
        billing = activity.billingHelper;
    }

    /**
     * Initialize finishes its work through posted tasks, and idling the paused main looper runs
     * them before the caller asserts.
     */
    private void initialize() {
        billing.Initialize(KEY, "Shop");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> unity() {
        // Each line reads gameObject.method(message) and the list keeps every one sent during the
        // test in order, so tests check membership, counts or the last entry.
        return ShadowLog.getLogsForTag("UnitySendMessage").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void activityReleasesTheProcessorOnDestroyAndNothingBeforeInitialize() {
        assertNotNull(billing);
        // Destroying an activity whose helper was never initialized must not fail.
        controller.pause().stop().destroy();

        // A second activity is built without the launch intent and initialized, so destroy has
        // something to release, after which IsInitialized gives false.
        controller = Robolectric.buildActivity(PurchaseActivity.class).setup();
        billing = controller.get().billingHelper;
        initialize();
        assertTrue(billing.IsInitialized());
        controller.pause().stop().destroy();
        assertFalse(billing.IsInitialized());
    }

    @Test
    public void everyCallIsANoOpBeforeInitialize() {
        assertFalse(billing.IsInitialized());
        assertFalse(billing.IsOneTimePurchaseSupported());
        assertFalse(billing.IsSubscriptionUpdateSupported());
        assertNull(billing.GetPurchaseListingDetails("coin"));
        assertNull(billing.GetSubscriptionListingDetails("gold"));
        assertNull(billing.GetPurchaseTransactionDetails("coin"));
        assertNull(billing.GetSubscriptionTransactionDetails("gold"));
        assertFalse(billing.IsValid(null));
        // With no Initialize yet, purchasing starts no screen.
        billing.Purchase("coin");
        billing.Subscribe("gold");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The billing request code with a canceled result; before Initialize it must send nothing
        // to the game.
        activity.onActivityResult(32459, Activity.RESULT_CANCELED, new Intent());
        assertTrue(unity().isEmpty());
    }

    @Test
    public void initializeBindsPlayAndTellsUnity() {
        initialize();
        assertTrue(billing.IsInitialized());
        // Initialize reports both the restored purchase history and its readiness, and contains()
        // leaves their order unchecked.
        assertTrue(unity().contains("Shop.OnPurchaseHistoryRestored()"));
        assertTrue(unity().contains("Shop.OnBillingInitialized()"));
        assertTrue(billing.IsOneTimePurchaseSupported());
        assertTrue(billing.IsSubscriptionUpdateSupported());
    }

    @Test
    public void listingsComeAsJsonWithTheirThirteenKeys() {
        initialize();
        // Prices are expected as plain numbers from micros divided by 1000000, so 1000000 gives 1.
        // Fields an in-app product lacks come back as "", 0 or false rather than being left out,
        // so both listings carry the same thirteen keys.
        assertEquals("{\"productId\":\"coin\",\"title\":\"Coin\",\"description\":\"c\",\"isSubscription\":false,"
                + "\"currency\":\"USD\",\"priceValue\":1,\"subscriptionPeriod\":\"\",\"subscriptionFreeTrialPeriod\":\"\","
                + "\"haveTrialPeriod\":false,\"introductoryPriceValue\":0,\"introductoryPricePeriod\":\"\","
                + "\"haveIntroductoryPeriod\":false,\"introductoryPriceCycles\":0}", billing.GetPurchaseListingDetails("coin"));
        // Here every field comes from the catalog: the two have-flags are true where P1W and P2W
        // are given, 500000 micros gives 0.5, and the 3 cycles pass through.
        assertEquals("{\"productId\":\"gold\",\"title\":\"Gold\",\"description\":\"g\",\"isSubscription\":true,"
                + "\"currency\":\"EUR\",\"priceValue\":2,\"subscriptionPeriod\":\"P1M\",\"subscriptionFreeTrialPeriod\":\"P1W\","
                + "\"haveTrialPeriod\":true,\"introductoryPriceValue\":0.5,\"introductoryPricePeriod\":\"P2W\","
                + "\"haveIntroductoryPeriod\":true,\"introductoryPriceCycles\":3}", billing.GetSubscriptionListingDetails("gold"));
    }

    @Test
    public void unpaidPurchaseAndSubscriptionReachUnityAsErrorOne() {
        initialize();
        // Each call opens a purchase screen that leavePurchaseScreen closes as canceled with
        // response code 1, so the game should see OnBillingError(1) once per product, two in all.
        billing.Purchase("coin");
        UnityHostExample.leavePurchaseScreen(activity);
        billing.Subscribe("gold");
        UnityHostExample.leavePurchaseScreen(activity);
        assertEquals(2, unity().stream().filter("Shop.OnBillingError(1)"::equals).count());
    }

    @Test
    public void productMissingFromTheStoreLaunchesNoScreen() {
        initialize();
        // "unknown" is not in CATALOG, so no screen is started and the failure reaches the game as
        // error 101.
        billing.Purchase("unknown");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(unity().contains("Shop.OnBillingError(101)"));
    }

    @Test
    public void ownedPurchaseIsReportedWithItsDetailsButNotValid() throws Exception {
        // Both products are marked paid before Initialize, so they are owned when purchase history
        // is restored.
        play.markPaid("coin");
        play.markPaid("gold");
        initialize();
        // Owned lookups are per type: coin is in-app, so the subscription lookup gives null.
        assertNull(billing.GetSubscriptionTransactionDetails("coin"));
        TransactionDetails details = billing.GetPurchaseTransactionDetails("coin");
        assertEquals("coin", details.productId);
        // Play gives an empty signature and KEY is unusable, so even a real owned purchase fails
        // validation.
        assertFalse(billing.IsValid(details));
        assertEquals("gold", billing.GetSubscriptionTransactionDetails("gold").productId);

        // coin is already owned, so Play refuses a new purchase; the test expects the owned
        // purchase to be sent to the game as the last message.
        billing.Purchase("coin");
        String sent = unity().get(unity().size() - 1);
        String prefix = "Shop.OnProductPurchased(";
        assertTrue(sent, sent.startsWith(prefix));
        // Cuts off the prefix and the closing parenthesis, leaving the JSON argument.
        JSONObject json = new JSONObject(sent.substring(prefix.length(), sent.length() - 1));
        assertEquals("coin", json.getJSONObject("responseData").get("productId"));
        assertEquals("", json.get("signature"));
        JSONObject data = json.getJSONObject("purchaseData");
        // purchaseData has exactly eight keys. purchaseState is sent as a name rather than Play's
        // 0, and autoRenewing is false because Play sends it only for subscriptions.
        assertEquals(8, data.length());
        assertEquals("coin", data.get("productId"));
        assertEquals("", data.get("developerPayload"));
        assertEquals(details.purchaseTime.toString(), data.get("purchaseTime").toString());
        assertEquals(details.purchaseToken, data.get("purchaseToken"));
        assertEquals(details.orderId, data.get("orderId"));
        assertEquals(activity.getPackageName(), data.get("packageName"));
        assertEquals("PurchasedSuccessfully", data.get("purchaseState"));
        assertFalse(data.getBoolean("autoRenewing"));
    }

    @Test
    public void onlyBillingResultsGoToTheProcessor() {
        initialize();
        int before = unity().size();
        // Request code 1 is not the billing one, so even a result carrying a response code must
        // not reach the game.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals(before, unity().size());
        // 32459: the request code the billing library starts its purchase screen with.
        activity.onActivityResult(32459, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 6));
        // The response code 6 from the extra reaches the game unchanged, as the first message
        // after the count taken above.
        assertEquals("Shop.OnBillingError(6)", unity().get(before));
    }
}
