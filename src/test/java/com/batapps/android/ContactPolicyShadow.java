/*
 * Stores the three cross-profile contact policies in a per-instance map, with each setter storing
 * its flag and each getter reading it back. A policy that was never set reads as its default.
 * Bluetooth sharing defaults to disabled, while caller ID and contacts search default to enabled.
 * The admin argument is ignored, so there is one value per policy whatever component is passed.
 */
package com.batapps.android;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import java.util.HashMap;
import java.util.Map;

/** Robolectric keeps no cross-profile contact policies: this shadow stores them like the platform does. */
@Implements(DevicePolicyManager.class)
public class ContactPolicyShadow extends ShadowDevicePolicyManager {
    /**
     * Keys are "bluetooth", "callerId" and "contactsSearch".
     */
    private final Map<String, Boolean> mPolicies = new HashMap<>();

    @Implementation
    protected void setBluetoothContactSharingDisabled(ComponentName admin, boolean disabled) {
        mPolicies.put("bluetooth", disabled);
    }

    @Implementation
    protected boolean getBluetoothContactSharingDisabled(ComponentName admin) {
        // Defaults to true, so an untouched profile reports Bluetooth sharing as disabled; the
        // activation test in SessionTest expects that value.
        return mPolicies.getOrDefault("bluetooth", true);
    }

    @Implementation
    protected void setCrossProfileCallerIdDisabled(ComponentName admin, boolean disabled) {
        mPolicies.put("callerId", disabled);
    }

    @Implementation
    protected boolean getCrossProfileCallerIdDisabled(ComponentName admin) {
        return mPolicies.getOrDefault("callerId", false);
    }

    @Implementation
    protected void setCrossProfileContactsSearchDisabled(ComponentName admin, boolean disabled) {
        mPolicies.put("contactsSearch", disabled);
    }

    @Implementation
    protected boolean getCrossProfileContactsSearchDisabled(ComponentName admin) {
        return mPolicies.getOrDefault("contactsSearch", false);
    }
}
