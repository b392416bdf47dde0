/*
 * Robolectric tests of the path from first launch to a working profile. They cover MainActivity
 * routing by setup state, PIN entry and its encrypted storage, the provisioning request and the
 * check on its key, the profile-complete callback, FinalizeActivity sign-in, the profile added and
 * removed broadcasts, and the launcher activity's set-default request. Inherited helpers
 * (finishSetup, becomeProfileOwner, dpm, idle) put the app in each state partway through a test,
 * so assertions before and after such a call check different states. Most checks read the next
 * started intent, shared preferences, device policy values or the newest dialog.
 */
package com.batapps.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PersistableBundle;
import android.os.UserHandle;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.caltaria.android.common.utils.LauncherUtils;
import com.caltaria.android.crossprofile.PrimaryToProtectedActivity;
import com.caltaria.android.crossprofile.ProtectedToPrimaryActivity;
import com.caltaria.android.managers.AuthManager;
import com.caltaria.android.services.Constants;
import com.caltaria.android.ui.MainActivity;
import com.caltaria.android.ui.PinAuthActivity;
import com.caltaria.android.ui.SetupHomeActivity;
import com.caltaria.android.ui.SetupPinActivity;
import com.google.android.apps.nexuslauncher.NexusLauncherActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.zalnevik.testdpc.DeviceAdminReceiver;
import com.zalnevik.testdpc.FinalizeActivity;
import com.zalnevik.testdpc.SetupManagementActivity;
import com.zalnevik.testdpc.cosu.EnableCosuActivity;
import com.zalnevik.testdpc.policy.PolicyManagementFragment;
import com.zalnevik.testdpc.provision.PostProvisioningTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Routing, PIN, profile creation, post-provisioning, finalize, profile state, home. */
public class SetupTest extends AppTestCase {

    /**
     * Types the PIN and presses the wizard's Next button. SetupPinActivity takes two submissions,
     * an entry and then a confirmation, so calls come in pairs.
     */
    private static void typeAndSubmit(Activity activity, String pin) {
        ((TextView) activity.findViewById(R.id.pinEntry)).setText(pin);
        activity.findViewById(R.id.suw_navbar_next).performClick();
    }

    @Test
    public void mainActivityRoutesBySetupState() {
        // With nothing set up, MainActivity forwards to SetupManagementActivity and finishes
        // itself.
        Activity notSetUp = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(SetupManagementActivity.class.getName(),
                shadowOf(notSetUp).getNextStartedActivity().getComponent().getClassName());
        assertTrue(notSetUp.isFinishing());

        // Once a PIN exists, the same launch asks for the PIN instead.
        finishSetup("1234");
        Activity setUp = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(PinAuthActivity.class.getName(),
                shadowOf(setUp).getNextStartedActivity().getComponent().getClassName());

        // As profile owner it stays open and hosts PolicyManagementFragment under that tag.
        becomeProfileOwner();
        Activity owner = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(owner.getFragmentManager().findFragmentByTag("PolicyManagementFragment") instanceof PolicyManagementFragment);
        assertFalse(owner.isFinishing());
    }

    @Test
    public void pinIsConfirmedThenStoredEncrypted() {
        Activity activity = Robolectric.buildActivity(SetupPinActivity.class).setup().get();
        // A confirmation that differs from the entry shows the error in the first child of
        // pin_content and stores no PIN.
        typeAndSubmit(activity, "2468");
        typeAndSubmit(activity, "1357");
        TextView message = (TextView) ((android.view.ViewGroup) activity.findViewById(R.id.pin_content)).getChildAt(0);
        assertEquals("PINs do not match", message.getText().toString());
        assertNull(app.getSharedPreferences("BatphonePreferences", 0).getString("com.caltaria.preference.MANAGED_PROFILE_PIN", null));

        typeAndSubmit(activity, "2468");
        typeAndSubmit(activity, "2468");
        // The stored value must not contain the plain PIN, yet validatePin must accept "2468" and
        // reject both the wrong PIN and an empty one.
        String stored = app.getSharedPreferences("BatphonePreferences", 0).getString("com.caltaria.preference.MANAGED_PROFILE_PIN", null);
        assertNotNull(stored);
        assertFalse(stored.contains("2468"));
        assertTrue(AuthManager.getInstance().validatePin(app, "2468"));
        assertFalse(AuthManager.getInstance().validatePin(app, "1357"));
        assertFalse(AuthManager.getInstance().validatePin(app, ""));

        // Saving the PIN shows a disclosure dialog whose neutral button toggles between MORE and
        // LESS; accepting it finishes the activity with RESULT_OK.
        AlertDialog disclosure = (AlertDialog) ShadowDialog.getLatestDialog();
        Button more = disclosure.getButton(DialogInterface.BUTTON_NEUTRAL);
        more.performClick();
        assertEquals("LESS", more.getText().toString());
        more.performClick();
        assertEquals("MORE", more.getText().toString());
        disclosure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void setupAsksForPinThenProvisionsWithKeyAndMac() {
        // SetupManagementActivity first asks for a PIN; the result is fed back by hand once
        // finishSetup has stored one.
        Activity setup = Robolectric.buildActivity(SetupManagementActivity.class).setup().get();
        Intent pinRequest = shadowOf(setup).getNextStartedActivity();
        assertEquals(SetupPinActivity.class.getName(), pinRequest.getComponent().getClassName());

        // Registers a handler for ACTION_PROVISION_MANAGED_PROFILE so the provisioning intent
        // resolves.
        ResolveInfo provisioner = new ResolveInfo();
        provisioner.activityInfo = new ActivityInfo();
        provisioner.activityInfo.packageName = "com.android.managedprovisioning";
        provisioner.activityInfo.name = "ProvisioningActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE), provisioner);
        finishSetup("1234");
        shadowOf(setup).receiveResult(pinRequest, Activity.RESULT_OK, null);

        Intent provisioning = shadowOf(setup).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, provisioning.getAction());
        // The admin extras bundle handed to provisioning must carry a secret key, which
        // post-provisioning checks below.
        PersistableBundle extras = provisioning.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        assertNotNull(extras.getString(Constants.EXTRA_PROVISIONING_SECRET_KEY));

        // The new profile runs post-provisioning with what it was handed: the MAC must pass.
        becomeProfileOwner();
        // Logs are cleared first, so the log check sees only this run of the task.
        ShadowLog.clear();
        PostProvisioningTask task = new PostProvisioningTask(app);
        assertTrue(task.performPostProvisioningOperations(provisioning));
        // Success of the MAC check is seen through this log line from the task.
        assertTrue(ShadowLog.getLogsForTag("PostProvisioningTask").stream()
                .anyMatch(log -> log.msg.equals("ObfuscationManager property configured.")));
    }

    /** The activity in this profile that a batphone:// view intent reaches, or null. */
    private String batphoneHandler(String host) {
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the same filter
        // an implicit startActivity applies.
        ResolveInfo handler = app.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("batphone://" + host)), PackageManager.MATCH_DEFAULT_ONLY);
        return handler == null ? null : handler.activityInfo.name;
    }

    @Test
    public void postProvisioningRunsOnceAndOpensFinalize() {
        // The host names the profile an intent goes to: the primary one handles only batphone://primary.
        assertEquals(ProtectedToPrimaryActivity.class.getName(), batphoneHandler("primary"));
        assertNull(batphoneHandler("protected"));

        becomeProfileOwner();
        Intent complete = new Intent(android.app.admin.DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE);
        new DeviceAdminReceiver().onProfileProvisioningComplete(app, complete);

        assertEquals(PrimaryToProtectedActivity.class.getName(), batphoneHandler("protected"));
        assertNull(batphoneHandler("primary"));
        PackageManager pm = app.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(
                new ComponentName(app, "com.caltaria.android.ui.PinAuthActivityIcon")));
        assertEquals("BatApps", dpm().getOrganizationName(DeviceAdminReceiver.getComponentName(app)).toString());
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(app).getString("session_timeout", null));
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(FinalizeActivity.class.getName(), launch.getComponent().getClassName());

        // A second run returns false, so the post-provisioning steps do not repeat.
        assertFalse(new PostProvisioningTask(app).performPostProvisioningOperations(complete));

        // An is_cosu_launch flag in the admin extras makes the launch target EnableCosuActivity
        // instead of FinalizeActivity.
        PersistableBundle cosu = new PersistableBundle();
        cosu.putBoolean("is_cosu_launch", true);
        Intent cosuLaunch = new PostProvisioningTask(app).getPostProvisioningLaunchIntent(
                new Intent().putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, cosu));
        assertEquals(EnableCosuActivity.class.getName(), cosuLaunch.getComponent().getClassName());
    }

    @Test
    public void finalizeSignsInThenFinishOpensHomeSetup() {
        // Only create and start are run; idle() lets sign-in finish, after which a user exists and
        // Finish is enabled.
        Activity finalize = Robolectric.buildActivity(FinalizeActivity.class).create().start().get();
        Button finish = finalize.findViewById(R.id.suw_navbar_next);
        idle();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(finish.isEnabled());

        finish.performClick();
        // Finish may start intents without a component first; the loop skips them and stops at the
        // first explicit one.
        Intent next;
        do {
            next = shadowOf(finalize).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        assertEquals(SetupHomeActivity.class.getName(), next.getComponent().getClassName());

        Activity home = Robolectric.buildActivity(SetupHomeActivity.class).setup().get();
        // Exit on the home setup screen opens a dialog.
        home.findViewById(R.id.exit_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void profileAddedThenRemovedIsRecorded() {
        Intent added = new Intent(Intent.ACTION_MANAGED_PROFILE_ADDED).putExtra(Intent.EXTRA_USER, UserHandle.of(10));
        app.sendBroadcast(added);
        idle();
        // The user in EXTRA_USER (10) is stored as the profile id.
        assertEquals(10, app.getSharedPreferences("BatphonePreferences", 0).getInt("com.caltaria.preference.MANAGED_PROFILE_ID", -1));

        app.sendBroadcast(new Intent(Intent.ACTION_MANAGED_PROFILE_REMOVED).putExtra(Intent.EXTRA_USER, UserHandle.of(10)));
        idle();
        // Removal must store -1 itself: the read uses default 5, so a deleted key would return 5
        // and fail.
        assertEquals(-1, app.getSharedPreferences("BatphonePreferences", 0).getInt("com.caltaria.preference.MANAGED_PROFILE_ID", 5));
    }

    @Test
    public void homeStandInAppliesSetDefaultRequest() {
        // Notification 77 is posted first so the test can see the launcher cancel the id passed in
        // the extra.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(77, new androidx.core.app.NotificationCompat.Builder(app, "c").setSmallIcon(R.drawable.ic_launcher).build());
        Intent request = new Intent(app, NexusLauncherActivity.class)
                .putExtra(LauncherUtils.EXTRA_SET_DEFAULT, true)
                .putExtra("com.caltaria.android.common.extra.EXTRA_NOTIFICATION_ID", 77);
        Activity home = Robolectric.buildActivity(NexusLauncherActivity.class, request).setup().get();
        assertNull(shadowOf(notifications).getNotification(77));
        // This app is already the default home, so no chooser opens.
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
