/*
 * Exposes four boolean purchase-state queries that UiManagingDelegate subclasses read through
 * their shared provider.
 */
package com.caltaria.android.managers.billing;

public interface BillingProvider {
    boolean isPremiumPurchased();
    boolean isGoldMonthlySubscribed();
    boolean isGoldYearlySubscribed();
    boolean isTankFull();
}
