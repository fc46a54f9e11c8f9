/*
 * Forwards callbacks from the anjlab BillingProcessor to a Unity game object through
 * UnityPlayer.UnitySendMessage, calling the Unity method named by one of the four delegate
 * constants. A completed purchase is sent as a JSON string. Initialization and history restore
 * send an empty string, and errors send the numeric code as text.
 */
package com.brarora.purchase;

import android.util.Log;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHandler implements BillingProcessor.IBillingHandler  {

    /**
     * Name of the Unity scene object that receives every message; it is fixed at construction by
     * BillingHelper.Initialize.
     */
    private String gameObjectName;

    /**
     * These four strings must match method names on the receiving Unity object, since
     * UnitySendMessage finds the receiver method by name.
     */
    private final String Delegate_onProductPurchased = "OnProductPurchased";
    private final String Delegate_onPurchaseHistoryRestored = "OnPurchaseHistoryRestored";
    private final String Delegate_onBillingError = "OnBillingError";
    private final String Delegate_onBillingInitialized = "OnBillingInitialized";

    public BillingHandler(String gameObjectName) {
        this.gameObjectName = gameObjectName;
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails transactionDetails) {
        Log.d("Unity", "________onProductPurchased " + productId);
        PurchaseInfo purchaseInfo = transactionDetails.purchaseInfo;

        // The payload has three keys: responseData (the raw response parsed back into JSON),
        // signature, and a purchaseData object copying eight fields of the order.
        JSONObject message = new JSONObject();
        try {
            message.put("responseData", new JSONObject(purchaseInfo.responseData));
            message.put("signature", purchaseInfo.signature);

            JSONObject purchaseData = new JSONObject();
            purchaseData.put("orderId", purchaseInfo.purchaseData.orderId);
            purchaseData.put("packageName", purchaseInfo.purchaseData.packageName);
            purchaseData.put("productId", purchaseInfo.purchaseData.productId);
            purchaseData.put("purchaseTime", purchaseInfo.purchaseData.purchaseTime);
            purchaseData.put("developerPayload", purchaseInfo.purchaseData.developerPayload);
            purchaseData.put("purchaseToken", purchaseInfo.purchaseData.purchaseToken);
            purchaseData.put("autoRenewing", purchaseInfo.purchaseData.autoRenewing);
            purchaseData.put("purchaseState", purchaseInfo.purchaseData.purchaseState);
            message.put("purchaseData", purchaseData);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            Log.e("Unity", "______ JSONException " + ex.getMessage());
        }

        UnityPlayer.UnitySendMessage(gameObjectName, Delegate_onProductPurchased, message.toString());
    }

    @Override
    public void onPurchaseHistoryRestored() {
        UnityPlayer.UnitySendMessage(gameObjectName, Delegate_onPurchaseHistoryRestored, "");
        Log.d("Unity", "________onPurchaseHistoryRestored ");
    }

    @Override
    public void onBillingError(int errorCode, Throwable throwable) {
        // The code is sent as decimal text, so error 3 arrives as "3"; the Throwable goes only to
        // the log.
        UnityPlayer.UnitySendMessage(gameObjectName, Delegate_onBillingError, errorCode + "");
        Log.d("Unity", "________onBillingError " + throwable);
        Log.d("Unity", "________onBillingError code " + errorCode);
    }

    @Override
    public void onBillingInitialized() {
        UnityPlayer.UnitySendMessage(gameObjectName, Delegate_onBillingInitialized, "");
        Log.d("Unity", "________onBillingInitialized ");
    }

}
