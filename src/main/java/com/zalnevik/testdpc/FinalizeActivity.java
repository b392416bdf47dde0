/*
 * Shown once provisioning finishes, this activity enables the managed profile on first creation.
 * It then fills the setup-wizard layout with the app's icon, the result of any account migration
 * named in the "account_name" extra, and an explanation that differs between device owner and
 * profile owner. On every start it makes sure a Firebase user exists, signing in anonymously if
 * none does, and only then enables the finish button. That button opens SetupHomeActivity for a
 * result, and an OK result closes this activity and removes its task.
 */
package com.zalnevik.testdpc;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnevik.testdpc.common.Util;
import com.zalnevik.testdpc.provision.ProvisioningUtil;
import com.android.setupwizardlib.GlifLayout;
import com.batapps.android.R;
import com.caltaria.android.managers.AuthManager;
import com.caltaria.android.ui.SetupHomeActivity;
import com.caltaria.android.utils.AppUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.List;

/**
 * Displayed after provisioning. Shows how to access the profile and the app store to use,
 * signs in to Firebase and then moves on to the home setup.
 */
public class FinalizeActivity extends Activity {
    private static final String TAG = "FinalizeActivity";
    /**
     * The same code is used to start SetupHomeActivity and to match its result in
     * onActivityResult, so both must stay equal.
     */
    private final int SET_HOME_REQUEST_CODE = 0;

    /**
     * Set at the end of onCreate and read by createAnonymousProfile, which onStart calls only
     * after onCreate has run.
     */
    private FirebaseAuth mFirebaseAuth;

    private GlifLayout mSetupWizardLayout;

    private ProgressBar mProgressBar;

    /**
     * Stays disabled until createAnonymousProfile confirms a Firebase user, so the user cannot
     * move on before sign-in.
     */
    private Button mFinishButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null state means first creation, so the profile is enabled once and not again when the
        // activity is recreated.
        if (savedInstanceState == null && Util.isManagedProfileOwner(this)) {
            // Since savedInstanceState is null, it's the first time this activity is running.
            ProvisioningUtil.enableProfile(this);
        }

        setContentView(R.layout.finalize_activity);

        mSetupWizardLayout = findViewById(R.id.setup_wizard_layout);
        mProgressBar = mSetupWizardLayout.findViewById(R.id.progress_bar);
        mFinishButton = mSetupWizardLayout.findViewById(R.id.suw_navbar_next);
        mFinishButton.setOnClickListener(this::onNavigateNext);
        mFinishButton.setEnabled(false);

        ImageView appIcon = findViewById(R.id.app_icon);
        TextView appLabel = findViewById(R.id.app_label);
        PackageManager pm = getPackageManager();
        try {
            appIcon.setImageDrawable(pm.getApplicationIcon(
                    pm.getApplicationInfo(getPackageName(), 0)));
            // The label is set after the icon inside the same try, so if the lookup throws, the
            // label is also left unset and the failure is only logged.
            appLabel.setText(R.string.action_settings);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("TestDPC", "Couldn't look up our own package?!?!", e);
        }

        // The extra is optional, and when it is absent neither migration frame is made visible.
        final String accountName = getIntent().getStringExtra("account_name");
        if (accountName != null) {
            final View accountMigrationFrame;
            // Both frames contain a managed_account_name view, which is filled with the account
            // name below whichever frame is chosen.
            if (isAccountMigrated(accountName)) {
                accountMigrationFrame = findViewById(R.id.account_migration_success);
            } else {
                accountMigrationFrame = findViewById(R.id.account_migration_fail);
            }
            accountMigrationFrame.setVisibility(View.VISIBLE);
            TextView accountNameView =
                    accountMigrationFrame.findViewById(R.id.managed_account_name);
            accountNameView.setText(accountName);
        }

        String profileExplanation = null;
        if (!Util.isDeviceOwner(this)) {
            TextView activateExplanation = findViewById(R.id.activate_explanation);
            activateExplanation.setText(R.string.activate_profile_explanation);
            ((ImageView) findViewById(R.id.activate_app_icon)).setImageResource(R.drawable.ic_launcher);
            ((TextView) findViewById(R.id.activate_app_label)).setText(R.string.app_name);
            findViewById(R.id.activate_explanation_layout).setVisibility(View.VISIBLE);

            List<ResolveInfo> appStores = AppUtils.getAppMarketIntentResolvers(pm);
            // With no store found, the "or" label and store view are hidden, and app_view gets
            // fresh wrap_content params, which drops any RelativeLayout rules it had from the
            // layout file.
            if (appStores.isEmpty()) {
                findViewById(R.id.or_label).setVisibility(View.GONE);
                findViewById(R.id.app_store_view).setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );
                findViewById(R.id.app_view).setLayoutParams(params);
                profileExplanation = getString(R.string.all_done_explanation_profile_owner_no_store);
            } else {
                // Only the first resolver is shown, in whatever order AppUtils returns them.
                ResolveInfo storeResolve = appStores.get(0);
                ((ImageView) findViewById(R.id.app_store_icon)).setImageDrawable(
                        storeResolve.loadIcon(pm));
                String storeLabel = storeResolve.loadLabel(pm).toString();
                ((TextView) findViewById(R.id.app_store_label)).setText(storeLabel);
                profileExplanation =
                        getString(R.string.all_done_explanation_profile_owner, storeLabel);
            }
        }
        // When this is not a device owner, one of the two branches above has already set
        // profileExplanation.
        final String explanation = Util.isDeviceOwner(this)
                ? getString(R.string.all_done_explanation_device_owner)
                : profileExplanation;
        ((TextView) findViewById(R.id.explanation)).setText(explanation);

        mFirebaseAuth = FirebaseAuth.getInstance();
        // Login is started here, and AuthManager.login is called later, once anonymous sign-in
        // succeeds.
        AuthManager.getInstance().startLogin(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, including the return from SetupHomeActivity; if a user already
        // exists it only re-enables the button.
        createAnonymousProfile();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void createAnonymousProfile() {
        FirebaseUser currentUser = mFirebaseAuth.getCurrentUser();
        // Signing in only when there is no current user keeps repeated starts from creating new
        // anonymous accounts.
        if (currentUser == null) {
            // If there is no logged in user already, create one.
            showProgress(true);
            // The listener is scoped to this activity, so the Tasks API removes it when the
            // activity stops.
            mFirebaseAuth.signInAnonymously().addOnCompleteListener(this,
                    new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            // The progress bar is hidden before branching, so it clears on both
                            // success and failure.
                            showProgress(false);
                            if (task.isSuccessful()) {
                                Log.d(TAG, String.format("Anonymously signed in with uid: %s", mFirebaseAuth.getCurrentUser().getUid()));
                                AuthManager.getInstance().login(FinalizeActivity.this);
                                mFinishButton.setEnabled(true);
                            } else {
                                // The Firebase profile could not be created.
                                final AlertDialog.Builder builder = new AlertDialog.Builder(FinalizeActivity.this);
                                // The dialog cannot be cancelled, so the user must choose Retry or
                                // Cancel.
                                builder.setTitle(R.string.unable_to_create_profile_title)
                                        .setMessage(R.string.unable_to_create_profile_text)
                                        .setCancelable(false)
                                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                // Retrying calls createAnonymousProfile again, and
                                                // because there is still no current user it starts a
                                                // new sign-in.
                                                showProgress(true);
                                                createAnonymousProfile();
                                            }
                                        })
                                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                // Cancel closes the activity without ever reaching
                                                // SetupHomeActivity.
                                                finish();
                                            }
                                        });
                                final AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    });
        } else {
            // A current user already exists.
            mFinishButton.setEnabled(true);
        }
    }

    /**
     * Looks through all accounts AccountManager returns and stops at the first whose name equals
     * accountName, ignoring case, so "ABC" matches an account named "abc".
     */
    private boolean isAccountMigrated(String accountName) {
        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccounts();
        boolean isAccountMigrated = false;
        // When the managed account migrates successfully, we will find it
        // among the accounts signed in on the primary profile.
        for (Account account : accounts) {
            if (accountName.equalsIgnoreCase(account.name)) {
                isAccountMigrated = true;
                break;
            }
        }
        return isAccountMigrated;
    }
    public void onNavigateNext(View view) {
        // Bound to the finish button in onCreate, and reachable only after sign-in has enabled
        // that button.
        startActivityForResult(new Intent(this,SetupHomeActivity.class), SET_HOME_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancel, leaves this activity showing with its button still
        // enabled.
        if (requestCode == SET_HOME_REQUEST_CODE && resultCode == RESULT_OK) {
            // The task is removed as well as finished, so it no longer appears in recents.
            finishAndRemoveTask();
        }
    }

    public void showProgress(final boolean isInProgress) {
        // The null check covers calls made before onCreate has found the bar.
        if (mProgressBar != null) {
            if (isInProgress) {
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    }
}
