/*
 * Declares one call that starts buying an item and reports the outcome through an
 * IPurchaseListener.
 */
package com.caltaria.android.managers.billing;

public interface IAppPurchase
{
    void purchaseItem(String itemId, String itemType, String payload, IPurchaseListener purchaseListener);
}
