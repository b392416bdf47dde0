/*
 * Holds one purchase record as stored in Firestore or read with Gson: order, token, product id,
 * state code, developer payload, server receipt and a server timestamp. Helpers classify productId
 * against the SKU constants and map purchaseState onto the STATUS codes. App subscriptions carry a
 * numeric index after a shared prefix, which two helpers convert in both directions.
 */
package com.caltaria.android.models;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.PropertyName;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.ServerTimestamp;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PurchaseInfo {

    public static final String APP_SUBSCRIPTION_SKU = "caltaria.app.annual.0001";
    public static final String MESSAGES_SUBSCRIPTION_SKU = "subscription.messages.annual";
    public static final String UNLIMITED_APP_SUBSCRIPTION_SKU = "subscription.app.annual.unlimited";
    /**
     * UNLIMITED_APP_SUBSCRIPTION_SKU also begins with this prefix, so isAppSubscription is true
     * for it.
     */
    public static final String APP_SUBSCRIPTION_SKU_PREFIX = "subscription.app.annual.";
    public static final String TEST_PURCHASE_SKU = "android.test.purchased";
    public static final String TEST_CANCELLED_PURCHASE_SKU = "android.test.canceled";

    @PropertyName("orderId")
    @SerializedName("orderId")
    public String orderId;

    @PropertyName("purchaseToken")
    @SerializedName("purchaseToken")
    public String purchaseToken;

    @PropertyName("autoRenewing")
    @SerializedName("autoRenewing")
    public boolean autoRenewing;

    @PropertyName("purchaseTime")
    @SerializedName("purchaseTime")
    public long purchaseTime;

    @PropertyName("productId")
    @SerializedName("productId")
    public String productId;

    @PropertyName("packageName")
    @SerializedName("packageName")
    public String packageName;

    @PropertyName("purchaseState")
    @SerializedName("purchaseState")
    public int purchaseState;

    @PropertyName("developerPayload")
    @SerializedName("developerPayload")
    public PurchasePayload developerPayload;

    @PropertyName("receipt")
    @SerializedName("receipt")
    public ReceiptInfo receipt;

    /**
     * When left null on a write, Firestore fills it with the server time.
     */
    @PropertyName("timestamp")
    @ServerTimestamp
    @SerializedName("timestamp")
    public Timestamp timestamp;

    public static PurchaseInfo fromSnapshot(DocumentSnapshot document) {
        // ESTIMATE gives a local estimate instead of null for a server timestamp still pending; a
        // missing document yields null.
        PurchaseInfo purchaseInfo =  document.toObject(PurchaseInfo.class, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE);
        return purchaseInfo;
    }

    public static PurchaseInfo fromSnapshot(QueryDocumentSnapshot document) {
        // The cast picks the DocumentSnapshot overload; without it the call would resolve to this
        // method and recurse.
        return PurchaseInfo.fromSnapshot((DocumentSnapshot) document);
    }

    public String getProductId() {
        return productId;
    }

    public boolean isActive() {
        // Codes 1 and 2 are active; isActive, isPending and isCancelled split the six STATUS codes
        // with no overlap, and any other code makes all three false.
        return purchaseState == STATUS.ACTIVE.getValue() || purchaseState == STATUS.ACTIVE_CANCELLED.getValue();
    }

    public boolean isPending() {
        return purchaseState == STATUS.PENDING.getValue() || purchaseState == STATUS.EXPIRED_LOCAL.getValue() || purchaseState == STATUS.UNKNOWN.getValue();
    }

    public boolean isCancelled() {
        return purchaseState == STATUS.CANCELLED.getValue();
    }

    public boolean isAppSubscription() {
        // Needs a non-null productId, unlike getSubscriptionIndex, which checks for null.
        return productId.startsWith(PurchaseInfo.APP_SUBSCRIPTION_SKU_PREFIX);
    }

    public boolean isUnlimitedSubscription() {
        return productId.equalsIgnoreCase(PurchaseInfo.UNLIMITED_APP_SUBSCRIPTION_SKU);
    }

    public boolean isMessagesSubscription() {
        return productId.equalsIgnoreCase(PurchaseInfo.MESSAGES_SUBSCRIPTION_SKU);
    }

    public List<String> getSubscriptionPackageNames(){
        if (developerPayload != null){
            // add old packageName
            if (developerPayload.packageNames == null){
                // A payload with only the older single packageName gives a one-item list, or an
                // empty list when that is null too.
                List<String> l = new ArrayList<>();
                if (developerPayload.packageName != null){
                    l.add(developerPayload.packageName);
                }
                return  l;
            }
            // The stored list is returned as is, so changes by the caller alter this payload.
            return developerPayload.packageNames;
        }
        return new ArrayList<>();
    }

    public int getSubscriptionIndex(){
        if (this.productId != null && this.productId.startsWith(PurchaseInfo.APP_SUBSCRIPTION_SKU_PREFIX)) {
            // Example: 'subscription.app.annual.3' gives 3; the suffix must parse as an int, or
            // NumberFormatException is thrown, and other products give -1.
            return Integer.parseInt(this.productId.substring(PurchaseInfo.APP_SUBSCRIPTION_SKU_PREFIX.length()));
        } else {
            return -1;
        }
    }

    static public String getSubscriptionProductIdForIndex(int index){
        // Inverse of getSubscriptionIndex: index 3 gives 'subscription.app.annual.3'.
        return String.format("%s%d", PurchaseInfo.APP_SUBSCRIPTION_SKU_PREFIX, index);
    }

    //Define the values that can appear as our state
    public enum STATUS {
        UNKNOWN(-1),
        PENDING(0),
        ACTIVE(1),
        ACTIVE_CANCELLED(2),
        CANCELLED(3),
        EXPIRED_LOCAL(4);

        /**
         * Filled once when the enum loads, keyed by each constant's numeric code.
         */
        private static Map map = new HashMap<>();

        static {
            for (STATUS status: STATUS.values()) {
                map.put(status.value, status);
            }
        }

        private int value;

        STATUS(int value) {
            this.value = value;
        }

        public static STATUS valueOf(int status) {
            // Looks up by numeric code, unlike the built-in valueOf(String), which looks up by
            // name; an unknown code such as 7 returns null.
            return (STATUS) map.get(status);
        }

        public int getValue() {
            return value;
        }
    }
}
