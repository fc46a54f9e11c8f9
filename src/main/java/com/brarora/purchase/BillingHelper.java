/*
 * Wraps one BillingProcessor for a Unity-hosted activity. Initialize builds the processor with a
 * BillingHandler that relays callbacks to a named Unity object, and every other method checks
 * IsInitialized first. Until that check passes, queries return null or false and purchase calls do
 * nothing. Purchase and subscription outcomes come back through the handler's callbacks, not
 * through return values, while listing queries return product details as JSON text.
 */
package com.brarora.purchase;

import android.app.Activity;
import android.util.Log;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {

    /**
     * Public so PurchaseActivity can release it and pass it activity results; it stays null until
     * Initialize runs.
     */
    public BillingProcessor billingProcessor;
    private Activity context;
    private BillingHandler billingHandler;

    public BillingHelper(Activity context) {
        this.context = context;
    }

    /**
     * False both before Initialize and while the processor has not yet finished its own setup.
     */
    public boolean IsInitialized() {
        return (billingProcessor != null) && billingProcessor.isInitialized();
    }

    public boolean IsOneTimePurchaseSupported() {
        return (billingProcessor != null) && billingProcessor.isOneTimePurchaseSupported();
    }

    public boolean IsSubscriptionUpdateSupported() {
        return (billingProcessor != null) && billingProcessor.isSubscriptionUpdateSupported();
    }

    /**
     * Must run before any other call; readiness is later reported to Unity through the handler's
     * OnBillingInitialized message.
     */
    public void Initialize(String licenseKey, String gameObjectName) {

        billingHandler = new BillingHandler(gameObjectName);
        billingProcessor = new BillingProcessor(context, licenseKey, billingHandler);

        // initialize() only starts the setup, and IsInitialized stays false until the processor
        // finishes, so calls made right after this may be ignored.
        billingProcessor.initialize();
    }

    /**
     * Runs only when subscription update support is reported; if either check fails the call
     * returns silently and Unity receives no callback.
     */
    public void Subscribe(String productId) {
        if (IsInitialized() && IsSubscriptionUpdateSupported()) {
            billingProcessor.subscribe(context, productId);
        }
    }

    /**
     * Launches the one-time purchase flow; PurchaseActivity.onActivityResult hands the result to
     * the processor, which then reports through BillingHandler.
     */
    public void Purchase(String productId) {
        if (IsInitialized() && IsOneTimePurchaseSupported()) {
            billingProcessor.purchase(context, productId);
        }
    }

    /**
     * Returns null before initialization; otherwise it returns a JSON string with thirteen SKU
     * fields, the same keys GetSubscriptionListingDetails produces, so both can be parsed the same
     * way.
     */
    public String GetPurchaseListingDetails(String productId) {
        if (!IsInitialized())
            return null;

        SkuDetails data = billingProcessor.getPurchaseListingDetails(productId);
        JSONObject skuDetails = new JSONObject();
        try {
            skuDetails.put("productId", data.productId);
            skuDetails.put("title", data.title);
            skuDetails.put("description", data.description);
            skuDetails.put("isSubscription", data.isSubscription);
            skuDetails.put("currency", data.currency);
            skuDetails.put("priceValue", data.priceValue);
            skuDetails.put("subscriptionPeriod", data.subscriptionPeriod);
            skuDetails.put("subscriptionFreeTrialPeriod", data.subscriptionFreeTrialPeriod);
            skuDetails.put("haveTrialPeriod", data.haveTrialPeriod);
            skuDetails.put("introductoryPriceValue", data.introductoryPriceValue);
            skuDetails.put("introductoryPricePeriod", data.introductoryPricePeriod);
            skuDetails.put("haveIntroductoryPeriod", data.haveIntroductoryPeriod);
            skuDetails.put("introductoryPriceCycles", data.introductoryPriceCycles);
        } catch (JSONException ex) {
            ex.printStackTrace();
            Log.e("Unity", "______ JSONException " + ex.getMessage());
        }

        return skuDetails.toString();
    }

    public String GetSubscriptionListingDetails(String productId) {
        if (!IsInitialized())
            return null;

        // Same shape as the purchase listing, but the details come from the processor's
        // subscription lookup.
        SkuDetails data = billingProcessor.getSubscriptionListingDetails(productId);
        JSONObject skuDetails = new JSONObject();
        try {
            skuDetails.put("productId", data.productId);
            skuDetails.put("title", data.title);
            skuDetails.put("description", data.description);
            skuDetails.put("isSubscription", data.isSubscription);
            skuDetails.put("currency", data.currency);
            skuDetails.put("priceValue", data.priceValue);
            skuDetails.put("subscriptionPeriod", data.subscriptionPeriod);
            skuDetails.put("subscriptionFreeTrialPeriod", data.subscriptionFreeTrialPeriod);
            skuDetails.put("haveTrialPeriod", data.haveTrialPeriod);
            skuDetails.put("introductoryPriceValue", data.introductoryPriceValue);
            skuDetails.put("introductoryPricePeriod", data.introductoryPricePeriod);
            skuDetails.put("haveIntroductoryPeriod", data.haveIntroductoryPeriod);
            skuDetails.put("introductoryPriceCycles", data.introductoryPriceCycles);
        } catch (JSONException ex) {
            ex.printStackTrace();
            Log.e("Unity", "______ JSONException " + ex.getMessage());
        }

        return skuDetails.toString();
    }

    /**
     * Hands back the library's TransactionDetails object unchanged rather than a JSON string;
     * returns null before initialization.
     */
    public TransactionDetails GetPurchaseTransactionDetails(String productId) {
        if (!IsInitialized())
            return null;

        return billingProcessor.getPurchaseTransactionDetails(productId);
    }

    public TransactionDetails GetSubscriptionTransactionDetails(String productId) {
        if (!IsInitialized())
            return null;

        return billingProcessor.getSubscriptionTransactionDetails(productId);
    }

    /**
     * Delegates to the processor's own validation; returns false before initialization instead of
     * calling it.
     */
    public boolean IsValid(TransactionDetails transactionDetails) {
        if (!IsInitialized())
            return false;

        return billingProcessor.isValidTransactionDetails(transactionDetails);
    }

}
