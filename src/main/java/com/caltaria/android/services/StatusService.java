/*
 * Runs as a device-admin service that owns the ongoing status notification and a set of runtime
 * broadcast receivers. onCreate creates both notification channels, then registers the
 * package-added receiver and the status receiver. Each onStartCommand reads a preference and
 * either moves the service to the foreground with the status notification or drops it. The status
 * receiver cancels a notification by ID on request and logs the user out through AuthManager on
 * screen off (when enabled) or on shutdown. The startService helper also sets a static flag on
 * AppsInstalledReceiver, which is shared process-wide.
 */
package com.caltaria.android.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DeviceAdminService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.caltaria.android.R;
import com.caltaria.android.common.CommonConstants;
import com.caltaria.android.crossprofile.PrimaryToProtectedActivity;
import com.caltaria.android.managers.AuthManager;
import com.caltaria.android.ui.settings.ManagedProfileSettingsFragment;
import com.caltaria.android.ui.settings.ProfileSettingsActivity;
import com.caltaria.android.utils.DebugUtils;

public class StatusService extends DeviceAdminService {

    private static final String TAG = StatusService.class.getSimpleName();

    /**
     * Every startForeground call uses this ID, so showing the notification again replaces it
     * rather than adding a second one.
     */
    private final static int STATUS_NOTIFICATION_ID = 1;

    /**
     * Built once in getStatusNotification; its two actions are added only then, and later calls
     * change just the title and text.
     */
    private NotificationCompat.Builder mNotifyBuilder;
    private Notification mNotification;
    private BroadcastReceiver mAppsInstallReceiver;

    /**
     * One receiver instance is registered under three filters in initStatusReceiver, and the
     * single unregisterReceiver call in onDestroy removes all three.
     */
    private BroadcastReceiver mStatusReceiver = new BroadcastReceiver ()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Log.v(TAG, String.format("onReceive(%s)", action));

            // Any exception is printed and swallowed so that one bad broadcast cannot crash the
            // process. This includes the NullPointerException thrown when an intent has no action.
            try
            {
                if (action.equals(Constants.ACTION_ACTIVATE_APP_LATER))
                {
                    // With a default of 0 and the > 0 check, a missing extra or a non-positive ID
                    // cancels nothing; ID 7 cancels this app's notification 7.
                    int pushNotifyId = intent.getIntExtra(CommonConstants.EXTRA_NOTIFICATION_ID, 0);

                    if (pushNotifyId > 0)
                    {
                        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        nm.cancel(pushNotifyId);
                    }
                }
                else if (action.equals(Intent.ACTION_SCREEN_OFF))
                {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // Screen-off logout is opt-in: the preference defaults to false, so nothing
                    // happens until the user enables it.
                    if (prefs.getBoolean(ManagedProfileSettingsFragment.SCREEN_LOGOUT_KEY, false)) {
                        AuthManager.getInstance().logout(context, Constants.EXTRA_SOURCE_SCREEN);
                    }
                }
                else if (action.equals(Intent.ACTION_SHUTDOWN))
                {
                    AuthManager.getInstance().logout(context, Constants.EXTRA_SOURCE_DEVICE_SHUTDOWN);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate ()
    {
        super.onCreate();

        Log.v(TAG, "onCreate()");

        // Channels are created first, so they exist before onStartCommand (which runs after
        // onCreate) calls startForeground with a notification on the status channel.
        createPackagesNotificationChannel();
        createStatusNotificationChannel();

        DebugUtils.postNotification(this, "App Service", "App install service created at %s for profile !(%s)", true, true);

        initAppReceiver();
        initStatusReceiver();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // The preference is read on every start, so calling startService again after it changes
        // shows or hides the notification. It defaults to shown.
        if (isStatusNotificationEnabled())
            showLogoutNotification();
        else
            hideLogoutNotification();

        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, which does no harm because it is not read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy ()
    {
        Log.v(TAG, "onDestroy()");

        DebugUtils.postNotification(this, "App Service", "App install service destroyed at %s for profile !(%s)", true, true);

        super.onDestroy();

        unregisterReceiver(mAppsInstallReceiver);
        unregisterReceiver(mStatusReceiver);
    }

    private void initAppReceiver ()
    {
        if (mAppsInstallReceiver == null)
            mAppsInstallReceiver = new AppsInstalledReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // The package scheme is required because ACTION_PACKAGE_ADDED intents carry package: data,
        // and a filter with no scheme matches only intents that have no data.
        filter.addDataScheme("package");
        registerReceiver(mAppsInstallReceiver, filter);
    }

    private void initStatusReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.ACTION_ACTIVATE_APP_LATER);

        // Once the filter has a MIME type, only ACTION_ACTIVATE_APP_LATER intents typed text/plain
        // match. The exception cannot occur for this fixed, well-formed type, so the catch is
        // empty.
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        try
        {
            filter.addDataType("text/plain");
        }
        catch (IntentFilter.MalformedMimeTypeException e){}

        registerReceiver(mStatusReceiver, filter);

        // Screen-off broadcasts reach only receivers registered at runtime, which is why these
        // filters are registered here.
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mStatusReceiver, filter);

        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SHUTDOWN);
        registerReceiver(mStatusReceiver, filter);
    }

    public static void startService (Context context)
    {
        startService(context, false);
    }

    public static void startService (Context context, boolean ignoreAppNotifications)
    {
        // The flag is set before the service starts so that AppsInstalledReceiver sees it for
        // later broadcasts; the no-argument overload passes false.
        AppsInstalledReceiver.mIgnoreAppBroadcasts = ignoreAppNotifications;

        DebugUtils.postNotification(context, "App Service", "startService() called at %s for profile !(%s)", true, true);

        try
        {
            Intent intent = new Intent();
            intent.setClass(context, StatusService.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // startService can throw, for example when background starts are not allowed. The
            // failure is printed and shown as a toast instead of propagating.
            context.startService(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            Toast.makeText(context, "Failed to start StatusService!", Toast.LENGTH_SHORT).show();
        }
    }

    public static void stopService (Context context)
    {
        try
        {
            Intent intent = new Intent();
            intent.setClass(context, StatusService.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.stopService(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            Toast.makeText(context, "Failed to stop StatusService", Toast.LENGTH_SHORT).show();
        }
    }

    private void createStatusNotificationChannel()
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        String name = getString(R.string.app_name);
        String description = getString(R.string.app_description);

        int importance = NotificationManager.IMPORTANCE_LOW;//Low notification importance: shows everywhere, but is not intrusive.

        NotificationChannel channel = new NotificationChannel(Constants.STATUS_NOTIFICATION_CHANNEL_ID, name, importance);
        channel.setDescription(description);
        // Lights, vibration, sound and badge are all off, so the ongoing notification never
        // alerts.
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setSound(null, null);
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET); // not visible in lockscreen

        // Creating an existing channel ID again on a later onCreate does not add a duplicate
        // channel.
        notificationManager.createNotificationChannel(channel);
    }

    private void createPackagesNotificationChannel()
    {
        CharSequence name = "BatApps";
        String description = "Notifications regarding newly available applications and subscriptions.";
        // High importance lets new-package notifications appear as heads-up alerts, unlike the
        // silent status channel.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(Constants.PACKAGE_NOTIFICATION_CHANNEL_ID, name, importance);
        channel.setDescription(description);
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    private boolean isStatusNotificationEnabled ()
    {
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        return sPrefs.getBoolean(ManagedProfileSettingsFragment.STATUS_NOTIFICATION_KEY, true);
    }

    private void showLogoutNotification ()
    {
        String title = getString(R.string.logout_notification_title);
        // A null content leaves a notification that shows only the title.
        mNotification = getStatusNotification(title, null);
        startForeground(STATUS_NOTIFICATION_ID, mNotification);
    }

    private void showLogoutNotification (String appStatus)
    {
        String title = getString(R.string.logout_notification_title);
        mNotification = getStatusNotification(title, appStatus);
        startForeground(STATUS_NOTIFICATION_ID, mNotification);
    }

    private void hideLogoutNotification ()
    {
        // Passing true also removes the notification, not just the foreground state.
        stopForeground(true);
    }

    private Notification getStatusNotification (String title, String content)
    {
        if (mNotifyBuilder == null)
        {
            mNotifyBuilder = getStatusNotificationBuilder(this);
        }

        mNotifyBuilder.setContentTitle(title);
        mNotifyBuilder.setContentText(content);

        mNotification =  mNotifyBuilder.build();
        return mNotification;
    }

    private NotificationCompat.Builder getStatusNotificationBuilder (Context context)
    {
        // On systems with notification channels, setPriority is ignored and the status channel's
        // low importance applies.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        builder.setChannelId(Constants.STATUS_NOTIFICATION_CHANNEL_ID);
        builder.setOngoing(true); // this makes notification not dismissable
        builder.setTicker(null);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // The logout action opens PrimaryToProtectedActivity with ACTION_DISABLE under
        // CUSTOM_ACTION, in a fresh task because of CLEAR_TASK.
        Intent disableIntent = new Intent(context, PrimaryToProtectedActivity.class);
        disableIntent.putExtra(Constants.CUSTOM_ACTION, Constants.ACTION_DISABLE);
        disableIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // FLAG_UPDATE_CURRENT replaces the extras of any existing PendingIntent that matches this
        // intent, so the current CUSTOM_ACTION value is delivered.
        PendingIntent pendingDisableIntent =
                PendingIntent.getActivity(context, 0, disableIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.addAction(R.drawable.ic_launcher, context.getString(R.string.logout_title), pendingDisableIntent);

        // The settings action uses the package's launcher intent, falling back to
        // ProfileSettingsActivity when the package has no launcher activity.
        Intent resultIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        if (resultIntent == null)
            resultIntent = new Intent(context, ProfileSettingsActivity.class);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(R.drawable.ic_launcher, context.getString(R.string.action_settings), resultPendingIntent);

        // Tapping the notification body fires the same PendingIntent as the settings action.
        builder.setContentIntent(resultPendingIntent);

        return builder;
    }
}
