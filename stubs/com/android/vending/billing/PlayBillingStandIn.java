/*
 * Stand-in for Google Play's in-app billing service, which is not rebuilt here. It answers the
 * billing library from the catalog of listings handed to it (JSON as Play gives them). Nobody pays
 * here: its purchase screen answers "user canceled", and a product is owned only after a test's own
 * call to markPaid. It holds no signing key, so purchases carry an empty signature.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayBillingStandIn extends IInAppBillingService.Stub {

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_ALREADY_OWNED = 7;

    private final Context context;
    private final JSONArray catalog;
    /** Paid product id to its purchase time. */
    private final Map<String, Long> paid = new LinkedHashMap<>();

    public PlayBillingStandIn(Context context, JSONArray catalog) {
        this.context = context;
        this.catalog = catalog;
    }

    /** For tests only: the product counts as bought from now on. */
    public void markPaid(String productId) {
        paid.put(productId, System.currentTimeMillis());
    }

    private JSONObject listing(String productId, String type) {
        for (int i = 0; i < catalog.length(); i++) {
            JSONObject item = catalog.optJSONObject(i);
            if (item != null && item.optString("productId").equals(productId)
                    && item.optString("type").equals(type)) {
                return item;
            }
        }
        return null;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) || "subs".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        List<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (ids != null) {
            for (String id : ids) {
                JSONObject item = listing(id, type);
                if (item != null) {
                    details.add(item.toString());
                }
            }
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        if (listing(sku, type) == null) {
            return response(ITEM_UNAVAILABLE);
        }
        if (paid.containsKey(sku)) {
            return response(ITEM_ALREADY_OWNED);
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending")
                .putExtra("RESPONSE_CODE", USER_CANCELED);
        Bundle bundle = response(OK);
        bundle.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, Long> purchase : paid.entrySet()) {
            String productId = purchase.getKey();
            if (listing(productId, type) == null) {
                continue;
            }
            try {
                JSONObject json = new JSONObject()
                        .put("orderId", "GPA." + purchase.getValue())
                        .put("packageName", packageName)
                        .put("productId", productId)
                        .put("purchaseTime", purchase.getValue())
                        .put("purchaseState", 0)
                        .put("developerPayload", "")
                        .put("purchaseToken", productId + "." + purchase.getValue());
                if ("subs".equals(type)) {
                    json.put("autoRenewing", true);
                }
                data.add(json.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            items.add(productId);
            signatures.add("");
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Always gives 3 here and the product stays owned, whereas Play's service consumes an
        // owned purchase and returns 0.
        return BILLING_UNAVAILABLE;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName,
            List<String> oldSkus, String newSku, String type, String developerPayload) {
        // Returns null in this stub, whereas Play's service answers with a Bundle holding a
        // RESPONSE_CODE.
        return null;
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku,
            String type, String developerPayload, Bundle extraParams) {
        // Null in this stub; Play's service returns a Bundle with a RESPONSE_CODE.
        return null;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type,
            String continuationToken, Bundle extraParams) {
        // Null in this stub; Play's service returns a Bundle with a RESPONSE_CODE and the history
        // lists.
        return null;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type,
            Bundle extraParams) {
        return BILLING_UNAVAILABLE;
    }
}
