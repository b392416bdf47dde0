/*
 * Robolectric tests that drive the protected-profile settings screens and check what each click
 * leaves behind: dialog titles, started intents, device policy state, stored preferences and
 * toasts. Every test first makes the app profile owner through inherited helpers, and most also
 * sign in. Each then builds ProfileSettingsActivity or MainActivity and clicks preferences, menu
 * items, app tiles and dialog buttons. Shared helpers run queued work (shown, waitFor), read the
 * newest AlertDialog's title, register fake launchable packages with the shadow package manager,
 * and find views by their visible text. Dialogs are read through ShadowDialog.getLatestDialog, so
 * each title check must follow the click that opened that dialog.
 */
package com.batapps.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragment;
import androidx.preference.SwitchPreference;

import com.caltaria.android.managers.AppsManager;
import com.caltaria.android.managers.PurchasesManager;
import com.caltaria.android.services.Constants;
import com.caltaria.android.ui.AboutFragment;
import com.caltaria.android.ui.MainActivity;
import com.caltaria.android.ui.MessagesFragment;
import com.caltaria.android.ui.settings.ApplicationsFragment;
import com.caltaria.android.ui.settings.ManagedProfileSettingsFragment;
import com.caltaria.android.ui.settings.ProfileSettingsActivity;
import com.zalnevik.testdpc.DeviceAdminReceiver;
import com.zalnevik.testdpc.search.PolicySearchFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Profile settings, apps, messages, About, policy search, network module. */
public class SettingsTest extends AppTestCase {

    /**
     * Checks the condition up to 200 times, calling idle() and sleeping 50 ms between checks, so a
     * result that arrives later gets at least 10 seconds (200 × 50 ms). The final assertTrue fails
     * the test if the condition never holds, rather than returning quietly.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Commits queued fragment transactions and runs idle() before reading R.id.container. Fragment
     * commits are asynchronous, so without executePendingTransactions a screen switched by a click
     * or an intent could still show the previous fragment.
     */
    private static Fragment shown(Activity activity) {
        activity.getFragmentManager().executePendingTransactions();
        idle();
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Casts the newest dialog to AlertDialog, so it throws ClassCastException if the last dialog
     * was another kind, and NullPointerException if that dialog has no title.
     */
    private static String dialogTitle() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString();
    }

    /**
     * Registers a package with a non-localized label and a ".Main" activity that matches
     * ACTION_MAIN with CATEGORY_LAUNCHER, so launcher queries see it as a launchable app. For
     * example, installApp("com.example.notes", "Notes") yields the component
     * com.example.notes/com.example.notes.Main.
     */
    private void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the string exactly, or
     * null if none does. Buttons extend TextView, so a button can be found by its label too.
     * contentEquals compares the CharSequence, so styled text also matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Measures the decor view and lays it out at 1080 × 6000 before searching, so list and grid
     * children such as app tiles have been created. The label's parent is taken to be the
     * clickable tile; assertNotNull fails early if the label is absent.
     */
    private static View appTile(Activity activity, String label) {
        activity.getWindow().getDecorView().measure(0, 0);
        activity.getWindow().getDecorView().layout(0, 0, 1080, 6000);
        View label1 = findText(activity.getWindow().getDecorView(), label);
        assertNotNull(label1);
        return (View) label1.getParent();
    }

    /**
     * Profile ownership and sign-in are set up before setup() so the activity is created in that
     * state; swapping the order would start the screen without them.
     */
    private ProfileSettingsActivity settings() {
        becomeProfileOwner();
        signIn();
        return Robolectric.buildActivity(ProfileSettingsActivity.class).setup().get();
    }

    @Test
    public void settingsEnableSectionsAndApplyChoices() throws Exception {
        ProfileSettingsActivity activity = settings();
        ManagedProfileSettingsFragment fragment = (ManagedProfileSettingsFragment) shown(activity);
        Preference apps = fragment.findPreference("enable_managed_apps");
        // The sections are expected to become enabled only after some delay, so the test polls
        // instead of asserting at once.
        waitFor(() -> apps.isEnabled() && fragment.findPreference("disguise_calculator").isEnabled());
        assertTrue(fragment.findPreference("configure_network").isEnabled());

        ListPreference timeout = (ListPreference) fragment.findPreference("session_timeout");
        // With no timeout chosen the summary shows the disabled title; after choosing "15" it
        // reads in minutes.
        assertEquals(app.getString(R.string.disabled_title), timeout.getSummary().toString());
        // callChangeListener only runs the preference's change listener and does not store the
        // value, so the new summary has to come from that listener.
        timeout.callChangeListener("15");
        assertEquals("Deactivate after 15 minutes", timeout.getSummary().toString());

        SwitchPreference callerId = (SwitchPreference) fragment.findPreference("cross_profile_caller_id");
        callerId.callChangeListener(true);
        // Switching caller ID on must clear the device policy flag, so
        // getCrossProfileCallerIdDisabled reads false and the switch shows checked.
        assertFalse(dpm().getCrossProfileCallerIdDisabled(DeviceAdminReceiver.getComponentName(app)));
        assertTrue(callerId.isChecked());

        // The listener refuses to turn the status notification off (returns false) and shows a
        // Logout Notification dialog instead.
        assertFalse(fragment.findPreference("status_notification").callChangeListener(false));
        assertEquals("Logout Notification", dialogTitle());

        fragment.findPreference("uninstall_settings").performClick();
        assertEquals("Remove Protected Profile", dialogTitle());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming removal is expected to wipe the profile exactly once.
        idle();
        assertEquals(1, shadowOf(dpm()).getWipeCalledTimes());
        // Support opens one screen: the email chooser.
        fragment.findPreference("uninstall_settings").performClick();
        // Clears intents started earlier, so the assertions below see only what the negative
        // button starts.
        shadowOf(app).clearNextStartedActivities();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        // A second started intent would mean something besides the chooser also opened.
        assertNull(shadowOf(app).getNextStartedActivity());

        fragment.findPreference("self_destruct").performClick();
        assertEquals("Self Destructing Profile", dialogTitle());

        // Unpaid, the disguise switch asks for the purchase.
        ResolveInfo primary = new ResolveInfo();
        primary.activityInfo = new ActivityInfo();
        primary.activityInfo.packageName = app.getPackageName();
        primary.activityInfo.name = "com.caltaria.android.crossprofile.ProtectedToPrimaryActivity";
        Intent disguise = new Intent(Intent.ACTION_VIEW, Uri.parse("batphone://primary"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(disguise, primary);
        SwitchPreference disguiseSwitch = (SwitchPreference) fragment.findPreference("disguise_calculator");
        disguiseSwitch.performClick();
        // The click is refused pending purchase, so the switch stays off and the purchase dialog
        // is the newest one.
        assertFalse(disguiseSwitch.isChecked());
        assertEquals("Purchase Required", dialogTitle());
    }

    @Test
    public void menuDeactivatesAndShowsAbout() {
        ProfileSettingsActivity activity = settings();
        // Deactivate only opens a confirmation dialog here; nothing is confirmed.
        shadowOf(activity).clickMenuItem(R.id.action_deactivate);
        assertEquals("Deactivate Profile", dialogTitle());

        shadowOf(activity).clickMenuItem(R.id.action_about);
        // About replaces the settings fragment in the container, and its support entry shows the
        // support address string as its summary.
        PreferenceFragment about = (PreferenceFragment) shown(activity);
        assertTrue(about instanceof AboutFragment);
        assertEquals(app.getString(R.string.support_address), about.findPreference("about_support").getSummary().toString());
    }

    @Test
    public void configureNetworkReportsMissingModule() throws Exception {
        ProfileSettingsActivity activity = settings();
        ((ManagedProfileSettingsFragment) shown(activity)).findPreference("configure_network").performClick();
        // The toast appears later, so it is polled for; a missing network module is expected to be
        // reported with this text.
        waitFor(() -> "Failed to Install Module".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void applicationsEnableFreeAppThenAskForSubscription() throws Exception {
        // Both apps are installed before the device app lists are loaded, so the lists include
        // them when ApplicationsFragment builds its tiles.
        installApp("com.example.notes", "Notes");
        installApp("com.example.maps", "Maps");
        becomeProfileOwner();
        signIn();
        PurchasesManager.getInstance(app).loadDeviceAppLists();
        Intent activate = new Intent(Constants.ACTION_ACTIVATE_APP);
        // ACTION_ACTIVATE_APP makes the settings activity open on ApplicationsFragment instead of
        // the settings list.
        ProfileSettingsActivity activity = Robolectric.buildActivity(ProfileSettingsActivity.class, activate).setup().get();
        assertTrue(shown(activity) instanceof ApplicationsFragment);
        idle();

        appTile(activity, "Notes").performClick();
        assertEquals("Enable Protected App", dialogTitle());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting the dialog records Notes as a free app and unhides it in the profile.
        assertTrue(AppsManager.getInstance(app).isFreeApp("com.example.notes"));
        assertFalse(dpm().isApplicationHidden(DeviceAdminReceiver.getComponentName(app), "com.example.notes"));

        // Now enabled, the app launches from its tile.
        appTile(activity, "Notes").performClick();
        // A second tap on the enabled tile is expected to start an intent aimed at the app's own
        // package.
        assertEquals("com.example.notes", shadowOf(activity).getNextStartedActivity().getPackage());

        // Notes plus these two make three recorded free apps; after that, tapping Maps is expected
        // to ask for a subscription rather than offer it for free.
        AppsManager.getInstance(app).addFreeApp("com.example.other1");
        AppsManager.getInstance(app).addFreeApp("com.example.other2");
        appTile(activity, "Maps").performClick();
        assertEquals("App Subscription Required", dialogTitle());
    }

    @Test
    public void pendingSubscriptionOffersValidation() {
        installApp("com.example.notes", "Notes");
        becomeProfileOwner();
        signIn();
        // The order lists Notes in developerPayload.packageNames, which is what links this
        // subscription to that app. It is stored under purchases/<uid>/orders/GPA.7 for the
        // signed-in user.
        Map<String, Object> order = new HashMap<>();
        order.put("orderId", "GPA.7");
        order.put("productId", "subscription.app.annual.1");
        order.put("purchaseState", 0);
        order.put("developerPayload", Map.of("packageNames", List.of("com.example.notes")));
        FirebaseFirestore.getInstance().collection("purchases").document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .collection("orders").document("GPA.7").set(order);
        // The app lists are loaded after the order is written, so the pending subscription is
        // already known when the screen is built.
        PurchasesManager.getInstance(app).loadDeviceAppLists();
        ProfileSettingsActivity activity = Robolectric.buildActivity(ProfileSettingsActivity.class,
                new Intent(Constants.ACTION_ACTIVATE_APP)).setup().get();
        shown(activity);
        // Until it is validated, the subscribed app stays hidden, and the screen shows a
        // validation prompt.
        assertTrue(dpm().isApplicationHidden(DeviceAdminReceiver.getComponentName(app), "com.example.notes"));
        assertNotNull(findText(activity.getWindow().getDecorView(), "Subscription Validation Required"));

        // "Validate" is found by its label; findText returns the Button, since Button extends
        // TextView.
        findText(activity.getWindow().getDecorView(), "Validate").performClick();
        idle();
        // After the queued work runs, the progress bar is expected to be gone and Notes to be
        // listed in pendingApps.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertTrue(PurchasesManager.getInstance(app).pendingApps.containsKey("com.example.notes"));
    }

    @Test
    public void messagesNeedCompanionAppThenSubscription() {
        // Storing enable_messages as true before the screen exists makes the switch start checked,
        // so the first click below turns it off.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_messages", true).commit();
        ProfileSettingsActivity activity = settings();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onFragmentInteraction(Uri.parse("batphone://settings/messages"));
        MessagesFragment messages = (MessagesFragment) shown(activity);
        SwitchPreference enable = (SwitchPreference) messages.findPreference("enable_messages");

        // Turning it off works even with the companion app gone.
        shadowOf(app).checkActivities(true);
        // With checkActivities on, starting an intent that no activity resolves throws, so the
        // companion app looks absent; turning the switch off must still work.
        enable.performClick();
        assertFalse(enable.isChecked());
        shadowOf(app).checkActivities(false);
        // With checks off the switch still refuses to turn on, because the companion app's intent
        // does not resolve yet.
        enable.performClick();
        assertFalse(enable.isChecked());
        assertEquals("Messages App Required", dialogTitle());

        ResolveInfo companion = new ResolveInfo();
        companion.activityInfo = new ActivityInfo();
        companion.activityInfo.packageName = Constants.BATSIGNAL_PACKAGENAME;
        companion.activityInfo.name = "Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("batsignal://primary")), companion);
        enable.performClick();
        assertFalse(enable.isChecked());
        assertEquals("Messages Subscription Required", dialogTitle());

        // Window focus reaches the screen, which now offers the disguise list; picking saves and sends.
        activity.onWindowFocusChanged(true);
        messages.findPreference("disguise_messages").performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Picks item 1 of the disguise list; the saved preference and the started intent's extras
        // are both expected to be "Messages".
        idle();
        assertEquals("Messages", androidx.preference.PreferenceManager.getDefaultSharedPreferences(app)
                .getString("disguise_messages", null));
        // The disguise choice is sent as an intent whose CUSTOM_ACTION extra names the disguise
        // action and whose EXTRA_DISGUISE holds the chosen name.
        Intent disguise = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.caltaria.android.ui.action.DISGUISE_MESSAGES", disguise.getStringExtra(Constants.CUSTOM_ACTION));
        assertEquals("Messages", disguise.getStringExtra(Constants.EXTRA_DISGUISE));

        messages.findPreference("add_contact").performClick();
        assertEquals("Protected Contacts", dialogTitle());

        // Subscribed, a denied contacts prompt leaves the switch off.
        storeOrder("GPA.8", "subscription.messages.annual", 1, System.currentTimeMillis() + 3_600_000, "com.example.notes");
        // The order stored just above expires one hour ahead (3,600,000 ms); fetchPurchaseStatus
        // reloads the signed-in user's purchases, and idle() lets it finish so the messages
        // subscription counts.
        PurchasesManager.getInstance(app).fetchPurchaseStatus(FirebaseAuth.getInstance().getCurrentUser(), null, null);
        idle();
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        enable.performClick();
        // The switch turns on while the contacts permission request is pending; the denied result,
        // delivered by hand with request code 1, turns it back off.
        assertTrue(enable.isChecked());
        messages.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(enable.isChecked());
    }

    @Test
    public void policySearchListsMatchingPolicies() {
        becomeProfileOwner();
        // A rotation recreates the screen first; the policy list and the Up arrow must survive it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        // Opening search must show the Up arrow, i.e. set the DISPLAY_HOME_AS_UP bit, even after
        // the recreate.
        shadowOf(activity).clickMenuItem(R.id.action_show_search);
        PolicySearchFragment search = (PolicySearchFragment) shown(activity);
        assertTrue((activity.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The search layout is read by position: child 0 is the query field and child 1 the
        // results list. Setting "caller" is expected to filter the list at once to a single title.
        ViewGroup layout = (ViewGroup) search.getView();
        ((EditText) layout.getChildAt(0)).setText("caller");
        ListView results = (ListView) layout.getChildAt(1);
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Cross-profile caller ID", results.getAdapter().getItem(0));
    }
}
