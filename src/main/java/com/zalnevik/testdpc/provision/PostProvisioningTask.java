package com.zalnevik.testdpc.provision;

import static com.zalnevik.testdpc.DeviceAdminReceiver.getComponentName;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PatternMatcher;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.core.os.BuildCompat;
import androidx.preference.PreferenceManager;

import com.zalnevik.testdpc.FinalizeActivity;
import com.zalnevik.testdpc.common.LaunchIntentUtil;
import com.zalnevik.testdpc.common.Util;
import com.zalnevik.testdpc.cosu.EnableCosuActivity;
import com.batapps.android.R;
import com.caltaria.android.managers.ObfuscationManager;
import com.caltaria.android.managers.PermissionsManager;
import com.caltaria.android.services.Constants;
import com.caltaria.android.utils.AppUtils;
import com.caltaria.android.utils.ProfileUtils;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A class handling post provisioning opeartions. */
public class PostProvisioningTask {
  private static final String TAG = "PostProvisioningTask";
  /**
   * Key looked up in the admin extras bundle; on 8.1 and later its string value is passed
   * unchanged to Util.
   */
  private static final String KEY_DEVICE_OWNER_STATE =
      "android.app.extra.PERSISTENT_DEVICE_OWNER_STATE";

  private static final String SETUP_MANAGEMENT_LAUNCH_ACTIVITY =
      "com.zalnevik.testdpc.SetupManagementLaunchActivity";

  /**
   * Preferences file and key for the done flag, kept apart from the app's default preferences.
   */
  private static final String POST_PROV_PREFS = "post_prov_prefs";
  private static final String KEY_POST_PROV_DONE = "key_post_prov_done";

  private final Context mContext;
  private final DevicePolicyManager mDevicePolicyManager;
  private final SharedPreferences mSharedPrefs;

  public PostProvisioningTask(Context context) {
    mContext = context;
    mDevicePolicyManager =
        (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
    mSharedPrefs = context.getSharedPreferences(POST_PROV_PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Returns true only when this call did the work; false means an earlier call had already set the
   * done flag and nothing was changed. A null admin extras bundle does not stop the run; the key,
   * affiliation and device owner steps just do nothing.
   */
  public boolean performPostProvisioningOperations(Intent intent) {
    if (isPostProvisioningDone()) {
      return false; // do not repeat post provisioning tasks
    }
    // The flag is written before any step runs, so a later call returns false without repeating
    // them.
    markPostProvisioningDone();
    configureCrossProfileIntents();
    configureObfuscationManager(intent);
    configureCrossProfileComponents();
    configureOrganization();
    configureSystemApps();
    configureDefaultSettings();
    // Runtime permissions exist only from Marshmallow on, so the grant is skipped on older
    // releases.
    if (Util.isAtLeastM()) {
      PermissionsManager.getInstance().autoGrantRequestedPermissionsToSelf(mContext);
    }
    PersistableBundle bundle =
        intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);

    // Affiliation ids need O or later; maybeSetAffiliationIds returns early on a null bundle.
    if (BuildCompat.isAtLeastO()) {
      maybeSetAffiliationIds(bundle);
    }
    if (BuildCompat.isAtLeastOMR1()) {
      if (bundle != null && bundle.containsKey(KEY_DEVICE_OWNER_STATE)) {
        Util.setPersistentDoStateWithApplicationRestriction(
            mContext,
            mDevicePolicyManager,
            getComponentName(mContext),
            bundle.getString(KEY_DEVICE_OWNER_STATE));
      }
    }
    return true;
  }

  /**
   * Configures cross profile intents.
   */
  private void configureCrossProfileIntents(){
    IntentFilter protectedToPrimary = new IntentFilter();
    protectedToPrimary.addAction(Intent.ACTION_VIEW);
    protectedToPrimary.addDataScheme("batphone");
    protectedToPrimary.addDataAuthority("protected", null);
    mDevicePolicyManager.addCrossProfileIntentFilter(
            getComponentName(mContext),
            protectedToPrimary,
            DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT);

    IntentFilter primaryToProtected = new IntentFilter();
    primaryToProtected.addAction(Intent.ACTION_VIEW);
    primaryToProtected.addDataScheme("batphone");
    primaryToProtected.addDataAuthority("primary", null);
    mDevicePolicyManager.addCrossProfileIntentFilter(
            getComponentName(mContext),
            primaryToProtected,
            DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED);
    ProfileUtils.enableBatSignalCrossProfileComponent(mContext, mDevicePolicyManager);

    // Activate-app intents with plain-text data go from the managed profile to the parent, and the
    // later variant below goes from the parent to the profile.
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(Constants.ACTION_ACTIVATE_APP);
    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    try {
      intentFilter.addDataType("text/plain");
    } catch (IntentFilter.MalformedMimeTypeException e) {
    }
    mDevicePolicyManager.addCrossProfileIntentFilter(
            getComponentName(mContext),
            intentFilter,
            DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT);

    intentFilter = new IntentFilter();
    intentFilter.addAction(Constants.ACTION_ACTIVATE_APP_LATER);
    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    try {
      intentFilter.addDataType("text/plain");
    } catch (IntentFilter.MalformedMimeTypeException e) {
    }
    mDevicePolicyManager.addCrossProfileIntentFilter(
            getComponentName(mContext),
            intentFilter,
            DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED);

    // Two store links to this app's own details page, one in scheme form and one in web form.
    String packageName = mContext.getPackageName();
    List<Uri> uris = new ArrayList<>();
    uris.add(Uri.parse("market://details?id=" + packageName));
    uris.add(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));

    for (Uri uri : uris) {
      String scheme = uri.getScheme();
      String host = uri.getSchemeSpecificPart();
      intentFilter = new IntentFilter();
      // Each link is tried on its own, so a failure on one is logged and the other is still added.
      try {
        intentFilter.addAction(Intent.ACTION_VIEW);
        intentFilter.addDataScheme(scheme);
        intentFilter.addDataSchemeSpecificPart(host, PatternMatcher.PATTERN_LITERAL);
        mDevicePolicyManager.addCrossProfileIntentFilter(
            getComponentName(mContext),
            intentFilter,
            DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    ProfileUtils.enableMailToCrossProfileComponent(mContext, mDevicePolicyManager);
  }

  /**
   * Configures cross profile components.
   */
  private void configureCrossProfileComponents() {
    // Components change only when this app is profile or device owner; otherwise nothing is
    // touched. DONT_KILL_APP keeps the running process alive while the switches apply.
    String packageNameFromContext = mContext.getPackageName();
    if (mDevicePolicyManager.isProfileOwnerApp(packageNameFromContext)
        || mDevicePolicyManager.isDeviceOwnerApp(packageNameFromContext)) {
      PackageManager packageManager = mContext.getPackageManager();
      // Disabled: the PIN icon entry and the protected-to-primary activity. Enabled:
      // primary-to-protected, the profile settings icon and activity, the alarm receiver and the
      // status service.
      packageManager.setComponentEnabledSetting(
              new ComponentName(mContext, "com.caltaria.android.ui.PinAuthActivityIcon"),
              PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
              PackageManager.DONT_KILL_APP);
      packageManager.setComponentEnabledSetting(
              new ComponentName(mContext,
                      "com.caltaria.android.crossprofile.ProtectedToPrimaryActivity"),
              PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
              PackageManager.DONT_KILL_APP);
      packageManager.setComponentEnabledSetting(
              new ComponentName(mContext,
                      "com.caltaria.android.crossprofile.PrimaryToProtectedActivity"),
              PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
              PackageManager.DONT_KILL_APP);
      packageManager.setComponentEnabledSetting(
              new ComponentName(mContext,
                      "com.caltaria.android.ui.settings.ProfileSettingsActivityIcon"),
              PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
              PackageManager.DONT_KILL_APP);
      packageManager.setComponentEnabledSetting(
              new ComponentName(mContext,
                      "com.caltaria.android.ui.settings.ProfileSettingsActivity"),
              PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
              PackageManager.DONT_KILL_APP);
      packageManager.setComponentEnabledSetting(
              new ComponentName(mContext, "com.caltaria.android.services.AlarmReceiver"),
              PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
              PackageManager.DONT_KILL_APP);
      packageManager.setComponentEnabledSetting(
              new ComponentName(mContext, "com.caltaria.android.services.StatusService"),
              PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
              PackageManager.DONT_KILL_APP);
    }
  }

  /**
   * Configures system-wide apps.
   *
   * <p>Enables all system input methods and app markets and hides all other launcher apps.
   */
  private void configureSystemApps() {
    // The launcher packages are saved before any are hidden below, so the saved list holds the
    // full starting set.
    saveDefaultSystemApps();

    final DevicePolicyManager dpm =
        (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
    ComponentName admin = getComponentName(mContext);
    PackageManager pm = mContext.getPackageManager();
    try {
      // Packages left visible: every input method and market resolved here, the store package
      // constant and this app.
      List<String> whitelistedPackages = new ArrayList<>();
      for (ResolveInfo resolveInfo : AppUtils.getInputMethodIntentResolvers(pm)) {
        whitelistedPackages.add(resolveInfo.serviceInfo.packageName);
        try {
          // Failures are caught per package, so one package that cannot be enabled does not stop
          // the rest.
          dpm.enableSystemApp(admin, resolveInfo.serviceInfo.packageName);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }

      for (ResolveInfo resolveInfo : AppUtils.getAppMarketIntentResolvers(pm)) {
        whitelistedPackages.add(resolveInfo.activityInfo.packageName);
        try {
          dpm.enableSystemApp(admin, resolveInfo.activityInfo.packageName);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      // The store package is added even when no market resolver was found, and the check keeps it
      // from being listed twice.
      if (!whitelistedPackages.contains(Constants.GOOGLE_PLAY_PACKAGE)) {
        whitelistedPackages.add(Constants.GOOGLE_PLAY_PACKAGE); // add Play Store as whitelisted
      }
      whitelistedPackages.add(mContext.getPackageName()); // add this app as whitelisted
      // Every launcher package not in the kept list is hidden. Example: if a and b are kept and
      // the launchers are a, c and this app, only c is hidden.
      for (ResolveInfo resolveInfo : AppUtils.getAllLauncherIntentResolversSorted(pm)) {
        String packageName = resolveInfo.activityInfo.packageName;
        if (whitelistedPackages.contains(packageName)) {
          Log.v(TAG, String.format("Skipped hiding package '%s'", packageName));
        } else {
          dpm.setApplicationHidden(admin, packageName, true);
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Saves package names of all system-wide apps with launchers.
   */
  private void saveDefaultSystemApps() {
    // One entry per launcher resolver, in the order AppUtils returns them.
    PackageManager pm = mContext.getPackageManager();
    List<String> packages = new ArrayList<>();
    for (ResolveInfo info : AppUtils.getAllLauncherIntentResolversSorted(pm)) {
      packages.add(info.activityInfo.packageName);
    }
    AppUtils.saveDefaultAppsList(mContext, packages);
  }

  /** Configures app-wide default settings. */
  private void configureDefaultSettings() {
    // With readAgain true, the XML defaults are applied even if defaults were loaded before;
    // values already stored are not overwritten.
    PreferenceManager.setDefaultValues(mContext, R.xml.managed_profile_settings_preferences, true);
  }

  /** Sets {@code this} application as the always-on VPN package. */
  private void configureVPNSettings() {
    // With lockdown false, traffic is not blocked while the VPN is down; an unknown package is
    // only logged.
    ComponentName admin = getComponentName(mContext);
    try {
      mDevicePolicyManager.setAlwaysOnVpnPackage(admin, mContext.getPackageName(), false);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
  }

  /**
   * Configures obfuscation manager.
   *
   * <p>If the secret key and its MAC were not passed to the app during provisioning, a new secret
   * key is generated.
   *
   * @return result of operation.
   */
  private boolean configureObfuscationManager(Intent intent) {
    // Returns true only when the bundle has a key and a MAC, and the decrypted MAC equals the
    // string value of the EXTRA_PROVISIONING_MAC constant. A failed check returns false without
    // generating a key. A missing bundle, a missing key, or a key without a MAC all fall through
    // to generateSecretKey and return false.
    PersistableBundle bundle =
        intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
    if (bundle != null) {
      String secretKey =
          bundle.getString(Constants.EXTRA_PROVISIONING_SECRET_KEY);
      if (secretKey != null) {
        // The key is set before the MAC check, so it stays set even when the check fails.
        ObfuscationManager.getInstance().setSecretKey(secretKey);
        String macJson = bundle.getString(Constants.EXTRA_PROVISIONING_MAC);
        if (macJson != null) {
          ObfuscationManager.EncryptionResult encryptionResult =
              ObfuscationManager.EncryptionResult.fromJsonString(macJson);
          byte[] result =
              ObfuscationManager.getInstance().decrypt(encryptionResult.iv, encryptionResult.data);
          // The decrypted bytes are read as UTF-8 and compared with the constant's own string
          // value.
          if (Constants.EXTRA_PROVISIONING_MAC.equals(
              new String(result, StandardCharsets.UTF_8))) {
            Log.v(TAG, "ObfuscationManager property configured.");
            return true;
          } else {
            Log.e(TAG, "ObfuscationManager failed MAC check.");
            return false;
          }
        }
      }
    }
    // If the algorithm is unavailable, the error is only logged and the method still returns
    // false.
    try {
      ObfuscationManager.getInstance().generateSecretKey();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Configures profile's organization.
   */
  private void configureOrganization() {
    // The profile's organization name is this app's display name.
    String organizationName = mContext.getString(R.string.app_name);
    ComponentName admin = getComponentName(mContext);
    mDevicePolicyManager.setOrganizationName(admin, organizationName);
  }

  /**
   * Returns null unless this app is profile or device owner. A COSU launch opens
   * EnableCosuActivity with the extras bundle passed on; any other launch opens FinalizeActivity,
   * kept out of recents. For a synchronous-auth launch, the added account name is put in under
   * account_name when present.
   */
  public Intent getPostProvisioningLaunchIntent(Intent intent) {
    PersistableBundle bundle =
        intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
    String packageName = mContext.getPackageName();

    Intent launchIntent = null;
    boolean shouldFinalize = LaunchIntentUtil.isSynchronousAuthLaunch(bundle);

    boolean isCosuLaunch = LaunchIntentUtil.isCosuLaunch(bundle);

    boolean shouldLaunch =
        mDevicePolicyManager.isProfileOwnerApp(packageName)
            || mDevicePolicyManager.isDeviceOwnerApp(packageName);
    if (!shouldLaunch) {
      return null;
    }

    if (isCosuLaunch) {
      launchIntent = new Intent(mContext, EnableCosuActivity.class);
      launchIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, bundle);
    } else {
      launchIntent = new Intent(mContext, FinalizeActivity.class);
      launchIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    }
    if (shouldFinalize) {
      String accountName = LaunchIntentUtil.getAddedAccountName(bundle);
      if (accountName != null) {
        launchIntent.putExtra("account_name", accountName);
      }
    }

    // NEW_TASK is set on every returned intent so it can be started from a non-activity context.
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return launchIntent;
  }

  private void markPostProvisioningDone() {
    // commit writes synchronously, so the flag is stored before the first step starts.
    mSharedPrefs.edit().putBoolean(KEY_POST_PROV_DONE, true).commit();
  }

  private boolean isPostProvisioningDone() {
    return mSharedPrefs.getBoolean(KEY_POST_PROV_DONE, false);
  }

  /**
   * Sets a single id, taken from the affiliation_id string; a null bundle or a missing key leaves
   * affiliation unchanged.
   */
  private void maybeSetAffiliationIds(PersistableBundle bundle) {
    if (bundle == null) {
      return;
    }
    String affiliationId = bundle.getString("affiliation_id");
    if (affiliationId != null) {
      mDevicePolicyManager.setAffiliationIds(
          getComponentName(mContext), Collections.singleton(affiliationId));
    }
  }
}
