/*
 * Validates purchases and refreshes their status through two Firebase callable functions,
 * validatePurchase and updatePurchaseStatus, and keeps PurchaseInfo maps for all, active and
 * pending purchases, each indexed by product id and by package name. verifyValidSignature reports
 * to mPurchaseListener, and the status refresh reports to a listener passed per call. Each remote
 * call is wrapped in a continuation that turns the function's data into a string, and the
 * completion listener then parses or logs that string. Both calls use mFunctions, which is only
 * set when a FirebaseApp exists.
 */
package com.caltaria.android.managers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;
import com.caltaria.android.managers.billing.IPurchaseListener;
import com.caltaria.android.models.PurchaseInfo;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class BackendServiceManager {

    private static final String TAG = BackendServiceManager.class.getSimpleName();

    /**
     * Maps come in pairs for the same purchases; updatePurchaseStatus removes a cancelled
     * subscription under both its product id and its package names.
     */
    protected final HashMap<String,PurchaseInfo> mAllBackendPurchasesByProductId = new HashMap<>();
    protected final HashMap<String,PurchaseInfo> mAllBackendPurchasesByPackageName = new HashMap<>();
    protected final HashMap<String,PurchaseInfo> mActiveSubscriptionsByProductId = new HashMap<>();
    protected final HashMap<String,PurchaseInfo> mActiveSubscriptionsByByPackageName = new HashMap<>();

    protected final HashMap<String,PurchaseInfo> mPendingSubscriptionsByProductId = new HashMap<>();
    protected final HashMap<String,PurchaseInfo> mPendingSubscriptionsByByPackageName = new HashMap<>();

    /**
     * May be null; every callback checks it before use.
     */
    protected IPurchaseListener mPurchaseListener = null;

    /**
     * Sent to the validatePurchase function under the developerPayload key.
     */
    protected HashMap<String,Object> mDeveloperPayload;

    /**
     * Stays null when no FirebaseApp is set up, so both remote calls need Firebase to be
     * initialized first.
     */
    FirebaseFunctions mFunctions;

    public BackendServiceManager (Context context)
    {
        var firebaseApps = FirebaseApp.getApps(context);
        if (!firebaseApps.isEmpty())
            mFunctions = FirebaseFunctions.getInstance();

    }

    /**
     * Empties all six maps at once, so the product-id and package-name views stay in step.
     */
    protected void clearBackendPurchaseMaps ()
    {
        mActiveSubscriptionsByByPackageName.clear();
        mActiveSubscriptionsByProductId.clear();
        mPendingSubscriptionsByByPackageName.clear();
        mPendingSubscriptionsByProductId.clear();
        mAllBackendPurchasesByPackageName.clear();
        mAllBackendPurchasesByProductId.clear();
    }

    protected void verifyValidSignature(Purchase purchase) {

        //add the developer payload
        mTokenValidationTask = validatePurchase(purchase)
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // A failed task carries the exception thrown in the continuation or by the
                        // function call.
                        if (!task.isSuccessful()) {
                            Exception e = task.getException();
                            if (e instanceof FirebaseFunctionsException) {

                                // Function errors also carry a code and details, which are logged.
                                Log.e(TAG, String.format("%s: code = %s details = %s", e, ((FirebaseFunctionsException)e).getCode(), ((FirebaseFunctionsException)e).getDetails()));

                            }

                            Log.e(TAG, "Got an exception trying to validate a purchase1: " + e);

                            if (mPurchaseListener != null) {
                                // The listener gets the first SKU, or null when the purchase lists
                                // none.
                                String firstSku = purchase.getSkus().isEmpty() ? null : purchase.getSkus().get(0);
                                mPurchaseListener.onPurchaseFailed(firstSku);
                            }

                        } else {
                            // Task completed successfully
                            String result = task.getResult();
                            Log.e(TAG, "Got result1: " + result);

                            // in app purchases that are not subscriptions are consumed
                            // so that they can be bought again
                            if (!PurchasesManager.isSubscription(purchase))
                            {
                                ((GooglePlayBillingManager)BackendServiceManager.this).consumeAsync(purchase.getPurchaseToken());
                            }

                            // The listener hears of success only after any consume has been
                            // started.
                            if (mPurchaseListener != null) {
                                mPurchaseListener.onPurchaseValidated(purchase);
                            }

                        }
                    }

                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "Got an exception trying to validate a purchase2: " + e);

                        if (mPurchaseListener != null) {
                            String firstSku = purchase.getSkus().isEmpty() ? null : purchase.getSkus().get(0);

                            mPurchaseListener.onPurchaseFailed(firstSku);
                        }
                    }
                });
    }


    /**
     * Holds the task of the latest remote call; each call to verifyValidSignature or
     * updatePurchaseStatus overwrites it.
     */
    private Task<String> mTokenValidationTask;
    private Task<String> validatePurchase(Purchase purchase) {
        // Add the developer payload to the data that is being sent, be careful not to overwrite the
        // original json
        HashMap<String, Object> metadataHash = new Gson().fromJson(purchase.getOriginalJson(), new TypeToken<HashMap<String, Object>>() {}.getType());
        metadataHash.put("developerPayload", mDeveloperPayload);

        return mFunctions
                .getHttpsCallable("validatePurchase")
                .call(metadataHash)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        // This continuation runs on either success or failure, but if the task
                        // has failed then getResult() will throw an Exception which will be
                        // propagated down.
                        var result = (HashMap<String, String>)(task.getResult().getData());

                        Log.e(TAG, "Got result2: " + result.toString());

                        return result.toString();
                    }
                });
    }

    public void updatePurchaseStatus (final Collection<PurchaseInfo> activePurchases,
                                       final PurchasesManager.IPurchaseStatusUpdateListener listener)
    {
        // FirebaseAuth's current user is passed on, so a user must be signed in.
        mTokenValidationTask = updatePurchaseStatus(FirebaseAuth.getInstance().getCurrentUser(), activePurchases)
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Exception e = task.getException();
                            if (e instanceof FirebaseFunctionsException) {

                                Log.e(TAG, String.format("%s: code = %s details = %s", e, ((FirebaseFunctionsException)e).getCode(), ((FirebaseFunctionsException)e).getDetails()));

                            }

                            Log.e(TAG, "Got an exception trying to validate a purchase1: " + e);


                        } else {
                            // Task completed successfully
                            String result = task.getResult();
                            Log.e(TAG, "Got result1: " + result);

                            // The string is the JSON produced by the continuation, parsed back
                            // into PurchaseInfo objects.
                            var subList = (ArrayList<PurchaseInfo>)(new Gson().fromJson(result, new TypeToken<ArrayList<PurchaseInfo>>() {}.getType()));
                            HashMap<String,PurchaseInfo> mergedPurchaseList = new HashMap<>();
                            for (PurchaseInfo ap : subList)
                            {
                                // Keyed by product id, so when two entries share an id the later
                                // one wins.
                                mergedPurchaseList.put(ap.productId, ap);

                                //if this purchase is no longer valid, remove from local map
                                if (ap.isAppSubscription()
                                        && ap.purchaseState == PurchaseInfo.STATUS.CANCELLED.getValue())
                                {
                                    for (var packageName : ap.getSubscriptionPackageNames()) {
                                        mActiveSubscriptionsByByPackageName.remove(packageName);
                                        mPendingSubscriptionsByByPackageName.remove(packageName);
                                        mAllBackendPurchasesByPackageName.remove(packageName);
                                    }

                                    mActiveSubscriptionsByProductId.remove(ap.getProductId());
                                    mPendingSubscriptionsByProductId.remove(ap.getProductId());
                                    mAllBackendPurchasesByProductId.remove(ap.getProductId());

                                }
                            }

                            // The listener must not be null; it receives the merged map, which may
                            // be empty, and is not called when the task fails.
                            listener.onUpdatedPurchaseStatusReceived(mergedPurchaseList);
                        }
                    }

                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "Got an exception trying to validate a purchase2: " + e);

                    }
                });
    }

    private Task<String> updatePurchaseStatus(FirebaseUser user, Collection<PurchaseInfo> activePurchases) {
        // Create the arguments to the callable function
        user.getUid();

        // Each purchase becomes a map of four strings, packageName, productId, purchaseToken and
        // orderId, sent as a list.
        var data = new ArrayList<HashMap<String, String>>();
        for (PurchaseInfo ap : activePurchases)
        {
            HashMap<String, String> purchaseMap = new HashMap<>();

            purchaseMap.put("packageName", ap.packageName);
            purchaseMap.put("productId", ap.productId);
            purchaseMap.put("purchaseToken", ap.purchaseToken);
            purchaseMap.put("orderId",ap.orderId);

            data.add(purchaseMap);

        }

        return mFunctions
                .getHttpsCallable("updatePurchaseStatus")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        // This continuation runs on either success or failure, but if the task
                        // has failed then getResult() will throw an Exception which will be
                        // propagated down.
                        var result = (ArrayList<HashMap<String, String>>)(task.getResult().getData());
                        var resultJson = new Gson().toJson(result);

                        Log.e(TAG, "Got result2: " + resultJson);
                        return resultJson;
                    }
                });
    }

    public boolean hasSubscription(String packageName)
    {
        // Counts any purchase recorded for the package, not only active ones.
        return mAllBackendPurchasesByPackageName.containsKey(packageName);
    }

    public PurchaseInfo getUnlimitedPurchaseInfo()
    {
        // Looks up one fixed product id among active subscriptions and returns null when it is
        // absent.
        return mActiveSubscriptionsByProductId.get("subscription.app.annual.unlimited");

    }

}
