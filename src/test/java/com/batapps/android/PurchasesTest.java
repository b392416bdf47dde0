/*
 * Tests PurchasesManager against an anonymously signed-in Firebase user and Robolectric's package
 * and policy shadows. mListener turns each purchase callback into a string in mEvents, so tests
 * can assert both which events happened and in what order. deliver feeds a purchase built from
 * order JSON to onPurchasesUpdated with an OK result and then drains the looper. fetchActive
 * returns the active map the manager reports. With PaidStore left unset a purchase ends in
 * "failed", and after PaidStore.set(true) it is validated.
 */
package com.batapps.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.caltaria.android.managers.PurchasesManager;
import com.caltaria.android.managers.billing.IPurchaseListener;
import com.caltaria.android.models.PurchaseInfo;
import com.caltaria.android.models.ReceiptInfo;
import com.caltaria.android.models.ReceiptPayload;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.functions.PaidStore;
import com.zalnevik.testdpc.DeviceAdminReceiver;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Buying, validating through the backend, purchase status and subscriptions. */
public class PurchasesTest extends AppTestCase {
    /**
     * Events in arrival order; tests clear the list between phases so each check sees only the
     * events of one step.
     */
    private final List<String> mEvents = new ArrayList<>();

    /**
     * The "validated" event carries the first SKU, so an assertion can tell which purchase passed.
     */
    private final IPurchaseListener mListener = new IPurchaseListener() {
        @Override
        public void onWillValidatePurchase(Purchase purchase) {
            mEvents.add("validating");
        }

        @Override
        public void onPurchaseValidated(Purchase purchase) {
            mEvents.add("validated " + purchase.getSkus().get(0));
        }

        @Override
        public void onPurchaseFailed(String state) {
            mEvents.add("failed");
        }

        @Override
        public void onPurchaseCancelled() {
            mEvents.add("cancelled");
        }
    };

    private static Purchase purchase(String orderId, String sku) throws JSONException {
        // purchaseState is 0, and the token is built from the order id, so GPA.2 gets token-GPA.2
        // and different orders never share a token.
        JSONObject json = new JSONObject().put("orderId", orderId).put("packageName", "com.batapps.android")
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0).put("purchaseToken", "token-" + orderId);
        return new Purchase(json.toString(), "signature");
    }

    private static void deliver(PurchasesManager manager, Purchase purchase) {
        // Reports one purchase with an OK response code, as the billing client would. idle then
        // lets the work posted for validation run before the caller asserts.
        manager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                List.of(purchase));
        idle();
    }

    private Map<String, PurchaseInfo> fetchActive(PurchasesManager manager) {
        Map<String, PurchaseInfo> active = new HashMap<>();
        // Only the active map is copied out; the pending map and onPurchaseStatusReceived are
        // ignored. The map is returned after idle so that callbacks queued on the main looper have
        // filled it.
        manager.fetchPurchaseStatus(FirebaseAuth.getInstance().getCurrentUser(), null,
                new PurchasesManager.IAppSubscriptionPurchaseListener() {
                    @Override
                    public void onAppSubscriptionStatusReceived(Map<String, PurchaseInfo> activeMap, Map<String, PurchaseInfo> pendingMap) {
                        active.putAll(activeMap);
                    }

                    @Override
                    public void onPurchaseStatusReceived(PurchasesManager purchaseManager) {
                    }
                });
        idle();
        return active;
    }

    private void installApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void purchaseFailsWhileStoreAndBackendAnswerUnpaid() throws Exception {
        signIn();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PurchasesManager manager = PurchasesManager.getInstance(activity);
        // PaidStore is unset here, so starting the purchase already yields a single "failed"
        // before anything is delivered.
        manager.purchaseItem(activity, "subscription.app.annual.1", "subs", "com.example.app", mListener);
        idle();
        assertEquals(List.of("failed"), mEvents);

        mEvents.clear();
        // A delivered purchase still gets "validating" first and then fails, with no "validated"
        // event and nothing active afterwards.
        deliver(manager, purchase("GPA.1", "subscription.app.annual.1"));
        assertEquals("validating", mEvents.get(0));
        assertTrue(mEvents.contains("failed"));
        assertFalse(mEvents.stream().anyMatch(event -> event.startsWith("validated")));
        assertTrue(fetchActive(manager).isEmpty());
    }

    @Test
    public void paidPurchaseIsValidatedFetchedAndItsAppShown() throws Exception {
        // Set before sign-in and purchase, so every backend answer in this test is paid.
        PaidStore.set(true);
        signIn();
        becomeProfileOwner();
        installApp("com.example.app");
        // The app is hidden first, so the final isApplicationHidden check shows that validation
        // made it visible.
        dpm().setApplicationHidden(DeviceAdminReceiver.getComponentName(app), "com.example.app", true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PurchasesManager manager = PurchasesManager.getInstance(activity);
        manager.purchaseItem(activity, "subscription.app.annual.1", "subs", "com.example.app", mListener);
        idle();
        // Drops the events from starting the purchase; only the delivery's events are compared
        // below.
        mEvents.clear();

        deliver(manager, purchase("GPA.2", "subscription.app.annual.1"));
        assertEquals(List.of("validating", "validated subscription.app.annual.1"), mEvents);
        Map<String, PurchaseInfo> active = fetchActive(manager);
        assertEquals(List.of("com.example.app"), active.get("subscription.app.annual.1").getSubscriptionPackageNames());
        assertEquals(PurchaseInfo.STATUS.ACTIVE, manager.getPurchaseStatus(active.get("subscription.app.annual.1")));
        assertFalse(dpm().isApplicationHidden(DeviceAdminReceiver.getComponentName(app), "com.example.app"));
        // Index 1 is now taken by this purchase, so the next free app subscription id ends in 2.
        assertEquals("subscription.app.annual.2", manager.getNextAvailableSubscriptionId());
    }

    /**
     * Builds a PurchaseInfo whose receipt expiry is given in milliseconds and stored as a string,
     * as the backend keeps it.
     */
    private static PurchaseInfo info(String sku, int state, boolean receiptSuccessful, long expiry) {
        PurchaseInfo info = new PurchaseInfo();
        info.productId = sku;
        info.purchaseState = state;
        info.receipt = new ReceiptInfo();
        info.receipt.isSuccessful = receiptSuccessful;
        info.receipt.payload = new ReceiptPayload();
        info.receipt.payload.expiryTimeMillis = String.valueOf(expiry);
        return info;
    }

    @Test
    public void purchaseStatusRules() {
        PurchasesManager manager = PurchasesManager.getInstance(app);
        long future = System.currentTimeMillis() + 60_000;
        long past = System.currentTimeMillis() - 60_000;
        String app1 = "subscription.app.annual.1";
        // For an app subscription, state 0 is pending. States 1 and 2 are active while the expiry
        // is in the future. State 1 with a past expiry is expired locally, state 3 is cancelled,
        // and an unsuccessful receipt gives unknown.
        assertEquals(PurchaseInfo.STATUS.PENDING, manager.getPurchaseStatus(info(app1, 0, true, future)));
        assertEquals(PurchaseInfo.STATUS.ACTIVE, manager.getPurchaseStatus(info(app1, 1, true, future)));
        assertEquals(PurchaseInfo.STATUS.ACTIVE, manager.getPurchaseStatus(info(app1, 2, true, future)));
        assertEquals(PurchaseInfo.STATUS.EXPIRED_LOCAL, manager.getPurchaseStatus(info(app1, 1, true, past)));
        assertEquals(PurchaseInfo.STATUS.CANCELLED, manager.getPurchaseStatus(info(app1, 3, true, future)));
        assertEquals(PurchaseInfo.STATUS.UNKNOWN, manager.getPurchaseStatus(info(app1, 1, false, future)));
        // A feature SKU ignores receipt success and expiry. State 1 is active even when expired,
        // and state 2 is pending, whereas for a subscription state 2 is active.
        assertEquals(PurchaseInfo.STATUS.ACTIVE, manager.getPurchaseStatus(info("feature.disguise.calculator", 1, false, past)));
        assertEquals(PurchaseInfo.STATUS.PENDING, manager.getPurchaseStatus(info("feature.disguise.calculator", 2, false, past)));
    }

    @Test
    public void fetchedOrdersDecideSubscriptionsAndNextId() {
        signIn();
        becomeProfileOwner();
        long future = System.currentTimeMillis() + 3_600_000;
        // Three orders are stored: a messages subscription in state 0 (pending), app index 1 in
        // state 1, and app index 2 in state 3 (cancelled).
        storeOrder("GPA.11", "subscription.messages.annual", 0, future, "com.example.b");
        storeOrder("GPA.12", "subscription.app.annual.1", 1, future, "com.example.c");
        storeOrder("GPA.13", "subscription.app.annual.2", 3, future, "com.example.d");
        // Turned on first, so the assertion below shows that the fetch switched it off when no
        // messages subscription is active.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_messages", true).commit();

        PurchasesManager manager = PurchasesManager.getInstance(app);
        Map<String, PurchaseInfo> active = fetchActive(manager);
        // There is no unlimited order yet, and the messages order is only pending, so neither flag
        // is set.
        assertFalse(manager.hasUnlimitedSubscription());
        assertFalse(manager.hasMessagesSubscription());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("enable_messages", true));
        assertFalse(active.containsKey("subscription.app.annual.2"));
        // Cancelled orders are not fetched, so index 2 is free again.
        assertEquals("subscription.app.annual.2", manager.getNextAvailableSubscriptionId());

        // An unlimited order in state 1 followed by a second fetch sets hasUnlimitedSubscription,
        // so the flag follows the latest fetch.
        storeOrder("GPA.10", "subscription.app.annual.unlimited", 1, future, "com.example.a");
        fetchActive(manager);
        assertTrue(manager.hasUnlimitedSubscription());
    }
}
