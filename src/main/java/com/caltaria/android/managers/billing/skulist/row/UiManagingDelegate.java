/*
 * Base for per-product delegates: each keeps the BillingProvider it was built with, and each
 * subclass declares whether its product is an in-app item or a subscription.
 */
package com.caltaria.android.managers.billing.skulist.row;

import com.android.billingclient.api.BillingClient;
import com.caltaria.android.managers.billing.BillingProvider;

public abstract class UiManagingDelegate {

    protected final BillingProvider mBillingProvider;

    public UiManagingDelegate(BillingProvider billingProvider) {
        this.mBillingProvider = billingProvider;
    }

    public abstract @BillingClient.SkuType
    String getType();
}
