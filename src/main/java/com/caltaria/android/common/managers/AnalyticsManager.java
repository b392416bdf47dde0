/*
 * Sends the app's Firebase Analytics events through one process-wide instance. getInstance creates
 * the instance lazily. init must then be called once with a Context before any log method, because
 * every log method calls straight into the FirebaseAnalytics object that init stores, and a second
 * init throws. Public log methods either build their own Bundle or pass work to the private
 * logEvent helpers, which add only the app-name and purchase-SKU parameters they are given. Event
 * names and parameter keys come from AnalyticsEvents.
 */
package com.caltaria.android.common.managers;

import static com.caltaria.android.common.models.AnalyticsEvents.*;

import android.content.Context;
import android.os.Bundle;

import com.caltaria.android.common.models.AnalyticsEvents;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsManager {
    /**
     * Lazily created shared instance; every caller after the first gets the same object.
     */
    private static AnalyticsManager instance;

    /**
     * Null until init runs; once it is non-null, a repeated init fails.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Protected, so code outside the package and its subclasses obtains the object through
     * getInstance.
     */
    protected AnalyticsManager() {
        // do nothing
    }

    public static AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    public void init(Context ctx) {
        if (mFirebaseAnalytics != null) {
            throw new IllegalStateException("AnalyticsManager has already been initialized");
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
    }

    public void logLauncherCreated() {
        mFirebaseAnalytics.logEvent(LAUNCHER_CREATED, null);
    }

    public void logSettingsShown(String source) {
        Bundle bundle = new Bundle();
        // A null source is reported as SOURCE_ICON; any other value, such as SOURCE_AUTH_SCREEN,
        // is passed through unchanged.
        bundle.putString(Param.SOURCE, source == null ? Value.SOURCE_ICON : source);
        mFirebaseAnalytics.logEvent(SHOW_SETTINGS, bundle);
    }

    public void logSessionActivated() {
        Bundle bundle = new Bundle();
        // Sent with an empty bundle rather than null, unlike logLauncherCreated.
        mFirebaseAnalytics.logEvent(SESSION_ACTIVATED, bundle);
    }

    public void logSessionDeactivated(String source) {
        Bundle bundle = new Bundle();
        // Unlike logSettingsShown, a null source goes into the bundle as is, with no default.
        bundle.putString(Param.SOURCE, source);
        mFirebaseAnalytics.logEvent(SESSION_DEACTIVATED, bundle);
    }

    public void logAppDisguised() {
        Bundle bundle = new Bundle();
        // The disguise type is fixed to the calculator in both the disguise and the undisguise
        // events.
        bundle.putString(Param.DISGUISE_TYPE, Value.DISGUISE_TYPE_CALCULATOR);
        mFirebaseAnalytics.logEvent(APP_DISGUISED, bundle);
    }

    public void logAppUndisguised() {
        Bundle bundle = new Bundle();
        bundle.putString(Param.DISGUISE_TYPE, Value.DISGUISE_TYPE_CALCULATOR);
        mFirebaseAnalytics.logEvent(APP_UNDISGUISED, bundle);
    }

    public void logCalculatorSettingsShown() {
        // no params
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent(SHOW_CALC_SETTINGS, bundle);
    }

    public void logApplicationsSettingsShown() {
        // no params
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent(SHOW_APPS_SETTINGS, bundle);
    }

    public void logSystemAppEnabled(String appName, boolean appSuggested) {
        Bundle bundle = new Bundle();
        bundle.putString(Param.APP_NAME, appName);
        // The suggested flag is stored as a boolean parameter, not a string.
        bundle.putBoolean(Param.APP_SUGGESTED, appSuggested);
        mFirebaseAnalytics.logEvent(APP_ENABLED, bundle);
    }

    public void logAppLaunched(String packageName) {
        Bundle bundle = new Bundle();
        // The package name goes under the app-name key, the same key logEvent uses.
        bundle.putString(Param.APP_NAME, packageName);
        mFirebaseAnalytics.logEvent(APP_LAUNCHED, bundle);
    }

    public void logAppPurchaseRequired(String packageName) {
        // App purchase events pass the package name as app_name and no SKU, so a non-null name
        // gives a one-entry bundle.
        logEvent(APP_PURCHASE_REQUIRED, packageName, null);
    }

    public void logAppPurchaseCanceled(String packageName) {
        logEvent(APP_PURCHASE_CANCELED, packageName, null);
    }

    public void logAppPurchaseConfirmed(String packageName) {
        logEvent(APP_PURCHASE_CONFIRMED, packageName, null);
    }

    public void logFreeAppConfirmed(String packageName) {
        logEvent(APP_FREE_CONFIRMED, packageName, null);
    }

    public void logUnlimitedPurchasePressed() {
        // Both optional values are null, so this event goes out with an empty bundle.
        logEvent(UNLIMITED_NOTIFICATION_PRESSED, null, null);
    }

    public void logDisguisePurchaseRequired() {
        // no params
        logEvent(DISGUISE_PURCHASE_REQUIRED);
    }

    public void logDisguisePurchaseCanceled() {
        // no params
        logEvent(DISGUISE_PURCHASE_CANCELED);
    }

    public void logDisguisePurchaseConfirmed() {
        // no params
        logEvent(DISGUISE_PURCHASE_CONFIRMED);
    }

    public void logPurchaseItem(String sku) {
        // Store item events carry only the SKU; with sku null the bundle is empty.
        logEvent(PURCHASE_ITEM, null, sku);
    }

    public void logPurchaseItemSucceeded(String sku) {
        logEvent(PURCHASE_ITEM_SUCCEEDED, null, sku);
    }

    public void logPurchaseItemCanceled(String sku) {
        logEvent(PURCHASE_ITEM_CANCELED, null, sku);
    }

    public void logPurchaseItemFailed(String sku) {
        logEvent(PURCHASE_ITEM_FAILED, null, sku);
    }

    public void logStoreNotAvailable() {
        logEvent(STORE_NOT_AVAILABLE);
    }

    public void logUninstallShown() {
        // no params
        logEvent(UNINSTALL_SHOWN);
    }

    public void logUninstallConfirmed() {
        // no params
        logEvent(UNINSTALL_CONFIRM);
    }

    public void logUninstallSupportShown() {
        logEvent(UNINSTALL_SUPPORT_SHOWN);
    }

    public void logUninstallCancelled() {
        // no params
        logEvent(UNINSTALL_CANCELLED);
    }

    /**
     * Shorthand for an event with no app name and no SKU.
     */
    private void logEvent(String event) {
        logEvent(event, null, null);
    }

    /**
     * Builds a fresh Bundle and adds each key only when its value is non-null. For example,
     * logEvent(PURCHASE_ITEM, null, "x") sends only purchase_sku=x. The bundle passed to Firebase
     * is never null, even when it is empty.
     */
    private void logEvent(String event, String packageName, String purchaseSku) {
        Bundle bundle = new Bundle();
        if (packageName != null) {
            bundle.putString(AnalyticsEvents.Param.APP_NAME, packageName);
        }
        if (purchaseSku != null) {
            bundle.putString(AnalyticsEvents.Param.PURCHASE_SKU, purchaseSku);
        }
        mFirebaseAnalytics.logEvent(event, bundle);
    }
}
