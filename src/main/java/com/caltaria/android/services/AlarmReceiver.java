/*
 * Broadcast receiver that acts on two actions from Constants. ACTION_DISABLE logs the user out
 * through AuthManager, tagged with the timeout source, and ACTION_SELF_DESTRUCT wipes managed data
 * through UIUtils. Any other action is only logged. enableComponent switches this receiver on in
 * the package manager without killing the running app.
 */
package com.caltaria.android.services;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.caltaria.android.managers.AuthManager;
import com.caltaria.android.ui.UIUtils;

public class AlarmReceiver extends BroadcastReceiver {
  private static String TAG = "AlarmReceiver";

  @Override
  public void onReceive (Context context, Intent intent) {
    Log.d(TAG, String.format("onReceive(%s)", intent.getAction()));

    if (Constants.ACTION_DISABLE.equals(intent.getAction())) {
      AuthManager.getInstance().logout(context, Constants.EXTRA_SOURCE_TIMEOUT);
    }
    else if (Constants.ACTION_SELF_DESTRUCT.equals(intent.getAction())) {
        UIUtils.wipeManagedData(context);
    }
  }


  /**
   * Sets the enabled state explicitly, which overrides the manifest default; DONT_KILL_APP keeps
   * the calling process alive while the component state changes.
   */
  protected static void enableComponent (Context context) {
    ComponentName componentName = new ComponentName(context, AlarmReceiver.class);

    context.getPackageManager().setComponentEnabledSetting(componentName,
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        PackageManager.DONT_KILL_APP);
  }


}
