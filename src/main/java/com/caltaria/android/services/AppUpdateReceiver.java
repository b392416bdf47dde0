/*
 * Runs upgrade work after this app is replaced, and dismisses announcements when their "Later"
 * button is pressed. In a managed profile it restarts services if the profile is active, grants
 * its own requested permissions, and applies version-gated policy changes such as hiding preset
 * packages and enabling cross-profile components. In the primary profile it posts announcement
 * notifications. Each announcement is guarded by a boolean in the "notifications" preferences
 * file, so it is posted at most once. postNotification gives each announcement a "Later" action
 * that sends ACTION_ACTIVATE_APP_LATER back to this receiver with the same id, and that branch
 * cancels it.
 */
package com.caltaria.android.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zalnevik.testdpc.DeviceAdminReceiver;
import com.caltaria.android.R;
import com.caltaria.android.common.CommonConstants;
import com.caltaria.android.common.utils.LauncherUtils;
import com.caltaria.android.managers.AppsManager;
import com.caltaria.android.managers.AuthManager;
import com.caltaria.android.managers.PermissionsManager;
import com.caltaria.android.ui.PinAuthActivity;
import com.caltaria.android.utils.ProfileUtils;
import com.google.android.apps.nexuslauncher.NexusLauncherActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppUpdateReceiver extends BroadcastReceiver {
  private static final String TAG = AppUpdateReceiver.class.getSimpleName();

  /**
   * Private preferences file that holds the one-time flags below; each flag is read before an
   * announcement is posted and committed as true right after it.
   */
  private static final String NOTIFICATION_PREF = "notifications";

  private static final String DID_SHOW_HOME_ANNOUNCEMENT = "home_announcement";
  private static final String DID_SHOW_FREE_APPS_ANNOUNCEMENT = "free_apps_announcement";
  private static final String DID_SHOW_SELF_DESTRUCT_ANNOUNCEMENT = "self_destruct_announcement";
  private static final String DID_SHOW_MESSAGES_ANNOUNCEMENT = "messages_announcement";

  @Override
  public void onReceive (Context context, Intent intent) {
    Log.d(TAG, "onReceive() pid = " + android.os.Process.myPid());

    // go through the Auth Manager if this is a managed profile
    if (ProfileUtils.isManagedProfile(context)) {
      // Services are relaunched only when the managed profile is currently active; an inactive
      // profile skips this step but still runs the steps below.
      if (ProfileUtils.isManagedProfileActive(context)) {
        AuthManager.getInstance().relaunchServices(context);
      }
    }

    String action = intent.getAction();

    // Sent by the "Later" action built in postNotification, carrying the id of the notification to
    // dismiss.
    if (action.equals(Constants.ACTION_ACTIVATE_APP_LATER)) {
      // grab the notification id and cancel it
      int notificationId = intent.getIntExtra(CommonConstants.EXTRA_NOTIFICATION_ID, 0);

      // A missing extra reads as 0, so nothing is cancelled; ids built from epoch seconds are
      // positive.
      if (notificationId > 0) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
      }
    }
    else if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {

      Log.d(TAG, "action = " + Intent.ACTION_MY_PACKAGE_REPLACED);

      try {
        // Only the profile owner may grant permissions; the primary profile's update goes on to its
        // announcements.
        if (ProfileUtils.isManagedProfile(context)) {
          PermissionsManager.getInstance().autoGrantRequestedPermissionsToSelf(context);
        }

        // postNotification posts on this channel id, so the channel must exist before any
        // announcement below. Calling createNotificationChannel again with an existing id keeps
        // the channel and does not reset its importance.
        NotificationChannel notificationChannel = new NotificationChannel(
            Constants.PACKAGE_NOTIFICATION_CHANNEL_ID,
            "BatApps",
            NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setDescription("Notifications regarding newly available applications and subscriptions.");
        notificationChannel.setShowBadge(true);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(notificationChannel);

        // The same preferences file is used for every announcement flag in this receive.
        SharedPreferences pref = context.getSharedPreferences(NOTIFICATION_PREF, Context.MODE_PRIVATE);

        // check whether or not this app is the default Launcher and display a notification to guide users through it
        boolean didShowHomeAnnouncement = pref.getBoolean(DID_SHOW_HOME_ANNOUNCEMENT, false);
        // Announcement ids: read the clock once, so those posted in this receive stay distinct.
        long nowSeconds = new Date().getTime() / 1000L;

        // The launcher announcement needs all three conditions: it has not been shown, this is the
        // primary profile, and this app is not already the default home app.
        if (!didShowHomeAnnouncement
        && ProfileUtils.isPrimaryProfile(context)
        && !LauncherUtils.isMyAppLauncherDefault(context)) {
          // reset the default launcher
          LauncherUtils.resetPreferredLauncherAndOpenChooser(context);

          // Seconds since the epoch, reduced into positive int range; 1,700,000,000 stays as is.
          // The version announcement below takes the next id, so both stay shown.
          int notificationId = (int) (nowSeconds % Integer.MAX_VALUE);

          // Tapping opens the launcher activity with EXTRA_SET_DEFAULT set, and the id is passed
          // so that screen can clear this notification.
          Intent activationIntent = new Intent(context, NexusLauncherActivity.class);
          activationIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
          activationIntent.putExtra(LauncherUtils.EXTRA_SET_DEFAULT, true);
          activationIntent.putExtra(CommonConstants.EXTRA_NOTIFICATION_ID, notificationId);

          String title = "BatApps just got better!";
          String description = "You can now set BatApps as your default Home App. Doing so will allow the Home screen to hide or reveal features based on which profiles are enabled to provide a more secure and consistent experience.";

          // Renders the app's own icon to a bitmap for the large icon; getApplicationIcon can
          // throw NameNotFoundException, which the catch below handles.
          Bitmap bitmap = getBitmapFromDrawable(context.getPackageManager().getApplicationIcon(context.getPackageName()));

          postNotification(context, notificationId, bitmap, title, description, "Activate Now", activationIntent);

          // commit writes synchronously, so the flag is on disk before the next steps run.
          SharedPreferences.Editor editor = context.getSharedPreferences(NOTIFICATION_PREF, Context.MODE_PRIVATE).edit();
          editor.putBoolean(DID_SHOW_HOME_ANNOUNCEMENT, true);
          editor.commit();
        }

        // upgrade step-by-step with each relevant version if needed
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        if (versionCode == 1029 && ProfileUtils.isManagedProfile(context)) {
          Log.v(TAG, String.format("Upgrading to version '%s'. Enabling 'mailto://' cross profile support.", versionCode));
          ProfileUtils.enableMailToCrossProfileComponent(context);
        }

        // This if and the three else-ifs after it form one chain, so at most one of these four
        // branches runs per receive. The managed-profile branch here is tried before the
        // primary-profile announcements.
        if (versionCode == 1033 && ProfileUtils.isManagedProfile(context)) {
          Log.v(TAG, String.format("Upgrading to version '%s'. Enabling 'mailto://' cross profile support.", versionCode));
          ProfileUtils.enableMailToCrossProfileComponent(context);

          Log.v(TAG, String.format("Upgrading to version '%s'. Disabling default apps in favor of 3 free apps", versionCode));

          // These packages are hidden from the managed profile through the profile owner, one
          // setApplicationHidden call each.
          List<String> packageNamesToBlock = new ArrayList<>();

          packageNamesToBlock.add("com.android.contacts");
          packageNamesToBlock.add("com.google.android.contacts");
          packageNamesToBlock.add("com.android.documentsui");
          packageNamesToBlock.add("com.google.android.documentsui");
          packageNamesToBlock.add("com.samsung.android.contacts");
          packageNamesToBlock.add("com.sec.android.app.myfiles");

          DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
          // The admin component identifies this app as the policy owner that DevicePolicyManager
          // requires for each call.
          ComponentName adminComponentName = DeviceAdminReceiver.getComponentName(context);

          for (String packageNameToBlock : packageNamesToBlock) {
            devicePolicyManager.setApplicationHidden(adminComponentName, packageNameToBlock, true);
          }
        }
        else if (versionCode == 1033 && ProfileUtils.isPrimaryProfile(context)) {
          boolean didShowFreeAppsAnnouncement = pref.getBoolean(DID_SHOW_FREE_APPS_ANNOUNCEMENT, false);

          if (!didShowFreeAppsAnnouncement) {
            // For example, nowSeconds of 1,700,000,000 gives 1,700,000,001 here, one above the
            // launcher announcement's id.
            int notificationId = (int) ((nowSeconds + 1) % Integer.MAX_VALUE);

            String title = "BatApps just got better!";
            // The count comes from AppsManager, so the text matches the free-app limit it
            // enforces.
            String description = String.format("You can now enable up to %s apps for free.", AppsManager.getInstance(context).getAppsCountString());

            // The main button and a tap on the notification open PinAuthActivity with
            // ACTION_ACTIVATE_APP.
            Intent activateFreeAppIntent = new Intent(context, PinAuthActivity.class);
            activateFreeAppIntent.setAction(Constants.ACTION_ACTIVATE_APP);
            activateFreeAppIntent.putExtra(CommonConstants.EXTRA_NOTIFICATION_ID, notificationId);

            PackageManager packageManager = context.getPackageManager();
            Drawable drawable = packageManager.getApplicationIcon(context.getPackageName());
            Bitmap bitmap = getBitmapFromDrawable(drawable);

            postNotification(context, notificationId, bitmap, title, description, "Enable Now", activateFreeAppIntent);

            SharedPreferences.Editor editor = context.getSharedPreferences(NOTIFICATION_PREF, Context.MODE_PRIVATE).edit();
            editor.putBoolean(DID_SHOW_FREE_APPS_ANNOUNCEMENT, true);
            editor.commit();
          }
        }
        else if (versionCode == 1051 && ProfileUtils.isPrimaryProfile(context)) {
          boolean didShowSelfDestructAnnouncement = pref.getBoolean(DID_SHOW_SELF_DESTRUCT_ANNOUNCEMENT, false);

          if (!didShowSelfDestructAnnouncement) {
            int notificationId = (int) ((nowSeconds + 1) % Integer.MAX_VALUE);

            String title = "BatApps just got better!";
            String description = "We've added an optional always on status notification to quickly logout of your protected profile and a 'Self Destruct' mode in case your device gets confiscated.";

            // Starts from this package's launch intent and swaps its action for
            // ACTION_ACTIVATE_APP; this announcement passes no large icon.
            Intent launcherIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            launcherIntent.setAction(Constants.ACTION_ACTIVATE_APP);
            launcherIntent.putExtra(CommonConstants.EXTRA_NOTIFICATION_ID, notificationId);

            postNotification(context, notificationId, null, title, description, "Try Now", launcherIntent);

            SharedPreferences.Editor editor = context.getSharedPreferences(NOTIFICATION_PREF, Context.MODE_PRIVATE).edit();
            editor.putBoolean(DID_SHOW_SELF_DESTRUCT_ANNOUNCEMENT, true);
            editor.commit();
          }
        }
        else if (versionCode >= 1065 && ProfileUtils.isPrimaryProfile(context)) {
          boolean didShowMessageAnnouncement = pref.getBoolean(DID_SHOW_MESSAGES_ANNOUNCEMENT, false);

          // show the message announcement
          if (!didShowMessageAnnouncement) {
            int notificationId = (int) ((nowSeconds + 1) % Integer.MAX_VALUE);

            String title = "BatApps just got better!";
            String description = "The new 'Messages for BatApps' companion app can now hide specific text message threads when your protected profile is deactivated.";

            // The store page URL is built from the companion package name; ACTION_VIEW opens it in
            // whatever app handles that URL.
            String appPlayUrl = String.format("https://play.google.com/store/apps/details?id=%s", Constants.BATSIGNAL_PACKAGENAME);

            Intent messagesIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appPlayUrl));

            postNotification(context, notificationId, null, title, description, "Install Now", messagesIntent);

            SharedPreferences.Editor editor = context.getSharedPreferences(NOTIFICATION_PREF, Context.MODE_PRIVATE).edit();
            editor.putBoolean(DID_SHOW_MESSAGES_ANNOUNCEMENT, true);
            editor.commit();
          }
        }

        if (versionCode >= 1054 && ProfileUtils.isManagedProfile(context)) {
        }

        // enable cross profile communication with batsignal if installed in managed profile
        if (versionCode >= 1058 && ProfileUtils.isManagedProfile(context)) {
          DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
          ProfileUtils.enableBatSignalCrossProfileComponent(context, devicePolicyManager);
        }

        // configure the settings cross profile intent
        if (versionCode >= 1029 && ProfileUtils.isManagedProfile(context)) {
          DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
          ProfileUtils.configureSettingsCrossProfileIntent(context, devicePolicyManager);
        }
      }
      catch (PackageManager.NameNotFoundException e) {
        Log.d(TAG, "e = " + e);
        e.printStackTrace();
      }
    }
  }

  /**
   * Both PendingIntents use notificationId as their request code, so announcements with different
   * ids keep separate extras. FLAG_UPDATE_CURRENT replaces the extras of an existing content
   * intent with the same id. FLAG_IMMUTABLE is required for PendingIntents on Android 12 and
   * later.
   */
  private void postNotification (Context context, int notificationId, Bitmap bitmap, String title, String description, String action, Intent intent) {
    PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // An explicit intent addressed to this receiver, so the "Later" action returns to the
    // ACTION_ACTIVATE_APP_LATER branch above.
    Intent laterIntent = new Intent(context, AppUpdateReceiver.class);
    laterIntent.setAction(Constants.ACTION_ACTIVATE_APP_LATER);
    laterIntent.putExtra(CommonConstants.EXTRA_NOTIFICATION_ID, notificationId);

    PendingIntent laterPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, laterIntent, PendingIntent.FLAG_IMMUTABLE);

    // setDefaults stores a single value, so the second call replaces the first and only sound and
    // vibrate defaults remain. On Android 8 and later, the channel's importance rather than
    // setPriority decides how the notification alerts.
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, Constants.PACKAGE_NOTIFICATION_CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle(title)
        .setContentText(description)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(description))
        .setLargeIcon(bitmap)
        .setDefaults(Notification.DEFAULT_LIGHTS)
        .setOnlyAlertOnce(true)
        .setContentIntent(pendingIntent)
        .addAction(R.drawable.ic_launcher, action, pendingIntent)
        .addAction(R.drawable.ic_launcher, "Later", laterPendingIntent)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE);

    notificationBuilder.setVibrate(new long[0]);

    Notification notification = notificationBuilder.build();
    // Auto-cancel removes the notification once its content is tapped.
    notification.flags |= Notification.FLAG_AUTO_CANCEL;

    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(notificationId, notification);
  }

  /**
   * Draws the drawable at its intrinsic size into a new ARGB bitmap. The drawable must report a
   * positive intrinsic width and height, because createBitmap rejects a size of zero or less.
   */
  private static Bitmap getBitmapFromDrawable (Drawable drawable) {
    Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    // The bounds are set to fill the canvas; otherwise the drawable would draw with whatever
    // bounds it already had.
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);
    return bitmap;
  }

}
