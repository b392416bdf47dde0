/*
 * Delegate for the single product named by SKU_ID, declaring it a one-time in-app item rather than
 * a subscription, with billing state read from the provider held by the base class.
 */
package com.caltaria.android.managers.billing.skulist.row;

import com.android.billingclient.api.BillingClient;
import com.caltaria.android.managers.billing.BillingProvider;

public class DisguiseCalculatorDelegate extends UiManagingDelegate {
    public static final String SKU_ID = "feature.disguise.calculator";

    public DisguiseCalculatorDelegate(BillingProvider billingProvider) {
        super(billingProvider);
    }

    @Override
    public String getType() {
        return BillingClient.SkuType.INAPP;
    }
}
