package com.zalnevik.testdpc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.zalnevik.testdpc.provision.PostProvisioningTask;

/**
 * The app's device admin. When the profile is provisioned it runs the post-provisioning steps and
 * opens the screen that follows them.
 */
public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {

    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), DeviceAdminReceiver.class);
    }

    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        PostProvisioningTask task = new PostProvisioningTask(context);
        task.performPostProvisioningOperations(intent);
        Intent launchIntent = task.getPostProvisioningLaunchIntent(intent);
        if (launchIntent != null) {
            context.startActivity(launchIntent);
        }
    }
}
