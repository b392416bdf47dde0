/*
 * Chains two activity results. With no stored PIN it starts SetupPinActivity and provisions only
 * after RESULT_OK, and otherwise it provisions at once. Provisioning packs the secret key and an
 * encrypted MAC into the admin extras of the provisioning intent. Any other result, including the
 * provisioning result itself, finishes the activity.
 */
package com.zalnevik.testdpc;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.widget.Toast;

import com.caltaria.android.managers.ObfuscationManager;
import com.caltaria.android.services.Constants;
import com.caltaria.android.services.ProfileStateReceiver;
import com.caltaria.android.ui.SetupPinActivity;

/**
 * Creates the protected profile: asks for a PIN first when none is stored, then starts managed
 * profile provisioning, handing the secret key and its MAC to the new profile.
 */
public class SetupManagementActivity extends Activity {
    private static final int REQUEST_SET_PIN = 1;
    private static final int REQUEST_PROVISION = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreation skips this, so the flow is not started a second time while a child activity
        // is open.
        if (savedInstanceState == null) {
            if (getSharedPreferences(ProfileStateReceiver.PREFERENCES, MODE_PRIVATE)
                    .getString(ProfileStateReceiver.MANAGED_PROFILE_PIN, null) == null) {
                startActivityForResult(new Intent(this, SetupPinActivity.class), REQUEST_SET_PIN);
            } else {
                provisionManagedProfile();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SET_PIN && resultCode == RESULT_OK) {
            provisionManagedProfile();
        } else {
            // Reached by a cancelled PIN setup and by every REQUEST_PROVISION result.
            finish();
        }
    }

    private void provisionManagedProfile() {
        PersistableBundle adminExtras = new PersistableBundle();
        // getSecretKey creates a key if none is stored yet, so the encryption below uses the same
        // key that is handed over.
        adminExtras.putString(Constants.EXTRA_PROVISIONING_SECRET_KEY, ObfuscationManager.getInstance().getSecretKey());
        // The MAC extra is the constant's own text encrypted with that key, stored as JSON that
        // holds the IV and the ciphertext.
        adminExtras.putString(Constants.EXTRA_PROVISIONING_MAC,
                ObfuscationManager.getInstance().encrypt(Constants.EXTRA_PROVISIONING_MAC).toJsonString());

        Intent intent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                DeviceAdminReceiver.getComponentName(this));
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtras);
        // Without a handler for the provisioning action, the user is told and the activity closes.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_PROVISION);
        } else {
            Toast.makeText(this, "This device cannot create a protected profile.", Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
