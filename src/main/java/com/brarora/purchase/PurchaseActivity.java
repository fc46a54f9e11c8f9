/*
 * Unity activity that owns one BillingHelper created in onCreate. It releases the helper's
 * processor on destroy and routes activity results to the processor before falling back to Unity's
 * own handling.
 */
package com.brarora.purchase;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class PurchaseActivity extends UnityPlayerActivity {

    public BillingHelper billingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billingHelper = new BillingHelper(this);
    }

    @Override
    protected void onDestroy() {
        // The processor is null when Initialize was never called, so there is nothing to release.
        if (billingHelper.billingProcessor != null) {
            billingHelper.billingProcessor.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Super runs only when the processor is absent or reports that the result is not its own.
        if (billingHelper.billingProcessor == null
                || !billingHelper.billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
