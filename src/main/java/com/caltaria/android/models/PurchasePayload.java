package com.caltaria.android.models;

import com.google.firebase.firestore.PropertyName;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Developer payload naming the apps a subscription covers; read through
 * getSubscriptionPackageNames.
 */
public class PurchasePayload {
    @PropertyName("packageName")
    @SerializedName("packageName")
    public String packageName; // which packageName the subscription is linked to (old way)
    @PropertyName("packageNames")
    @SerializedName("packageNames")
    public List<String> packageNames; // which packageNames the subscription is linked to
}
