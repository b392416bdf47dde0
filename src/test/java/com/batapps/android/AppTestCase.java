/*
 * Base class for the app's Robolectric tests. It runs them with ContactPolicyShadow in place of
 * DevicePolicyManager's contact-policy methods. After each test, resetSingletons clears by
 * reflection the static instance field of five manager classes, resets two static flags and clears
 * the Firebase app instances. The helpers prepare state for subclasses: profile ownership, the
 * prefs that setup leaves behind, an anonymous sign-in, and order documents stored under the
 * signed-in user.
 */
package com.batapps.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.caltaria.android.managers.ObfuscationManager;
import com.caltaria.android.services.AppsInstalledReceiver;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.PaidStore;
import com.zalnevik.testdpc.DeviceAdminReceiver;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Shared set-up: the app's singletons live across tests in one class loader, so each test ends by dropping them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ContactPolicyShadow.class)
public abstract class AppTestCase {
    protected final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetSingletons() throws Exception {
        // Each named class must declare a static field called instance. A renamed class or field
        // makes Class.forName or getDeclaredField throw, which fails the teardown.
        for (String name : new String[]{"com.caltaria.android.managers.AuthManager",
                "com.caltaria.android.managers.PurchasesManager", "com.caltaria.android.managers.AppsManager",
                "com.caltaria.android.managers.ObfuscationManager", "com.caltaria.android.common.managers.AnalyticsManager"}) {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            // A null target works here only because the field is static.
            field.set(null, null);
        }
        // Static flags that a test may change, put back so the next test starts from the defaults.
        AppsInstalledReceiver.mIgnoreAppBroadcasts = false;
        PaidStore.set(false);
        FirebaseApp.clearInstancesForTest();
    }

    protected DevicePolicyManager dpm() {
        return (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    protected void becomeProfileOwner() {
        // Records the app's own admin component as profile owner in the shadow. Code that passes
        // DeviceAdminReceiver.getComponentName then acts as the owner.
        shadowOf(dpm()).setProfileOwner(DeviceAdminReceiver.getComponentName(app));
    }

    /** A stored profile id and an encrypted PIN: what setup leaves behind. */
    protected void finishSetup(String pin) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = app.getSharedPreferences("BatphonePreferences", 0);
        // Profile id 10, plus the PIN encrypted and serialized as JSON. commit writes
        // synchronously, so code that runs right after sees both values.
        prefs.edit().putInt("com.caltaria.preference.MANAGED_PROFILE_ID", 10)
                .putString("com.caltaria.preference.MANAGED_PROFILE_PIN",
                        ObfuscationManager.getInstance().encrypt(pin).toJsonString()).commit();
    }

    protected void signIn() {
        FirebaseAuth.getInstance().signInAnonymously();
        // Drains queued main-looper work, so the test goes on after whatever the sign-in posted
        // there.
        idle();
    }

    /** An order as the backend keeps it, with a successful receipt that runs to expiry. */
    protected void storeOrder(String orderId, String sku, int state, long expiry, String packageName) {
        Map<String, Object> order = new HashMap<>();
        order.put("orderId", orderId);
        order.put("productId", sku);
        order.put("purchaseState", state);
        // The package name sits under developerPayload as a one-element list, next to a receipt
        // marked successful whose expiry is stored as a string.
        order.put("developerPayload", Map.of("packageNames", List.of(packageName)));
        order.put("receipt", Map.of("isSuccessful", true, "payload", Map.of("expiryTimeMillis", String.valueOf(expiry))));
        // The document path is purchases/<uid>/orders/<orderId>. getCurrentUser is null until
        // signIn has run, so callers must sign in before storing an order.
        FirebaseFirestore.getInstance().collection("purchases").document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .collection("orders").document(orderId).set(order);
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
