/*
 * Receipt fields for a verified purchase, each stored under the same key name for Firestore and
 * Gson. Times and price are held as strings, and ReceiptInfo.getExpiryTime parses expiryTimeMillis
 * into a long.
 */
package com.caltaria.android.models;

import com.google.firebase.firestore.PropertyName;
import com.google.gson.annotations.SerializedName;

public class ReceiptPayload {
    @PropertyName("kind")
    @SerializedName("kind")
    public String kind;

    /**
     * Milliseconds since the epoch, kept as text; nothing here parses it.
     */
    @PropertyName("startTimeMillis")
    @SerializedName("startTimeMillis")
    public String startTimeMillis;
    
    @PropertyName("expiryTimeMillis")
    @SerializedName("expiryTimeMillis")
    public String expiryTimeMillis;
    
    @PropertyName("autoRenewing")
    @SerializedName("autoRenewing")
    public boolean autoRenewing;
    
    @PropertyName("priceCurrencyCode")
    @SerializedName("priceCurrencyCode")
    public String priceCurrencyCode;
    
    /**
     * Amount in micros as text, for example '1990000' for 1.99 in priceCurrencyCode.
     */
    @PropertyName("priceAmountMicros")
    @SerializedName("priceAmountMicros")
    public String priceAmountMicros;
    
    @PropertyName("countryCode")
    @SerializedName("countryCode")
    public String countryCode;
    
    @PropertyName("developerPayload")
    @SerializedName("developerPayload")
    public String developerPayload;
    
    @PropertyName("paymentState")
    @SerializedName("paymentState")
    public int paymentState;
    
    @PropertyName("orderId")
    @SerializedName("orderId")
    public String orderId;
    
    @PropertyName("purchaseType")
    @SerializedName("purchaseType")
    public int purchaseType;
    
    @PropertyName("acknowledgementState")
    @SerializedName("acknowledgementState")
    public int acknowledgementState;
}
