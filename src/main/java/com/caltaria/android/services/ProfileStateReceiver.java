/*
 * Records the numeric ID of an added managed profile in a private preferences file and resets it
 * to -1 when the profile is removed. onReceive passes only the added and removed actions on to
 * persistProfileState. That method reads the stored ID, logs any mismatch, then writes the new
 * value, and it takes the number from the UserHandle extra via parseUserHandleValue.
 */
package com.caltaria.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.UserHandle;
import android.util.Log;

public class ProfileStateReceiver extends BroadcastReceiver {

    private static final String TAG = ProfileStateReceiver.class.getSimpleName();

    /**
     * Stored when no profile is recorded, and also returned as the default when the key is absent.
     */
    private static final int NO_PROFILE = -1;

    public static final String PREFERENCES = "BatphonePreferences";

    /**
     * Of these keys, only MANAGED_PROFILE_ID is read or written in this class.
     */
    public static final String MANAGED_PROFILE_ID = "com.caltaria.preference.MANAGED_PROFILE_ID";
    public static final String MANAGED_PROFILE_PIN = "com.caltaria.preference.MANAGED_PROFILE_PIN";
    public static final String MANAGED_PROFILE_DID_AUTH_ONCE = "com.caltaria.preference.DID_AUTH_ONCE";
    public static final String MANAGED_PROFILE_SESSION_STATE = "com.caltaria.preference.MANAGED_PROFILE_SESSION_STATE";

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // Expects the extras to carry Intent.EXTRA_USER, as the system's managed-profile
        // broadcasts do.
        UserHandle userHandle = intent.getExtras().getParcelable(Intent.EXTRA_USER);

        if(Intent.ACTION_MANAGED_PROFILE_ADDED.equals(action)) {

            persistProfileState(context, action, userHandle);

        } else if(Intent.ACTION_MANAGED_PROFILE_REMOVED.equals(action)) {

            persistProfileState(context, action, userHandle);

        } else if(Intent.ACTION_MANAGED_PROFILE_AVAILABLE.equals(action)) {

            // Availability and unlock changes leave the stored ID untouched.
            return;

        } else if(Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE.equals(action)) {

            return;

        } else if(Intent.ACTION_MANAGED_PROFILE_UNLOCKED.equals(action)) {

            return;
        }
    }

    private void persistProfileState(Context context, String action, UserHandle userHandle) {

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        int currentProfileId = prefs.getInt(MANAGED_PROFILE_ID, NO_PROFILE);

        int profileId = parseUserHandleValue(userHandle);

        if(Intent.ACTION_MANAGED_PROFILE_ADDED.equals(action)) {

            // A second add still overwrites the earlier ID after the error is logged, so only the
            // latest profile is kept.
            if(currentProfileId != NO_PROFILE) {

                String msgFmt = "Attempting to persist managed profile with UserHandle '%d' but already have a value of '%d'";
                String msg = String.format(msgFmt, profileId, currentProfileId);
                Log.e(TAG, msg);
            }

            editor.putInt(MANAGED_PROFILE_ID, profileId);

        } else if(Intent.ACTION_MANAGED_PROFILE_REMOVED.equals(action)) {

            // The ID is cleared even when the removed one differs from the stored one; the
            // mismatch is only logged.
            if(currentProfileId != profileId) {

                String msgFmt = "Expected persisted managed profile with UserHandle '%d' but found a value of '%d'";
                String msg = String.format(msgFmt, profileId, currentProfileId);
                Log.e(TAG, msg);
            }

            editor.putInt(MANAGED_PROFILE_ID, NO_PROFILE);
        }

        editor.commit();
        editor.apply();
    }

    /**
     * The user handle class does not expose a way to get the value of the
     * private variable mHandle except through toString.
     * This is a non trivial call and should be used sparingly.
     */
    private int parseUserHandleValue(UserHandle userHandle) {

        // For a string such as UserHandle{10}, startIndex lands just past '{' and stopIndex on
        // '}', giving "10" and the int 10. Without braces, substring or parseInt throws, and
        // nothing on this receiver's call path catches it.
        String userHandleString = userHandle.toString();
        int startIndex = userHandleString.indexOf('{') + 1;
        int stopIndex = userHandleString.indexOf('}');

        int profileId = Integer.parseInt(userHandleString.substring(startIndex, stopIndex));
        return profileId;
    }
}
