/*
 * Exercises the profile session as the app drives it through activities, receivers, alarms and
 * DevicePolicyManager, mostly with the app made profile owner first. crossProfile sends a request
 * the way the other profile would: it starts ProtectedToPrimaryActivity with a CUSTOM_ACTION extra
 * and drains the looper. assertLoggedOut holds the four effects each deactivation path must have.
 * These are no active session, the settings icon component disabled, caller ID disabled and
 * StatusService stopped. Tests read Robolectric's queues of started activities, stopped services,
 * alarms, dialogs, toasts and notifications to see what each step did.
 */
package com.batapps.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.caltaria.android.crossprofile.PrimaryToProtectedActivity;
import com.caltaria.android.crossprofile.ProtectedToPrimaryActivity;
import com.caltaria.android.managers.AppsManager;
import com.caltaria.android.managers.AuthManager;
import com.caltaria.android.managers.PurchasesManager;
import com.caltaria.android.services.AlarmReceiver;
import com.caltaria.android.services.AppUpdateReceiver;
import com.caltaria.android.services.AppsInstalledReceiver;
import com.caltaria.android.services.StatusService;
import com.caltaria.android.ui.PinAuthActivity;
import com.caltaria.android.ui.ProfileActivatedActivity;
import com.caltaria.android.ui.UIUtils;
import com.caltaria.android.ui.settings.ProfileSettingsActivity;
import com.zalnevik.testdpc.DeviceAdminReceiver;
import com.zalnevik.testdpc.FinalizeActivity;
import com.zalnevik.testdpc.provision.PostProvisioningTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Activate, deactivate, timeout, self-destruct, status service, receivers, cross-profile actions. */
public class SessionTest extends AppTestCase {
    /**
     * A component whose enabled state the tests check: it is enabled after ENABLE and disabled
     * after logout.
     */
    private static final String SETTINGS_ICON = "com.caltaria.android.ui.settings.ProfileSettingsActivityIcon";

    private ComponentName admin() {
        return DeviceAdminReceiver.getComponentName(app);
    }

    private Activity crossProfile(String customAction, Intent extras) {
        // The caller's intent is reused, so its data and extras (POST_LOGIN_ACTION, URL_TO_OPEN,
        // or the whole ENABLE request) travel with the action. setClass points it at
        // ProtectedToPrimaryActivity.
        Intent intent = extras.setClass(app, ProtectedToPrimaryActivity.class)
                .putExtra("com.caltaria.android.ui.extra.CUSTOM_ACTION", customAction);
        // setup runs the activity through create, start and resume, which is where the custom
        // action is handled.
        Activity activity = Robolectric.buildActivity(ProtectedToPrimaryActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private void installApp(String packageName, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // FLAG_SYSTEM marks a system package, for which the install test expects no notification.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void assertLoggedOut() {
        assertFalse(AuthManager.getInstance().isSessionActive(app));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, SETTINGS_ICON)));
        assertTrue(dpm().getCrossProfileCallerIdDisabled(admin()));
        // getNextStoppedService pops Robolectric's queue of stopped services, so each logout must
        // stop StatusService once more for the next assertLoggedOut to pass.
        assertEquals(StatusService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void pinScreenRejectsWrongPinThenActivates() {
        // Stores PIN 4321 encrypted, as setup leaves it.
        finishSetup("4321");
        Activity pinScreen = Robolectric.buildActivity(PinAuthActivity.class).setup().get();
        TextView entry = pinScreen.findViewById(R.id.pinEntry);
        entry.setText("1111");
        pinScreen.findViewById(R.id.key_enter).performClick();
        // A wrong PIN shows the wrong-PIN title and clears the entry for another try.
        assertEquals(app.getString(R.string.kg_wrong_pin), ((TextView) pinScreen.findViewById(R.id.title)).getText().toString());
        assertEquals("", entry.getText().toString());

        entry.setText("4321");
        pinScreen.findViewById(R.id.key_enter).performClick();
        // Newest first: the activation dialog, the ENABLE request, the companion app refresh.
        assertEquals(ProfileActivatedActivity.class.getName(), shadowOf(pinScreen).getNextStartedActivity().getComponent().getClassName());
        // The ENABLE request is kept and replayed below as the intent that reaches the profile
        // side.
        Intent enable = shadowOf(pinScreen).getNextStartedActivity();
        assertEquals("batphone://protected", enable.getDataString());
        assertEquals("batsignal://primary", shadowOf(pinScreen).getNextStartedActivity().getDataString());

        // The profile side of ENABLE: apps shown, service, timeout alarm, contact policies, notification.
        becomeProfileOwner();
        // The profile-side ENABLE needs a signed-in user; the test without sign-in below shows it
        // opens FinalizeActivity instead.
        signIn();
        installApp("com.example.free", false);
        // Registered as a free app and then hidden, so the assertion after ENABLE shows that
        // activation makes free apps visible again.
        AppsManager.getInstance(app).addFreeApp("com.example.free");
        dpm().setApplicationHidden(admin(), "com.example.free", true);
        // A 15-minute timeout makes ENABLE schedule the timeout alarm. cross_profile_caller_id
        // true makes the caller-ID policy read back as not disabled.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("session_timeout", "15")
                .putBoolean("cross_profile_caller_id", true).commit();
        crossProfile("com.caltaria.android.ui.action.ENABLE", enable);
        assertFalse(dpm().isApplicationHidden(admin(), "com.example.free"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, SETTINGS_ICON)));
        assertEquals(StatusService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(shadowOf(alarms()).peekNextScheduledAlarm());
        assertFalse(dpm().getCrossProfileCallerIdDisabled(admin()));
        // Bluetooth sharing stays disabled, because nothing here sets it and the shadow defaults
        // to true.
        assertTrue(dpm().getBluetoothContactSharingDisabled(admin()));

        Activity activated = Robolectric.buildActivity(ProfileActivatedActivity.class).setup().get();
        // ProfileActivatedActivity shows its message as an AlertDialog with this title.
        assertEquals("Profile Activated", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertNotNull(activated);
    }

    @Test
    public void enableWithoutSignedInUserOpensFinalize() {
        becomeProfileOwner();
        // No signIn here, so ENABLE opens FinalizeActivity instead of activating.
        Activity activity = crossProfile("com.caltaria.android.ui.action.ENABLE", new Intent());
        assertEquals(FinalizeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deactivateFromSettingsMenuDialog() {
        becomeProfileOwner();
        // startLogin makes the session active without the PIN screen, giving the deactivation
        // something to end.
        AuthManager.getInstance().startLogin(app);
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        UIUtils.showDeactivateDialog(settings);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertLoggedOut();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void deactivateFromNotificationLogout() {
        becomeProfileOwner();
        AuthManager.getInstance().startLogin(app);
        // With enable_messages on, logout also starts a SAVE_CONTACTS request to the primary side,
        // which is checked below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_messages", true).commit();
        Intent logout = new Intent(app, PrimaryToProtectedActivity.class);
        Activity activity = crossProfile("com.caltaria.android.ui.action.DISABLE", logout);
        assertLoggedOut();
        Intent saveContacts = shadowOf(activity).getNextStartedActivity();
        assertEquals("batsignal://primary", saveContacts.getDataString());
        assertEquals("com.caltaria.android.ui.action.SAVE_CONTACTS", saveContacts.getStringExtra("com.caltaria.android.ui.extra.CUSTOM_ACTION"));
    }

    @Test
    public void deactivateOnTimeoutAlarmScreenOffAndShutdown() {
        becomeProfileOwner();
        AuthManager.getInstance().startLogin(app);
        // The timeout alarm's DISABLE broadcast, delivered straight to the receiver, ends the
        // session.
        new AlarmReceiver().onReceive(app, new Intent("com.caltaria.android.ui.action.DISABLE"));
        assertLoggedOut();

        // The service is created before the broadcasts below because the test expects it to act on
        // screen-off and shutdown; destroy at the end releases it.
        ServiceController<StatusService> service = Robolectric.buildService(StatusService.class).create();
        AuthManager.getInstance().startLogin(app);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // Screen-off alone keeps the session while screen_logout is unset.
        assertTrue(AuthManager.getInstance().isSessionActive(app));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("screen_logout", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertLoggedOut();

        AuthManager.getInstance().startLogin(app);
        // Shutdown logs out without any setting.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        idle();
        assertLoggedOut();
        service.destroy();
    }

    @Test
    public void sessionTimeoutAlarmFollowsSetting() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A timeout of "0" schedules no alarm.
        prefs.edit().putString("session_timeout", "0").commit();
        AuthManager.getInstance().setSessionTimeoutAlarm(app, prefs);
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());

        prefs.edit().putString("session_timeout", "15").commit();
        long before = System.currentTimeMillis();
        AuthManager.getInstance().setSessionTimeoutAlarm(app, prefs);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
        // 15 minutes is 900,000 ms. The trigger must lie between before + 900,000 and now +
        // 900,000, which brackets the moment the alarm was set.
        assertTrue(alarm.getTriggerAtMs() >= before + 15 * 60 * 1000L);
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 15 * 60 * 1000L);
    }

    @Test
    public void selfDestructArmedAbortedAndFired() {
        becomeProfileOwner();
        signIn();
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        UIUtils.showSelfDestructDialog(settings, false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        java.util.Calendar inTwoHours = java.util.Calendar.getInstance();
        // 125 minutes ahead. The picker keeps only the hour and minute, so the delay is a little
        // under 125 minutes and the toast reads 2 hours.
        inTwoHours.add(java.util.Calendar.MINUTE, 125);
        picker.updateTime(inTwoHours.get(java.util.Calendar.HOUR_OF_DAY), inTwoHours.get(java.util.Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(UIUtils.isSelfDestructEnabled(app));
        assertNotNull(shadowOf(alarms()).peekNextScheduledAlarm());
        // Arming self-destruct also ends the session.
        assertFalse(AuthManager.getInstance().isSessionActive(app));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("BatApps will self destruct in 2 hours"));

        // The platform never hides the profile owner's own package.
        dpm().setApplicationHidden(admin(), app.getPackageName(), false);
        // POST_LOGIN_ACTION 1 makes ENABLE open ProfileSettingsActivity after login. Logging in
        // aborts the armed self-destruct, as the toast and the flag show.
        Activity settingsAction = crossProfile("com.caltaria.android.ui.action.ENABLE",
                new Intent().putExtra("com.caltaria.android.ui.extra.POST_LOGIN_ACTION", 1));
        assertEquals("Self Destruct Aborted", ShadowToast.getTextOfLatestToast());
        assertEquals(ProfileSettingsActivity.class.getName(),
                shadowOf(settingsAction).getNextStartedActivity().getComponent().getClassName());
        assertFalse(UIUtils.isSelfDestructEnabled(app));

        // The receiver is called directly with the self-destruct action; the shadow counts one
        // wipe.
        new AlarmReceiver().onReceive(app, new Intent("com.caltaria.android.ui.action.ACTION_SELF_DESTRUCT"));
        assertEquals(1, shadowOf(dpm()).getWipeCalledTimes());
    }

    @Test
    public void statusNotificationFollowsSetting() throws Exception {
        becomeProfileOwner();
        new PostProvisioningTask(app).performPostProvisioningOperations(new Intent());
        // startCommand(0, 1) runs one start command with start id 1, after which the service is in
        // the foreground with the logout notification.
        StatusService service = Robolectric.buildService(StatusService.class).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.logout_notification_title),
                shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(2, shown.actions.length);
        // The second action starts an intent that resolves to an activity alias whose target is
        // ProfileSettingsActivity.
        shown.actions[1].actionIntent.send();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(ProfileSettingsActivity.class.getName(),
                app.getPackageManager().resolveActivity(settings, 0).activityInfo.targetActivity);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("status_notification", false).commit();
        // With status_notification off, a new start command takes the service out of the
        // foreground.
        service.onStartCommand(null, 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void installedAppUsesFreeSlotThenWaitsForActivation() throws Exception {
        becomeProfileOwner();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppsInstalledReceiver receiver = new AppsInstalledReceiver();

        installApp("com.example.system", true);
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.system")));
        // A system package is passed over, and no notification is posted.
        assertEquals(0, shadowOf(notifications).size());

        // The first three ordinary installs are each recorded as free and left visible, and an
        // "Activated" notification is posted.
        for (String free : new String[]{"com.example.one", "com.example.two", "com.example.three"}) {
            installApp(free, false);
            receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + free)));
        }
        assertEquals(3, AppsManager.getInstance(app).getFreeAppsList().size());
        assertFalse(dpm().isApplicationHidden(admin(), "com.example.three"));
        assertTrue(shadowOf(notifications).getAllNotifications().get(0).extras
                .getCharSequence(Notification.EXTRA_TITLE).toString().endsWith("Activated"));

        installApp("com.example.four", false);
        // Cleared so the fourth install's notification is the only one left to inspect.
        notifications.cancelAll();
        receiver.onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.four")));
        // After three free apps, the fourth is hidden and gets an "Activate" notification whose
        // second action is "Later".
        assertTrue(dpm().isApplicationHidden(admin(), "com.example.four"));
        Notification activate = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(activate.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("Activate"));
        assertEquals("Later", activate.actions[1].title.toString());

        // Activate Now opens the settings, which offer the purchase for that app.
        signIn();
        // Sign-in and the device app lists come before settings opens; the offer below names the
        // hidden package.
        PurchasesManager.getInstance(app).loadDeviceAppLists();
        activate.actions[0].actionIntent.send();
        // The intent started by "Activate Now" is replayed into a built ProfileSettingsActivity.
        Robolectric.buildActivity(ProfileSettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        idle();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("App Subscription Required", shadowOf(offer).getTitle().toString());
        assertTrue(shadowOf(offer).getMessage().toString().contains("'com.example.four'"));
    }

    @Test
    public void packageReplacedAnnouncesOnceAndLaterCancels() {
        // Another app is the default home: the home and the messages announcements come in one update.
        ResolveInfo otherHome = new ResolveInfo();
        otherHome.activityInfo = new ActivityInfo();
        otherHome.activityInfo.packageName = "com.example.home";
        otherHome.activityInfo.name = "Home";
        // A different home activity is registered, so the app is not the default home.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), otherHome);
        // Robolectric has no application icon until it is given one.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(R.drawable.ic_launcher));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppUpdateReceiver receiver = new AppUpdateReceiver();
        receiver.onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // The first package-replaced broadcast posts two notifications. A second one adds none, so
        // each announcement appears only once.
        assertEquals(2, shadowOf(notifications).size());
        receiver.onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(2, shadowOf(notifications).size());

        int id = shadowOf(notifications).getActiveNotifications()[0].getId();
        // The "later" action, sent with a notification's id, cancels that notification, leaving
        // one.
        receiver.onReceive(app, new Intent("com.caltaria.android.ui.action.ACTION_ACTIVATE_APP_LATER")
                .putExtra("com.caltaria.android.common.extra.EXTRA_NOTIFICATION_ID", id));
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void crossProfileDisguiseHomeAndUrlActions() {
        PackageManager pm = app.getPackageManager();
        ComponentName pinIcon = new ComponentName(app, "com.caltaria.android.ui.PinAuthActivityIcon");
        ComponentName calculatorIcon = new ComponentName(app, "com.caltaria.android.ui.calculator.CalculatorActivityIcon");
        // DISGUISE enables the calculator icon component and disables the PIN one; UNDISGUISE
        // reverses both.
        crossProfile("com.caltaria.android.ui.action.DISGUISE", new Intent());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(calculatorIcon));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(pinIcon));
        crossProfile("com.caltaria.android.ui.action.UNDISGUISE", new Intent());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(calculatorIcon));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(pinIcon));

        Activity isHome = crossProfile("com.caltaria.android.ui.action.REQUEST_IS_HOME", new Intent());
        // REQUEST_IS_HOME answers with RESULT_OK in this setup.
        assertEquals(Activity.RESULT_OK, shadowOf(isHome).getResultCode());

        Activity openUrl = crossProfile("com.caltaria.android.ui.action.OPEN_URL",
                new Intent().putExtra("com.caltaria.android.ui.extra.URL_TO_OPEN", "https://example.org/help"));
        // OPEN_URL starts an activity whose data is the URL from the extra.
        assertEquals("https://example.org/help", shadowOf(openUrl).getNextStartedActivity().getDataString());
    }
}
