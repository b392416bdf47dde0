// Stand-in for the app's backend behind Cloud Functions (not served by any registry here). It answers
// the two callables the app uses, working on the Firestore stand-in for the signed-in user:
// validatePurchase asks the store for its verdict on the purchase (here the billing stand-in, which
// answers unpaid) and records a validated order; updatePurchaseStatus returns the stored orders.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class FirebaseFunctions {
    private static final long YEAR_MILLIS = 365L * 24 * 60 * 60 * 1000;
    private static FirebaseFunctions sInstance;

    /** The store's verdict on a purchase: no store is reachable here, so every purchase is unpaid. */
    static Predicate<Map<String, Object>> sStoreVerdict = purchase -> false;

    private final FirebaseApp mApp;

    private FirebaseFunctions(FirebaseApp app) {
        mApp = app;
    }

    public static synchronized FirebaseFunctions getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (sInstance == null || sInstance.mApp != app) {
            sInstance = new FirebaseFunctions(app);
        }
        return sInstance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(this, name);
    }

    Task<HttpsCallableResult> call(String name, Object data) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return fail(FirebaseFunctionsException.Code.UNAUTHENTICATED, "no signed-in user");
        }
        CollectionReference orders = FirebaseFirestore.getInstance()
                .collection("purchases").document(user.getUid()).collection("orders");
        if ("validatePurchase".equals(name)) {
            return validatePurchase(orders, (Map<String, Object>) data);
        } else if ("updatePurchaseStatus".equals(name)) {
            return updatePurchaseStatus(orders, (List<Map<String, Object>>) data);
        }
        return fail(FirebaseFunctionsException.Code.NOT_FOUND, name);
    }

    private Task<HttpsCallableResult> validatePurchase(CollectionReference orders, Map<String, Object> purchase) {
        Object orderId = purchase.get("orderId");
        if (orderId == null || !sStoreVerdict.test(purchase)) {
            return fail(FirebaseFunctionsException.Code.FAILED_PRECONDITION, "the store did not confirm the purchase");
        }
        long now = System.currentTimeMillis();
        Map<String, Object> payload = new HashMap<>();
        payload.put("orderId", orderId);
        payload.put("startTimeMillis", String.valueOf(now));
        payload.put("expiryTimeMillis", String.valueOf(now + YEAR_MILLIS));
        Map<String, Object> receipt = new HashMap<>();
        receipt.put("isSuccessful", true);
        receipt.put("lastVerifiedTime", now);
        receipt.put("payload", payload);

        Map<String, Object> order = new HashMap<>();
        for (String key : new String[]{"orderId", "purchaseToken", "productId", "packageName", "purchaseTime", "autoRenewing"}) {
            if (purchase.containsKey(key)) {
                order.put(key, purchase.get(key));
            }
        }
        order.put("purchaseState", 1);
        order.put("developerPayload", purchase.get("developerPayload"));
        order.put("receipt", receipt);
        orders.document(orderId.toString()).set(order);

        HashMap<String, String> result = new HashMap<>();
        result.put("orderId", orderId.toString());
        result.put("purchaseState", "1");
        return Tasks.forResult(new HttpsCallableResult(result));
    }

    private Task<HttpsCallableResult> updatePurchaseStatus(CollectionReference orders, List<Map<String, Object>> purchases) {
        ArrayList<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> purchase : purchases) {
            Object orderId = purchase.get("orderId");
            DocumentSnapshot stored = orderId == null ? null : orders.document(orderId.toString()).get().getResult();
            if (stored != null && stored.exists()) {
                result.add(stored.getData());
            } else {
                Map<String, Object> cancelled = new HashMap<>(purchase);
                cancelled.put("purchaseState", 3);
                result.add(cancelled);
            }
        }
        return Tasks.forResult(new HttpsCallableResult(result));
    }

    private static Task<HttpsCallableResult> fail(FirebaseFunctionsException.Code code, String message) {
        // Details is always null here; the real client fills it from the server's error response
        // when there is one.
        return Tasks.forException(new FirebaseFunctionsException(message, code, null));
    }
}
