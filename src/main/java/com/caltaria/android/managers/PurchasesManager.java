/*
 * Tracks the signed-in user's purchases and subscriptions from Firestore, keeps them in billing
 * maps inherited from GooglePlayBillingManager, and shows or hides subscribed apps through the
 * device policy service. loadDeviceAppLists builds the installed and available app maps once.
 * fetchPurchaseStatus queries the user's orders and sorts each one into active or pending maps by
 * product id and by package name. For each subscribed package it calls setApplicationHidden, and
 * once the app lists are loaded it regroups apps into active, pending, suggested and other maps.
 * Listeners first get the subscription maps on success, then a final purchase-status callback
 * after every query. The local-fetch variants disable the Firestore network around the query so
 * that it is answered from the local cache.
 */
package com.caltaria.android.managers;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalnevik.testdpc.DeviceAdminReceiver;
import com.android.billingclient.api.Purchase;
import com.caltaria.android.models.AppInfo;
import com.caltaria.android.models.PurchaseInfo;
import com.caltaria.android.services.BatphoneApplication;
import com.caltaria.android.utils.AppUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One instance per process. The inherited purchase maps are cleared and refilled by each
 * successful fetchPurchaseStatus, and the other methods here read them.
 */
public class PurchasesManager extends GooglePlayBillingManager {
    private static final String TAG = PurchasesManager.class.getSimpleName();

    // In-app Product Item SKUs
    public static final String DONATE_SKU_1 = "donation.tier.1";
    public static final String DONATE_SKU_2 = "donation.tier.2";
    public static final String DONATE_SKU_3 = "donation.tier.3";
    public static final String DONATE_SKU_4 = "donation.tier.4";
    /**
     * Product id that fetchPurchaseStatus matches to report whether the calculator disguise
     * feature is unlocked.
     */
    public static final String DISGUISE_CALC_SKU = "feature.disguise.calculator";

    // Used for testing
    private static final String TEST_PURCHASE_SKU = "android.test.purchased";
    private static final String TEST_CANCELLED_PURCHASE_SKU = "android.test.canceled";


    /**
     * Application context, so that the process-long singleton does not keep a caller's activity
     * alive.
     */
    private Context mContext;
    private PackageManager mPackageManager;
    /**
     * Used with mDeviceAdminComponentName in fetchPurchaseStatus to hide or show each subscribed
     * package.
     */
    private DevicePolicyManager mDevicePolicyManager;
    private ComponentName mDeviceAdminComponentName;


    /**
     * Result maps of updateDeviceAppListsBasedOnSubscriptions, keyed by package name; they are
     * cleared at the start of every rebuild.
     */
    public Map<String, AppInfo> activeApps = new HashMap<String, AppInfo>();
    /**
     * installedApps and allAvailableApps stay null until loadDeviceAppLists runs.
     * fetchPurchaseStatus treats that null as the sign to skip regrouping, and the add methods
     * ignore calls while it holds.
     */
    public Map<String, AppInfo> installedApps;
    public Map<String, AppInfo> allAvailableApps;
    public Map<String, AppInfo> pendingApps = new HashMap<String, AppInfo>();
    public Map<String, AppInfo> suggestedApps = new HashMap<String, AppInfo>();
    public Map<String, AppInfo> otherApps = new HashMap<String, AppInfo>();

    private static PurchasesManager instance = null;
    /**
     * The superclass and mContext get the application context, but the package manager, the policy
     * service and the admin component come from the context that was passed in.
     */
    protected PurchasesManager(Context context) {
        super(context.getApplicationContext());
        mContext = context.getApplicationContext();
        mPackageManager = context.getPackageManager();
        mDevicePolicyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDeviceAdminComponentName = DeviceAdminReceiver.getComponentName(context);
    }
    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static PurchasesManager getInstance(Context context) {
        if(instance == null) {
            instance = new PurchasesManager(context);
        }
        return instance;
    }


    // Currently always returns an empty set
    private HashSet<String> loadTorAppsPref() {
        return new HashSet<>();
    }


    /**
     * Runs once: after installedApps is set, later calls do nothing, so apps installed afterwards
     * must be added with addInstalledApp and addAvailableApp. Every installed app goes into
     * installedApps, while allAvailableApps leaves out entries whose AppInfo reports isSystem.
     */
    public void loadDeviceAppLists() {
        if(installedApps == null) {
            loadTorAppsPref();
            installedApps = new HashMap<String, AppInfo>();
            allAvailableApps = new HashMap<String, AppInfo>();

            List<ApplicationInfo> allInstalledApps =
                    AppUtils.getAllInstalledApplicationsSorted(mPackageManager);
            for (ApplicationInfo ai: allInstalledApps)
            {
                boolean isRecommended = AppUtils.isRecommended(ai.packageName);

                AppInfo torifiedApp = new AppInfo(ai, mPackageManager, true, isRecommended);
                torifiedApp.setLauncherName(mPackageManager);
                installedApps.put(torifiedApp.getPackageName(), torifiedApp);
                if(!torifiedApp.isSystem()) {
                    allAvailableApps.put(torifiedApp.getPackageName(), torifiedApp);
                }
            }

            // Apps from this list are put into allAvailableApps without the isSystem check the
            // first loop applies, and they get no launcher name.
            List<ApplicationInfo> disabledSystemApps =
                    AppUtils.getDisabledSystemApps(mPackageManager, allInstalledApps);
            for(ApplicationInfo app : disabledSystemApps) {
                boolean isRecommended = AppUtils.isRecommended(app.packageName);
                AppInfo appInfo = new AppInfo(app, mPackageManager, true, isRecommended);
                installedApps.put(appInfo.getPackageName(), appInfo);

                allAvailableApps.put(appInfo.getPackageName(), appInfo);
            }
        }
    }

    /**
     * Builds an AppInfo the same way loadDeviceAppLists does, apart from setLauncherName, and
     * stores it in allAvailableApps.
     */
    public void addAvailableApp(PackageManager pm, ApplicationInfo ai) {
        boolean isRecommended = AppUtils.isRecommended(ai.packageName);
        AppInfo newAppInfo = new AppInfo(ai, pm, true, isRecommended);
        addAvailableApp(newAppInfo);
    }
    /**
     * Dropped when loadDeviceAppLists has not yet created the map; an existing entry with the same
     * package name is replaced.
     */
    public void addAvailableApp(AppInfo newAppInfo) {
        if(allAvailableApps == null || newAppInfo == null) {
            return;
        }
        allAvailableApps.put(newAppInfo.getPackageName(), newAppInfo);
    }

    /**
     * Same as addAvailableApp but for installedApps, which is also the map used to look up
     * subscribed and enabled packages.
     */
    public void addInstalledApp(PackageManager pm, ApplicationInfo ai) {
        boolean isRecommended = AppUtils.isRecommended(ai.packageName);
        AppInfo newAppInfo = new AppInfo(ai, pm, true, isRecommended);
        addInstalledApp(newAppInfo);
    }
    public void addInstalledApp(AppInfo newAppInfo) {
        if(installedApps == null || newAppInfo == null) {
            return;
        }
        installedApps.put(newAppInfo.getPackageName(), newAppInfo);
    }

    /**
     * Every available app starts in otherApps. Enabled apps and apps under an active subscription
     * go to activeApps, and apps under a pending subscription go to pendingApps. Suggested
     * packages still in otherApps go to suggestedApps, and so does every remaining app that is not
     * a system app, so otherApps ends with system entries only. loadDeviceAppLists must have run
     * first, because both of its maps are read without null checks.
     */
    private void updateDeviceAppListsBasedOnSubscriptions(Map<String, PurchaseInfo> activeSubscriptions, Map<String, PurchaseInfo> pendingSubscriptions) {
        activeApps.clear();
        pendingApps.clear();
        suggestedApps.clear();
        otherApps.clear();

        otherApps.putAll(allAvailableApps);

        for(String pkgName : AppsManager.getInstance(mContext).getEnabledAppsList()) {
            // Looks the package up in installedApps, not in allAvailableApps, so an enabled app
            // left out of allAvailableApps as a system app can still appear in activeApps.
            AppInfo appInfo = installedApps.get(pkgName);
            if(appInfo != null) {
                activeApps.put(appInfo.getPackageName(), appInfo);
                otherApps.remove(appInfo.getPackageName());
            }
        }

        addInstalledAppsWithSubscriptionsToList(activeSubscriptions, activeApps);
        addInstalledAppsWithSubscriptionsToList(pendingSubscriptions, pendingApps);

        List<String> recApps = AppUtils.getSuggestionsList();
        for(String pkgName : recApps) {
            // remove returns null for packages that are not available or that activeApps or
            // pendingApps have already claimed, so those are skipped.
            AppInfo appInfo = otherApps.remove(pkgName);
            if(appInfo != null) {
                suggestedApps.put(appInfo.getPackageName(), appInfo);
            }
        }
        // An explicit iterator is needed to remove entries from otherApps while walking it.
        Iterator<AppInfo> otherAppsIt = otherApps.values().iterator();
        while(otherAppsIt.hasNext()) {
            AppInfo appInfo = otherAppsIt.next();
            if(!appInfo.isSystem()) {
                otherAppsIt.remove();
                suggestedApps.put(appInfo.getPackageName(), appInfo);
            }
        }
    }

    /**
     * Skips orders that are not app subscriptions or that PurchaseInfo reports as cancelled. For
     * example, an order listing packages a and b, with only a installed, adds a to appMap, takes
     * it out of otherApps and logs b.
     */
    private void addInstalledAppsWithSubscriptionsToList(Map<String, PurchaseInfo> subscriptions, Map<String, AppInfo> appMap) {
        for (PurchaseInfo purchaseInfo : subscriptions.values()) {
            if(!purchaseInfo.isAppSubscription() || purchaseInfo.isCancelled()) {
                continue;
            }
            List<String> subscriptionPkgNames = purchaseInfo.getSubscriptionPackageNames();
            for(String pkgName : subscriptionPkgNames) {
                if(pkgName != null) {
                    AppInfo appinfo = installedApps.get(pkgName);
                    if (appinfo != null) {
                        appMap.put(appinfo.getPackageName(), appinfo);
                        otherApps.remove(appinfo.getPackageName());
                    } else {
                        Log.v(TAG, String.format("Application for subscription '%s' is not installed on this device",
                                pkgName));
                    }
                } else {
                    Log.e(TAG, String.format("getSubscriptionPackageName() for productId '%s' did not return a package name",
                            purchaseInfo.productId));
                }
            }
        }
    }


    /**
     * Disables the Firestore network first so that fetchPurchaseStatus reads from the local cache,
     * and starts the fetch whether or not the disable succeeded. The wrapper is passed as the
     * disguise listener, and fetchPurchaseStatus calls its onPurchaseStatusReceived after every
     * query, so the network is turned back on after both success and failure.
     */
    public void fetchLocalDisguiseFeaturePurchaseStatus(final FirebaseUser user, final IDisguiseCalcPurchaseListener disguiselistener) {
        final FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.disableNetwork().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Log.v(TAG, "FireStore network disabled");

                fetchPurchaseStatus(user, new IDisguiseCalcPurchaseListener() {
                    @Override
                    public void onPurchaseStatusReceived(PurchasesManager purchaseManager) {
                        // The caller is notified before the re-enable is requested, so it runs
                        // while the network is still off.
                        disguiselistener.onPurchaseStatusReceived(purchaseManager);

                        //re-enable the network
                        db.enableNetwork().addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                Log.v(TAG, "FireStore network re-enabled");
                            }
                        });
                    }

                    @Override
                    public void onFeatureStatusReceived(boolean isUnlocked) {
                        disguiselistener.onFeatureStatusReceived(isUnlocked);
                    }
                }, null);
            }
        });
    }

    /**
     * Same disable, cached fetch and re-enable sequence as
     * fetchLocalDisguiseFeaturePurchaseStatus, but only a subscription listener is passed and the
     * disguise listener is null.
     */
    public void fetchLocalAppSubscriptionPurchaseStatus(final FirebaseUser user, final IAppSubscriptionPurchaseListener subscriptionListener) {
        final FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.disableNetwork().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Log.v(TAG, "FireStore network disabled");

                fetchPurchaseStatus(user, null, new IAppSubscriptionPurchaseListener() {
                    @Override
                    public void onAppSubscriptionStatusReceived(Map<String, PurchaseInfo> activeSubscriptionMap, Map<String, PurchaseInfo> pendingSubscriptionMap) {
                        subscriptionListener.onAppSubscriptionStatusReceived(activeSubscriptionMap, pendingSubscriptionMap);
                    }

                    @Override
                    public void onPurchaseStatusReceived(PurchasesManager purchaseManager) {
                        subscriptionListener.onPurchaseStatusReceived(purchaseManager);

                        //re-enable the network
                        db.enableNetwork().addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                Log.v(TAG, "FireStore network re-enabled");
                            }
                        });
                    }
                });
            }
        });
    }


    //callbacks
    public void fetchPurchaseStatus(final IDisguiseCalcPurchaseListener disguiseListener,
                                    final IAppSubscriptionPurchaseListener subscriptionListener) {
        //Get purchase status from firestore
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Uses the current FirebaseAuth user; the overload calls getUid on it without a check, so
        // a user must be signed in.
        this.fetchPurchaseStatus(user, disguiseListener, subscriptionListener);
    }

    /**
     * Reads purchases/{uid}/orders, keeping only documents whose purchaseState is below the
     * CANCELLED value. Every document goes into mAllBackendPurchasesByProductId; the disguise
     * product reports its unlock state; app and messages subscriptions are split into active and
     * pending maps. A later document with the same product id or package replaces the earlier one
     * in each map.
     */
    public void fetchPurchaseStatus(final FirebaseUser user,
                                    final IDisguiseCalcPurchaseListener disguiseListener,
                                    final IAppSubscriptionPurchaseListener subscriptionListener) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("purchases")
                .document(user.getUid())
                .collection("orders")
                .whereLessThan("purchaseState", PurchaseInfo.STATUS.CANCELLED.getValue())
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            // Clearing happens only on success, so a failed query leaves the maps
                            // from the previous fetch in place.
                            clearBackendPurchaseMaps();

                            for (QueryDocumentSnapshot document : task.getResult()) {
                                PurchaseInfo purchaseInfo = PurchaseInfo.fromSnapshot(document);
                                mAllBackendPurchasesByProductId.put(purchaseInfo.getProductId(), purchaseInfo);
                                if (DISGUISE_CALC_SKU.equals(purchaseInfo.getProductId())) {
                                    // ACTIVE here comes from getPurchaseStatus, which also checks
                                    // receipt expiry. Any other status sends the order to
                                    // updatePurchaseStatus, and the listener hears the result from
                                    // that callback, but only if the updated map holds this
                                    // product id.
                                    PurchaseInfo.STATUS purchaseStatus = getPurchaseStatus(purchaseInfo);
                                    if(purchaseStatus == PurchaseInfo.STATUS.ACTIVE) {
                                        if (disguiseListener != null) {
                                            disguiseListener.onFeatureStatusReceived(purchaseInfo.isActive());
                                        }
                                    } else  {
                                        //out of date, need a refresh
                                        ArrayList<PurchaseInfo> purchases = new ArrayList<>();
                                        purchases.add(purchaseInfo);
                                        updatePurchaseStatus(purchases, new IPurchaseStatusUpdateListener() {
                                            @Override
                                            public void onUpdatedPurchaseStatusReceived(Map<String, PurchaseInfo> updatedPurchaseMap) {
                                                if (disguiseListener != null) {
                                                    PurchaseInfo updatedPurchaseInfo = updatedPurchaseMap.get(purchaseInfo.productId);
                                                    if(updatedPurchaseInfo != null) {
                                                        disguiseListener.onFeatureStatusReceived(updatedPurchaseInfo.isActive());
                                                    }
                                                }
                                            }
                                        });
                                    }
                                } else if(purchaseInfo.isAppSubscription()) {
                                    PurchaseInfo.STATUS purchaseStatus = getPurchaseStatus(purchaseInfo);
                                    //build maps of purchases
                                    if(purchaseInfo.isUnlimitedSubscription()) {
                                            if(purchaseStatus == PurchaseInfo.STATUS.ACTIVE || purchaseStatus == PurchaseInfo.STATUS.ACTIVE_CANCELLED) {
                                                mActiveSubscriptionsByProductId.put(purchaseInfo.getProductId(), purchaseInfo);
                                            } else {
                                                mPendingSubscriptionsByProductId.put(purchaseInfo.getProductId(), purchaseInfo);
                                            }
                                    }
                                    List<String> subscriptionPackageNames = purchaseInfo.getSubscriptionPackageNames();
                                    for(String subscriptionPackageName : subscriptionPackageNames) {
                                        // Each package maps to the last order that lists it,
                                        // active or not.
                                        mAllBackendPurchasesByPackageName.put(subscriptionPackageName, purchaseInfo);
                                        if(purchaseStatus == PurchaseInfo.STATUS.ACTIVE || purchaseStatus == PurchaseInfo.STATUS.ACTIVE_CANCELLED) {
                                            mActiveSubscriptionsByByPackageName.put(subscriptionPackageName, purchaseInfo);
                                            mActiveSubscriptionsByProductId.put(purchaseInfo.getProductId(), purchaseInfo);

                                            //Activate the App, make it visible to the user so it can be run
                                            mDevicePolicyManager.setApplicationHidden(
                                                    mDeviceAdminComponentName,
                                                    subscriptionPackageName,
                                                    false);


                                        } else {
                                            mPendingSubscriptionsByByPackageName.put(subscriptionPackageName, purchaseInfo);
                                            mPendingSubscriptionsByProductId.put(purchaseInfo.getProductId(), purchaseInfo);

                                            //Deactivate the App, make it hidden so it can not be run
                                            mDevicePolicyManager.setApplicationHidden(
                                                    mDeviceAdminComponentName,
                                                    subscriptionPackageName,
                                                    true);
                                        }
                                    }
                                } else if(purchaseInfo.isMessagesSubscription()) {
                                    PurchaseInfo.STATUS purchaseStatus = getPurchaseStatus(purchaseInfo);
                                    if(purchaseStatus == PurchaseInfo.STATUS.ACTIVE || purchaseStatus == PurchaseInfo.STATUS.ACTIVE_CANCELLED) {
                                        mActiveSubscriptionsByProductId.put(purchaseInfo.getProductId(), purchaseInfo);
                                    } else {
                                        // An inactive messages subscription switches the
                                        // enable_messages preference off; an active one does not
                                        // switch it back on.
                                        SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(BatphoneApplication.getContext()).edit();
                                        preferenceEditor.putBoolean("enable_messages", false);
                                        preferenceEditor.apply();

                                        mPendingSubscriptionsByProductId.put(purchaseInfo.getProductId(), purchaseInfo);
                                    }
                                }
                            }

                            // Regrouping waits until loadDeviceAppLists has created installedApps.
                            if(installedApps != null) {
                                //the app lists are loaded already, update them with the subscriptions
                                updateDeviceAppListsBasedOnSubscriptions(mActiveSubscriptionsByProductId, mPendingSubscriptionsByProductId);
                            }
                            if(subscriptionListener != null) {
                                // The listener gets the inherited map objects themselves, not
                                // copies.
                                subscriptionListener.onAppSubscriptionStatusReceived(mActiveSubscriptionsByProductId,
                                        mPendingSubscriptionsByProductId);
                            }
                        } else {
                            Log.d(TAG, "Error getting documents: ", task.getException());
                        }

                        // These final callbacks run after both success and failure, and after the
                        // subscription-map callback, so callers can treat them as the end of a
                        // fetch.
                        if(disguiseListener != null) {
                            disguiseListener.onPurchaseStatusReceived(PurchasesManager.this);
                        }
                        if(subscriptionListener != null) {
                            subscriptionListener.onPurchaseStatusReceived(PurchasesManager.this);
                        }
                    }
                });
    }



    /**
     * The package is added to the in-memory payload before the write, so the local PurchaseInfo
     * keeps it even if the update fails. Only the developerPayload field of the order document is
     * overwritten, and a user must be signed in.
     */
    public void addAppToSubscription(String pkgName, PurchaseInfo purchaseInfo, IFirestoreUpdateListener subscriptionListener) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        purchaseInfo.developerPayload.packageNames.add(pkgName);

        //update purchase item to add the new package

        Map<String, Object> purchaseData = new HashMap<>();
        purchaseData.put("developerPayload", purchaseInfo.developerPayload);
        db.collection("purchases").document(user.getUid())
                .collection("orders").document(purchaseInfo.orderId)
                .update(purchaseData)
                .addOnSuccessListener(new OnSuccessListener() {
                    @Override
                    public void onSuccess(Object o) {
                        if(subscriptionListener != null) {
                            subscriptionListener.onUpdateCompleted(true);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "Error updating documents: ", e);
                        if(subscriptionListener != null) {
                            subscriptionListener.onUpdateCompleted(false);
                        }
                    }
                });
    }


    /**
     * Returns the product id for the lowest subscription index not yet used, starting at 1. If the
     * billing client holds any purchases, only those keys are checked: with the ids for indexes 1
     * and 2 present, it returns the id for 3. Otherwise backend purchases are scanned by
     * getSubscriptionIndex. It returns null when neither source is available.
     */
    public String getNextAvailableSubscriptionId() {
        int nextAvailableId = 1;

        //check local consumed purchases
        if(!mBillingClientPurchases.isEmpty()) {
            // The loop ends because a map of finite size cannot hold the id for every index.
            while(true) {
                String subscriptionId = PurchaseInfo.getSubscriptionProductIdForIndex(nextAvailableId);
                if(!mBillingClientPurchases.containsKey(subscriptionId)) {
                    return subscriptionId;
                }
                nextAvailableId++;
            }
        }
        //check purchases from backend
        else if (mAllBackendPurchasesByProductId != null) {
            Collection<PurchaseInfo> appSubscriptions = mAllBackendPurchasesByProductId.values();
            while(contains(appSubscriptions, nextAvailableId)) {
                nextAvailableId++;
            }
            return PurchaseInfo.getSubscriptionProductIdForIndex(nextAvailableId);
        } else {
            Log.e(TAG, "getAppSubscriptionProductId() called but 'mAppSubscriptionMap' not set.");
            return null;
        }
    }

    /**
     * Linear scan by index; a backend purchase that is not a subscription takes part only through
     * whatever getSubscriptionIndex returns for it.
     */
    private boolean contains(Collection<PurchaseInfo> appSubscriptions, int index) {
        for (PurchaseInfo appSubscription : appSubscriptions) {
            if(appSubscription.getSubscriptionIndex() == index) {
                return true;
            }
        }
        return false;
    }



    /**
     * Looks only at the first SKU; a purchase with no SKUs counts as not a subscription.
     */
    public static boolean isSubscription(Purchase purchase) {
        String sku = purchase.getSkus().isEmpty() ? null : purchase.getSkus().get(0);
        if(sku != null && sku.startsWith("subscription.")) {
            return true;
        }
        return false;
    }

    /**
     * For app and messages subscriptions, purchaseState 0 gives PENDING before the receipt is
     * checked at all. After that, a failed receipt gives UNKNOWN. An active state gives ACTIVE
     * while now is before the expiry time and EXPIRED_LOCAL afterwards. State 3 gives CANCELLED,
     * and any other state gives UNKNOWN. Other products, such as the disguise feature, are ACTIVE
     * only when purchaseState equals the billing library's PURCHASED constant.
     */
    public PurchaseInfo.STATUS getPurchaseStatus(PurchaseInfo purchaseInfo) {
        if(purchaseInfo.isAppSubscription() || purchaseInfo.isMessagesSubscription()) {
            if(purchaseInfo.purchaseState == 0) {
                return PurchaseInfo.STATUS.PENDING;
            } else if(purchaseInfo.receipt.isSuccessful) {
                if(purchaseInfo.purchaseState == PurchaseInfo.STATUS.ACTIVE.getValue() || purchaseInfo.purchaseState == PurchaseInfo.STATUS.ACTIVE_CANCELLED.getValue()) {
                    Calendar calendar = Calendar.getInstance();

                    Date now = calendar.getTime();
                    // The same calendar is reused once now has been taken; setTimeInMillis reads
                    // the expiry as epoch milliseconds.
                    calendar.setTimeInMillis(purchaseInfo.receipt.getExpiryTime());
                    Date expiryDate = calendar.getTime();

                    if(now.before(expiryDate)) {
                        return PurchaseInfo.STATUS.ACTIVE;
                    } else {
                        return PurchaseInfo.STATUS.EXPIRED_LOCAL;
                    }
                }
                else if(purchaseInfo.purchaseState == 3) {
                    return PurchaseInfo.STATUS.CANCELLED;
                } else {
                    return PurchaseInfo.STATUS.UNKNOWN;
                }
            } else {
                return PurchaseInfo.STATUS.UNKNOWN;
            }
        } else {
            if(purchaseInfo.purchaseState == Purchase.PurchaseState.PURCHASED) {
                return PurchaseInfo.STATUS.ACTIVE;
            } else {
                return PurchaseInfo.STATUS.PENDING;
            }
        }
    }


    /**
     * Reflects whatever the last fetchPurchaseStatus put into the active map.
     */
    public boolean hasUnlimitedSubscription() {
        return mActiveSubscriptionsByProductId.containsKey("subscription.app.annual.unlimited");
    }

    public boolean hasMessagesSubscription() {
        return mActiveSubscriptionsByProductId.containsKey("subscription.messages.annual");
    }


    public interface IFirestoreUpdateListener {
        void onUpdateCompleted(Boolean success);
    }


    public interface IPurchaseStatusUpdateListener {
        void onUpdatedPurchaseStatusReceived(Map<String, PurchaseInfo> updatedPurchases);
    }

    public interface IPurchaseListener {
        void onPurchaseStatusReceived(PurchasesManager purchaseManager);
    }


    /**
     * onAppSubscriptionStatusReceived fires only after a successful query, and before
     * onPurchaseStatusReceived.
     */
    public interface IAppSubscriptionPurchaseListener extends IPurchaseListener {
        void onAppSubscriptionStatusReceived(Map<String, PurchaseInfo> activeSubscriptionMap, Map<String, PurchaseInfo> pendingSubscriptionMap);

    }

    /**
     * onFeatureStatusReceived may come from the updatePurchaseStatus callback instead of the query
     * callback, and does not fire at all when the user has no disguise order.
     */
    public interface IDisguiseCalcPurchaseListener extends IPurchaseListener {
        void onFeatureStatusReceived(boolean disguisePurchaseConfirmed);
    }
}
