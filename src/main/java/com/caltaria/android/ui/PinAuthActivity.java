/*
 * Gate screen that either forwards into the managed profile or asks for the PIN. On start it
 * dismisses the notification it came from. If it is running inside, or alongside, an active
 * managed profile, it fires the activate-app intent and closes. Otherwise it sends users without a
 * stored profile id or PIN to setup, and shows everyone else a validating PinFragment. When that
 * fragment reports a correct PIN, onPinValidated opens the primary deep link, maps the action, and
 * logs in through AuthManager. It then either closes or hands off to the activate dialog helper.
 * If an activity is not found during login, it offers to create a profile instead.
 */
package com.caltaria.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.zalnevik.testdpc.SetupManagementActivity;
import com.caltaria.android.R;
import com.caltaria.android.common.CommonConstants;
import com.caltaria.android.managers.AuthManager;
import com.caltaria.android.services.Constants;
import com.caltaria.android.services.ProfileStateReceiver;
import com.caltaria.android.utils.ProfileUtils;

public class PinAuthActivity extends Activity implements PinFragment.PinListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_auth);

        Intent intent = getIntent();
        // 0 is the default when the extra is absent, and only positive ids are cancelled, so a
        // plain launch leaves notifications untouched.
        int notificationId = intent.getIntExtra(CommonConstants.EXTRA_NOTIFICATION_ID, 0);

        if (notificationId > 0) {
            // Dismiss the notification this activity was started from.
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }

        final boolean isManagedProfileActive = ProfileUtils.isManagedProfileActive(this);
        // Either condition is enough: running in the managed profile itself, or having an active
        // one, goes straight to the activate intent.
        if (ProfileUtils.isManagedProfile(this) || isManagedProfileActive) {
            try {
                // Implicit intent matched on its action, the default category and a text/plain
                // type. If nothing handles it, the exception is only logged and the activity still
                // finishes below.
                Intent customLaunchIntent =
                        new Intent(Constants.ACTION_ACTIVATE_APP)
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .setType("text/plain")
                                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                startActivity(customLaunchIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }

            finish();
        } else {
            // We have not configured the managed profile, and thus do not have a profile owner.
            SharedPreferences preferences = getSharedPreferences(ProfileStateReceiver.PREFERENCES, MODE_PRIVATE);
            int profileId = preferences.getInt(ProfileStateReceiver.MANAGED_PROFILE_ID, -1);
            String pin = preferences.getString(ProfileStateReceiver.MANAGED_PROFILE_PIN, null);
            // Same rule as the launcher screen: a stored id and a stored PIN must both exist
            // before there is anything to check the entry against.
            if (profileId == -1 || pin == null) {
                startActivity(new Intent(this, SetupManagementActivity.class));

                finish();

                // Returning here keeps the PIN fragment from being added to an activity that is
                // already finishing.
                return;
            }

            // false selects validating mode, so the fragment shows the Activate and Settings
            // buttons and reports back through onPinValidated.
            getFragmentManager().beginTransaction().add(R.id.container, PinFragment.newInstance(false),
                    PinFragment.FRAGMENT_TAG).commit();
        }
    }

    @Override
    public void onPinConfigured(String pin) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onPinValidated(int action) {
        Intent launchIntent = null;
        try {
            // The deep link carries a refresh extra and is opened before login. A missing handler
            // is only logged, so login still runs.
            launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("batsignal://primary"))
                    .putExtra(Constants.CUSTOM_ACTION,
                            Constants.ACTION_REFRESH_CONVERSATIONS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(launchIntent);
        }
        catch (ActivityNotFoundException exception)
        {
            exception.printStackTrace();
        }

        try {
            // PinFragment reports ACTION_NONE from the enter buttons and ACTION_SHOW_SETTINGS from
            // the settings button. ACTION_NONE on an activity started with ACTIVATE_APP becomes
            // ACTION_SHOW_APPS.
            if (action == Constants.ACTION_NONE && Constants.ACTION_ACTIVATE_APP.equals(getIntent().getAction())) {
                action = Constants.ACTION_SHOW_APPS;
            }

            // Login receives the already mapped action, so an ACTIVATE_APP start logs in with
            // ACTION_SHOW_APPS rather than ACTION_NONE.
            AuthManager.getInstance().login(this, action);

            // Both follow-up actions close this screen; ACTION_NONE hands over to the activate
            // dialog helper.
            if (action == Constants.ACTION_SHOW_SETTINGS || action == Constants.ACTION_SHOW_APPS) {
                finish();
            } else {
                UIUtils.showActivateDialogOrFinish(this);
            }
        } catch (ActivityNotFoundException e) {
            // An ActivityNotFoundException from login or from the dialog helper is treated as a
            // missing profile, and the user is asked to create one.
            showNoProfileDialog();
        }
    }

    /**
     * Launches the home screen only on the first call. The flag is stored before the launch, so
     * every later call finds it true and does nothing.
     */
    private void showHomeIfFirstLaunch() {
        SharedPreferences preferences = getSharedPreferences(ProfileStateReceiver.PREFERENCES, MODE_PRIVATE);
        final boolean didAuthOnce = preferences.getBoolean(ProfileStateReceiver.MANAGED_PROFILE_DID_AUTH_ONCE, false);
        if (!didAuthOnce) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(ProfileStateReceiver.MANAGED_PROFILE_DID_AUTH_ONCE, true);
            editor.commit();
            editor.apply();

            Intent startIntent = new Intent(Intent.ACTION_MAIN);
            startIntent.addCategory(Intent.CATEGORY_HOME);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startIntent);
        }
    }

    /**
     * Yes replaces this screen with setup. No only closes the dialog and leaves the PIN screen in
     * place.
     */
    private void showNoProfileDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Profile not Found")
                .setMessage("This device does not seem to have a protected profile. " +
                        "Would you like to create one now?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent startIntent = new Intent(PinAuthActivity.this,
                                SetupManagementActivity.class);

                        startActivity(startIntent);
                        finish();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing.
                    }
                }).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
            }
        });
        dialog.show();
    }
}
