/*
 * Reacts to a newly installed, non-system package in this profile. The package is first registered
 * as available with PurchasesManager. With an unlimited subscription, the package is added to it
 * asynchronously, and on success it moves into the active apps and is made visible. Otherwise, if
 * no subscription covers the package, it either takes a free slot and is unhidden, or it is
 * hidden, and in both cases a notification is posted with a main action and a "Later" action.
 * While the static ignore flag is set, every broadcast is dropped, and any exception is printed
 * and swallowed.
 */
package com.caltaria.android.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.zalnevik.testdpc.DeviceAdminReceiver;
import com.caltaria.android.R;
import com.caltaria.android.common.CommonConstants;
import com.caltaria.android.common.managers.AnalyticsManager;
import com.caltaria.android.managers.AppsManager;
import com.caltaria.android.managers.PurchasesManager;
import com.caltaria.android.models.AppInfo;
import com.caltaria.android.models.PurchaseInfo;
import com.caltaria.android.ui.UIUtils;

import java.util.Date;

public class AppsInstalledReceiver extends BroadcastReceiver {
  private static final String TAG = AppsInstalledReceiver.class.getSimpleName();

  /**
   * Public and static, so any code in the process can switch it; while it is true, onReceive
   * returns right after logging.
   */
  public static boolean mIgnoreAppBroadcasts = false;

  @Override
  public void onReceive (final Context context, Intent intent) {
    final String action = intent.getAction();

    Log.v(TAG, String.format("onReceive(%s)", action));

    if (mIgnoreAppBroadcasts) {
      return;
    }

    try {
      if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
        // The data URI has the form package:<name>, and its scheme-specific part is the package
        // name.
        final String packageName = intent.getData().getEncodedSchemeSpecificPart();

        if (packageName == null) {
          return;
        }

        PackageManager packageManager = context.getPackageManager();
        // Throws NameNotFoundException if the package is already gone; the catch-all at the end
        // handles it.
        final ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
        if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
          Log.v(TAG, String.format("'%s' is a system app, ignoring the '%s' event", packageName, action));
          return; // don't send out notifications for system apps
        }

        final PurchasesManager purchasesManager = PurchasesManager.getInstance(context);
        // The app is recorded as available before either branch below runs.
        purchasesManager.addAvailableApp(packageManager, appInfo);

        if (purchasesManager.hasUnlimitedSubscription()) {
          // unlimited subscription but app isn't added to it, let's remedy that
          final PurchaseInfo purchaseInfo = purchasesManager.getUnlimitedPurchaseInfo();

          // The app is added to the subscription only when the purchase payload does not already
          // list it.
          if (!purchaseInfo.developerPayload.packageNames.contains(packageName)) {
            // The listener runs after the update finishes and gets a success flag; the in-memory
            // lists change only when it succeeds.
            purchasesManager.addAppToSubscription(packageName, purchaseInfo, new PurchasesManager.IFirestoreUpdateListener() {
              @Override
              public void onUpdateCompleted(Boolean success) {
                if (success) {
                  AppInfo info = new AppInfo(appInfo, packageManager, true, false);

                  // The app moves out of the suggested or other list, depending on its kind, and
                  // into the active map keyed by package name.
                  if (info.isSuggested()) {
                    purchasesManager.suggestedApps.remove(info.getPackageName());
                  }
                  else {
                    purchasesManager.otherApps.remove(info.getPackageName());
                  }

                  purchasesManager.activeApps.put(info.getPackageName(), info);

                  ComponentName adminComponentName = DeviceAdminReceiver.getComponentName(context);
                  DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

                  // System apps are turned on with enableSystemApp, and other apps are unhidden.
                  if (info.isSystem()) {
                    devicePolicyManager.enableSystemApp(adminComponentName, info.getPackageName());
                  }
                  else {
                    devicePolicyManager.setApplicationHidden(adminComponentName, info.getPackageName(), false);
                  }
                }
                else {
                  // On failure the app stays in its previous list and the user sees only this
                  // toast.
                  Toast.makeText(context, "Failed to Update Subscription", Toast.LENGTH_SHORT).show();
                }
              }
            });
          }
        }
        // don't do anything for system apps
        else if (!PurchasesManager.getInstance(context).hasSubscription(packageName) && (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
          // either install for free or ask to Activate Now / Later
          String appName = (String) packageManager.getApplicationLabel(appInfo);
          Drawable icon = appInfo.loadUnbadgedIcon(packageManager);
          ComponentName adminComponentName = DeviceAdminReceiver.getComponentName(context);
          DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

          final String notificationTitle;
          final String notificationText;
          String notificationActionString;

          // With a free slot, the app is recorded as free and installed and is unhidden at once.
          // Without one, it stays hidden until it is activated.
          if (AppsManager.getInstance(context).freeAppAvailable()) {
            AnalyticsManager.getInstance().logFreeAppConfirmed(packageName);

            AppsManager.getInstance(context).addFreeApp(packageName);
            purchasesManager.addInstalledApp(packageManager, appInfo);
            devicePolicyManager.setApplicationHidden(adminComponentName, packageName, false);

            notificationTitle = String.format("'%s' Activated", appName);
            notificationText = String.format("\n'%s' was installed to your second profile. A maximum of %s protected apps can be installed without a subscription.", appName, AppsManager.getInstance(context).getAppsCountString());
            notificationActionString = "Subscribe Now";
          }
          else {
            devicePolicyManager.setApplicationHidden(adminComponentName, packageName, true);

            notificationTitle = String.format("Activate '%s'", appName);
            notificationText = String.format("\n'%s' was installed to your second profile. To use it you'll need to active a new subscription.", appName);
            notificationActionString = "Activate Now";
          }

          NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, Constants.PACKAGE_NOTIFICATION_CHANNEL_ID);

          // Epoch seconds reduced into int range, for example 1,700,000,000. Two installs within
          // the same second share an id, so the later notification replaces the earlier one.
          int notificationId = (int) (new Date().getTime() / 1000L % Integer.MAX_VALUE);

          // An implicit intent: it reaches the activity whose filter matches this action, the
          // default category and the text/plain type. It carries the package name and the
          // notification id.
          Intent notificationIntent = new Intent(Constants.ACTION_ACTIVATE_APP);
          notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
          notificationIntent.setType("text/plain");
          notificationIntent.putExtra(Constants.EXTRA_PACKAGENAME, packageName);
          notificationIntent.putExtra(CommonConstants.EXTRA_NOTIFICATION_ID, notificationId);

          // The notification id is also the request code, so each install's PendingIntent keeps
          // its own extras.
          PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

          // The "Later" action is an implicit broadcast of ACTION_ACTIVATE_APP_LATER with the same
          // id, so the receiver handling it can cancel this notification.
          Intent laterIntent = new Intent(Constants.ACTION_ACTIVATE_APP_LATER);
          laterIntent.addCategory(Intent.CATEGORY_DEFAULT);
          laterIntent.setType("text/plain");
          laterIntent.putExtra(CommonConstants.EXTRA_NOTIFICATION_ID, notificationId);

          PendingIntent laterPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, laterIntent, PendingIntent.FLAG_IMMUTABLE);

          // The last setDefaults call replaces the earlier one, so lights, sound and vibrate
          // defaults all apply. setAutoCancel dismisses the notification when it is tapped.
          notificationBuilder.setSmallIcon(R.drawable.ic_launcher)
              .setContentTitle(notificationTitle)
              .setContentText(notificationText)
              .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
              .setLargeIcon(UIUtils.getBitmapFromDrawable(icon))
              .setDefaults(Notification.DEFAULT_LIGHTS)
              .setOnlyAlertOnce(true)
              .setAutoCancel(true)
              .setContentIntent(pendingIntent)
              .addAction(R.drawable.ic_launcher, notificationActionString, pendingIntent)
              .addAction(R.drawable.ic_launcher, "Later", laterPendingIntent)
              .setPriority(NotificationCompat.PRIORITY_MAX)
              .setDefaults(Notification.DEFAULT_LIGHTS|Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE);

          notificationBuilder.setVibrate(new long[0]);

          Notification notification = notificationBuilder.build();

          NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
          notificationManager.notify(notificationId, notification);
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }


}
