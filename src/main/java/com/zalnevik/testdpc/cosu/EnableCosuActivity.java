package com.zalnevik.testdpc.cosu;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.os.Bundle;
import android.util.Log;

import com.zalnevik.testdpc.DeviceAdminReceiver;

/**
 * Locks the device to this app (single use): this package is allowed lock task mode, then lock
 * task starts. When that is not allowed the screen just closes.
 */
public class EnableCosuActivity extends Activity {
    private static final String TAG = "EnableCosuActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        try {
            dpm.setLockTaskPackages(DeviceAdminReceiver.getComponentName(this), new String[]{getPackageName()});
        } catch (SecurityException e) {
            Log.e(TAG, "Lock task packages not allowed", e);
        }
        if (dpm.isLockTaskPermitted(getPackageName())) {
            startLockTask();
        } else {
            finish();
        }
    }
}
