/*
 * Static helpers that deal in package names: fixed default, input-method and suggestion sets built
 * once at class load, PackageManager queries for launcher, installed, disabled system, app-market
 * and input-method packages, and storage of package-name lists in private SharedPreferences. The
 * suggestion methods filter the disabled-system-app result against the suggestion list. Stored
 * lists go from Gson JSON through the shared manager's encrypt call into preferences, and reading
 * reverses each step. The static block calls BatphoneApplication.getContext(), so the application
 * context must be available before this class is first used.
 */
package com.caltaria.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.view.inputmethod.InputMethod;

import com.caltaria.android.managers.ObfuscationManager;
import com.caltaria.android.models.AppInfo;
import com.caltaria.android.services.BatphoneApplication;
import com.caltaria.android.services.Constants;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AppUtils {
    private static final String APPS_PREF = "apps_preferences";
    private static final String DEFAULT_APPS = "default_apps";

    private static final String FREE_APPS = "free_apps";

    /**
     * The getters return these instances themselves, so a caller that changes one changes it for
     * every later caller.
     */
    private static final HashSet<String> mEnabledDefaultsList;
    private static final HashSet<String> mTransparentDefaultsList;
    private static final List<String> mSuggestionsList;

    static {
        // LinkedHashSet keeps insertion order, so this app's own package comes first when
        // iterating.
        HashSet<String> enabledDefaults = new LinkedHashSet<>();
        // Add default apps to enabledDefaults.
        enabledDefaults.add(BatphoneApplication.getContext().getPackageName());
        enabledDefaults.add(Constants.GOOGLE_PLAY_PACKAGE);

        HashSet<String> transparentDefaults = new LinkedHashSet<>();
        transparentDefaults.add("com.google.android.inputmethod.latin");
        transparentDefaults.add("com.google.android.inputmethod.japanese");
        transparentDefaults.add("com.google.android.inputmethod.pinyin");
        transparentDefaults.add("com.google.android.inputmethod.korean");
        transparentDefaults.add("com.google.android.apps.inputmethod.hindi");

        ArrayList<String> suggestions = new ArrayList<>();
        suggestions.add("com.android.contacts");
        suggestions.add("com.google.android.contacts");
        suggestions.add("com.google.android.GoogleCamera");
        suggestions.add("com.android.camera2");
        suggestions.add("com.android.chrome");
        suggestions.add("com.google.android.dialer");
        suggestions.add("com.google.android.gm");
        suggestions.add("com.google.android.apps.photos");
        suggestions.add("com.google.android.apps.docs");

        // Chosen once at class load: Samsung devices add six Samsung packages, every other maker
        // adds only the documents UI package.
        if ("samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            suggestions.add("com.samsung.android.contacts");
            suggestions.add("com.sec.android.app.myfiles");
            suggestions.add("com.sec.android.app.camera");
            suggestions.add("com.samsung.android.dialer");
            suggestions.add("com.samsung.android.email.provider");
            suggestions.add("com.sec.android.gallery3d");
        } else {
            suggestions.add("com.android.documentsui");
        }

        mEnabledDefaultsList = enabledDefaults;
        mTransparentDefaultsList = transparentDefaults;
        mSuggestionsList = suggestions;
    }

    public static List<String> getSuggestionsList() {
        return mSuggestionsList;
    }

    // Return Intent resolvers sorted in alphabetical order by their app name.
    public static List<ResolveInfo> getAllLauncherIntentResolversSorted(PackageManager packageManager) {
        final Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> infos = packageManager.queryIntentActivities(launcherIntent, 0);
        // Sorts the returned list in place by each activity's label.
        Collections.sort(infos, new ResolveInfo.DisplayNameComparator(packageManager));
        return infos;
    }

    public static List<ApplicationInfo> getAllInstalledApplicationsSorted(PackageManager packageManager) {
        // GET_UNINSTALLED_PACKAGES also returns packages that are not installed for this user but
        // still present on the device.
        List<ApplicationInfo> apps = packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        Collections.sort(apps, new ApplicationInfo.DisplayNameComparator(packageManager));
        return apps;
    }

    public static List<ApplicationInfo> getDisabledSystemApps(PackageManager pm) {
        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        Collections.sort(apps, new ApplicationInfo.DisplayNameComparator(pm));
        return getDisabledSystemApps(pm, apps);
    }

    /**
     * Keeps the order of all and returns the system entries absent from the plain installed list;
     * e.g. a FLAG_SYSTEM package listed only with GET_UNINSTALLED_PACKAGES is kept, while a system
     * app already installed or any non-system app is dropped.
     */
    public static List<ApplicationInfo> getDisabledSystemApps(PackageManager pm, List<ApplicationInfo> all) {
        List<ApplicationInfo> apps = new ArrayList<>();
        List<ApplicationInfo> enabledApps = pm.getInstalledApplications(0);

        // Package names go into a HashSet so each lookup in the loop below is constant time.
        Set<String> enabledSet = new HashSet<>();
        for (ApplicationInfo info : enabledApps) {
            enabledSet.add(info.packageName);
        }

        for (ApplicationInfo info : all) {
            if (!enabledSet.contains(info.packageName) && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                apps.add(info);
            }
        }
        return apps;
    }

    /**
     * The result follows the label order of getDisabledSystemApps(pm); a suggested package that is
     * installed or missing from the device is left out.
     */
    public static List<ApplicationInfo> getSuggestedSystemApps(List<String> suggestions, PackageManager pm) {
        List<ApplicationInfo> apps = new ArrayList<>();
        for (ApplicationInfo info : getDisabledSystemApps(pm)) {
            if (suggestions.contains(info.packageName)) {
                apps.add(info);
            }
        }

        return apps;
    }

    /**
     * Same filtering as getSuggestedSystemApps with the built-in suggestion list, but wraps each
     * match in an AppInfo.
     */
    public static List<AppInfo> getSuggestedList(PackageManager pm) {
        List<AppInfo> list = new ArrayList<>();
        for (ApplicationInfo info : getDisabledSystemApps(pm)) {
            if (mSuggestionsList.contains(info.packageName)) {
                AppInfo appInfo = new AppInfo(info, pm, false, true);
                list.add(appInfo);
            }
        }

        return list;
    }

    /**
     * Exact, case-sensitive match against the suggestion list.
     */
    public static boolean isRecommended(String packageName) {
        return mSuggestionsList.contains(packageName);
    }

    public static HashSet<String> getDefaultAppsPackageNames() {
        return mEnabledDefaultsList;
    }

    public static HashSet<String> getTransparentDefaultAppsPackageNames() {
        return mTransparentDefaultsList;
    }

    // NOTE: Instead of just querying APP_MARKET intents, we should query for installed InstallerService.
    public static List<ResolveInfo> getAppMarketIntentResolvers(PackageManager packageManager) {
        // MAIN plus CATEGORY_APP_MARKET matches activities that declare themselves as app stores.
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_APP_MARKET);
        return packageManager.queryIntentActivities(intent, 0);
    }

    public static HashSet<String> getInputMethodPackageNames(Context context) {
        HashSet<String> inputMethodPackages = new LinkedHashSet<>();
        for (ResolveInfo info : getInputMethodIntentResolvers(context.getPackageManager())) {
            // Input-method resolvers come from a service query, so the package is read from
            // serviceInfo; a package with several input methods is added once.
            inputMethodPackages.add(info.serviceInfo.packageName);
        }
        return inputMethodPackages;
    }

    public static List<ResolveInfo> getInputMethodIntentResolvers(PackageManager packageManager) {
        Intent intent = new Intent(InputMethod.SERVICE_INTERFACE);
        // MATCH_ALL asks the platform not to filter the matching services.
        return packageManager.queryIntentServices(intent, PackageManager.MATCH_ALL);
    }

    public static void isMyAppLauncherDefaultFromManaged(Activity context, int requestCode) {
        Uri uri = Uri.parse("batphone://primary");

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.putExtra(Constants.CUSTOM_ACTION, Constants.ACTION_REQUEST_IS_HOME);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Default and free lists share one preferences file and differ only in their key.
     */
    public static List<String> getSavedDefaultAppsList(Context context) {
        return AppUtils.getSavedAppsList(context, AppUtils.DEFAULT_APPS);
    }

    public static void saveDefaultAppsList(Context context, List<String> list) {
        AppUtils.saveAppsList(context, list, AppUtils.DEFAULT_APPS);
    }

    public static List<String> getSavedFreeAppsList(Context context) {
        return AppUtils.getSavedAppsList(context, AppUtils.FREE_APPS);
    }

    public static void saveFreeAppsList(Context context, List<String> list) {
        AppUtils.saveAppsList(context, list, AppUtils.FREE_APPS);
    }

    /**
     * The list is turned into JSON, encrypted, and the encryption result is stored as its own JSON
     * string under key. commit writes to disk before returning, and its boolean result is not
     * checked.
     */
    public static void saveAppsList(Context context, List<String> list, String key) {
        Gson gson = new Gson();
        String json = gson.toJson(list);

        ObfuscationManager.EncryptionResult encryptionResult = ObfuscationManager.getInstance().encrypt(json);

        SharedPreferences sharedPreferences = context.getSharedPreferences(AppUtils.APPS_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(key, encryptionResult.toJsonString());
        editor.commit();
    }

    /**
     * A missing key yields a new empty list. Saving a null list stores the JSON text null, which
     * Gson reads back as null rather than an empty list.
     */
    public static List<String> getSavedAppsList(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(AppUtils.APPS_PREF, Context.MODE_PRIVATE);
        String json = sharedPreferences.getString(key, null);

        List<String> list;

        if (json != null) {
            ObfuscationManager.EncryptionResult encryptionResult = ObfuscationManager.EncryptionResult.fromJsonString(json);
            // The stored IV and ciphertext must both come from the same saved entry for decryption
            // to give back the JSON.
            byte[] decryptedData = ObfuscationManager.getInstance().decrypt(encryptionResult.iv, encryptionResult.data);

            String decryptedJson = new String(decryptedData, StandardCharsets.UTF_8);
            Gson gson = new Gson();
            // TypeToken keeps the List<String> element type that erasure would otherwise lose, so
            // Gson builds a list of strings.
            Type type = new TypeToken<List<String>>(){}.getType();
            list = gson.fromJson(decryptedJson, type);
        } else {
            list = new ArrayList<>();
        }
        return list;
    }
}
