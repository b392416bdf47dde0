/*
 * Entry screen that routes the user according to device management state. When the app is profile
 * owner or device owner, it shows the policy management fragment. Otherwise it reads the stored
 * managed profile id and PIN, sends the user to setup when either is missing or to the PIN screen
 * when both exist, and finishes itself in both cases. The options menu pushes a search fragment
 * onto the back stack. A back stack listener keeps the action bar's Up arrow in step with the
 * stack depth, so Up pops one entry at a time.
 */
package com.caltaria.android.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zalnevik.testdpc.SetupManagementActivity;
import com.zalnevik.testdpc.policy.PolicyManagementFragment;
import com.zalnevik.testdpc.search.PolicySearchFragment;
import com.caltaria.android.R;
import com.caltaria.android.services.ProfileStateReceiver;

public class MainActivity extends Activity implements FragmentManager.OnBackStackChangedListener, PinFragment.PinListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Routing runs only on a fresh start, so a rotation does not add a second policy fragment
        // on top of the one the fragment manager restores.
        if (savedInstanceState == null) {
            DevicePolicyManager manager  =
                    (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            final String myPackageName = getPackageName();

            if (manager.isProfileOwnerApp(myPackageName) ||
                    manager.isDeviceOwnerApp(myPackageName)) {
                setContentView(R.layout.activity_main);
                getFragmentManager().beginTransaction().add(R.id.container, new PolicyManagementFragment(),
                        "PolicyManagementFragment").commit();
            } else {
                // We have not configured the managed profile, and thus do not have a profile owner.
                SharedPreferences preferences = getSharedPreferences(ProfileStateReceiver.PREFERENCES, MODE_PRIVATE);
                int profileId = preferences.getInt(ProfileStateReceiver.MANAGED_PROFILE_ID, -1);
                String pin = preferences.getString(ProfileStateReceiver.MANAGED_PROFILE_PIN, null);
                // -1 is the default when no id was stored. Both values are required: for example,
                // a stored id of 10 with a null PIN still goes to setup.
                if (profileId == -1 || pin == null) {
                    startActivity(new Intent(this, SetupManagementActivity.class));

                    finish();
                } else {
                    Intent startIntent = new Intent(this, PinAuthActivity.class);

                    startActivity(startIntent);
                    finish();
                }
            }
        } else {
            // Only the owner branch stays open, so a recreated screen gives its restored
            // fragments their container back.
            setContentView(R.layout.activity_main);
        }
        // Added on every creation, as onDestroy always removes it.
        getFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public void onPinConfigured(String pin) {
        // Rejects any call with UnsupportedOperationException; this screen only handles
        // validation.
        throw new UnsupportedOperationException();
    }

    @Override
    public void onPinValidated(int action) {
        // The action code is ignored; a validated PIN just closes this screen.
        finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.policy_management_menu, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_show_search:
                // The search fragment replaces the current one under the "search" back stack name,
                // so popping the stack restores the previous fragment.
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, PolicySearchFragment.newInstance())
                        .addToBackStack("search")
                        .commit();
                break;
            case android.R.id.home:
                getFragmentManager().popBackStack();
                break;
        }
        return false;
    }

    @Override
    public void onBackStackChanged() {
        // For example, opening search makes the count 1, so Up appears; popping back to 0 hides it
        // again.
        getActionBar().setDisplayHomeAsUpEnabled(getFragmentManager().getBackStackEntryCount() > 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getFragmentManager().removeOnBackStackChangedListener(this);
    }
}
