/*
 * Runs a purchase in steps. purchaseItem records the listener and a payload of package names,
 * opens a billing connection, queries the one SKU's details and launches the billing flow. Results
 * then arrive through onPurchasesUpdated, which the client calls because this object is its
 * listener. Each purchased item is stored under each of its SKUs and passed to
 * verifyValidSignature, while a non-OK result is reported to the last listener as cancelled or
 * failed. The listener and payload are shared fields, so a second purchaseItem call replaces those
 * of the first.
 */
package com.caltaria.android.managers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.caltaria.android.common.managers.AnalyticsManager;
import com.caltaria.android.managers.billing.IPurchaseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Buys items through the Play billing library and hands each purchase to the backend for
 * validation. Purchases the billing client reported are kept by SKU.
 */
public class GooglePlayBillingManager extends BackendServiceManager implements PurchasesUpdatedListener {
    private static final String TAG = GooglePlayBillingManager.class.getSimpleName();

    /**
     * Written for every SKU of each PURCHASED purchase, and a later purchase of the same SKU
     * replaces the earlier entry. It is protected, so subclasses can read it.
     */
    protected final HashMap<String, Purchase> mBillingClientPurchases = new HashMap<>();

    private final BillingClient mBillingClient;

    public GooglePlayBillingManager(Context context) {
        super(context);
        // Pending purchases may be reported, but onPurchasesUpdated skips any purchase whose state
        // is not PURCHASED.
        mBillingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
    }

    public void purchaseItem(Activity activity, String sku, String skuType, String packageName, IPurchaseListener listener) {
        // Kept in the shared field so that onPurchasesUpdated, which the billing client calls
        // separately, can report to it.
        mPurchaseListener = listener;
        List<String> packageNames = new ArrayList<>();
        if (packageName != null) {
            packageNames.add(packageName);
        }
        // A null packageName gives an empty list under the key, not a missing key, and the payload
        // is rebuilt on each call.
        mDeveloperPayload = new HashMap<>();
        mDeveloperPayload.put("packageNames", packageNames);
        AnalyticsManager.getInstance().logPurchaseItem(sku);

        // Connects on every call. A setup failure fails the purchase with the SKU as the argument,
        // while a later disconnect is only logged and does not notify the listener.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    AnalyticsManager.getInstance().logStoreNotAvailable();
                    listener.onPurchaseFailed(sku);
                    return;
                }
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(Collections.singletonList(sku)).setType(skuType).build();
                mBillingClient.querySkuDetailsAsync(params, (skuResult, skuDetails) -> {
                    // The short-circuit order matters: the flow launches only when the query
                    // succeeded and returned at least one detail, and the first detail is used.
                    // Any of the four failures gives one onPurchaseFailed(sku). A successful
                    // launch reports nothing here, because the outcome comes through
                    // onPurchasesUpdated.
                    if (skuResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                            || skuDetails == null || skuDetails.isEmpty()
                            || mBillingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails.get(0)).build()).getResponseCode()
                                != BillingClient.BillingResponseCode.OK) {
                        listener.onPurchaseFailed(sku);
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.v(TAG, "Billing service disconnected");
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int responseCode = result.getResponseCode();
        // A null list with an OK code falls through to the else branch and is reported as a
        // failure carrying the debug message.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // Pending and unspecified purchases are skipped with no listener callback.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                if (mPurchaseListener != null) {
                    mPurchaseListener.onWillValidatePurchase(purchase);
                }
                // A purchase with two SKUs makes two map entries that point at the same Purchase.
                for (String sku : purchase.getSkus()) {
                    mBillingClientPurchases.put(sku, purchase);
                }
                // Called for each purchased item even when no listener is set.
                verifyValidSignature(purchase);
            }
        } else if (mPurchaseListener != null) {
            // In this branch onPurchaseFailed gets the debug message, while purchaseItem passes
            // the SKU, so its argument is not always a SKU.
            if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                mPurchaseListener.onPurchaseCancelled();
            } else {
                mPurchaseListener.onPurchaseFailed(result.getDebugMessage());
            }
        }
    }

    public void consumeAsync(String purchaseToken) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        // The result is only logged, and nothing here removes the purchase from
        // mBillingClientPurchases.
        mBillingClient.consumeAsync(params, (result, token) ->
                Log.v(TAG, String.format("Consumed '%s': %s", token, result.getResponseCode())));
    }
}
