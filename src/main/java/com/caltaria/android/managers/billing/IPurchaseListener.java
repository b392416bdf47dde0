/*
 * Receives purchase outcomes: two callbacks carry the billing Purchase, one a failure string, and
 * one signals cancellation.
 */
package com.caltaria.android.managers.billing;

import com.android.billingclient.api.Purchase;

public interface IPurchaseListener
{
	void onWillValidatePurchase(Purchase purchase);
	void onPurchaseValidated(Purchase purchase);
	void onPurchaseFailed(String state);
	void onPurchaseCancelled();
}
