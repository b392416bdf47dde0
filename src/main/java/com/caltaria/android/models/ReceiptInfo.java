/*
 * Server verification result for a purchase: the receipt payload, when it was last checked, a
 * success flag and error text, with the expiry time read from the payload.
 */
package com.caltaria.android.models;

import com.google.firebase.firestore.PropertyName;
import com.google.gson.annotations.SerializedName;

public class ReceiptInfo {

    @PropertyName("payload")
    @SerializedName("payload")
    public ReceiptPayload payload;

    @PropertyName("lastVerifiedTime")
    @SerializedName("lastVerifiedTime")
    public long lastVerifiedTime;

    @PropertyName("isSuccessful")
    @SerializedName("isSuccessful")
    public boolean isSuccessful;

    @PropertyName("errorMessage")
    @SerializedName("errorMessage")
    public String errorMessage;

    public long getExpiryTime() {
        if (payload != null && payload.expiryTimeMillis != null) {
            // Returns -1 when the payload or its expiry is missing; a non-numeric string makes
            // parseLong throw NumberFormatException.
            return Long.parseLong(payload.expiryTimeMillis);
        }
        return -1;
    }

}
