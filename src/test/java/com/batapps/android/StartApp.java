/*
 * Starts the app's launcher entry under Robolectric and checks which activity it starts next.
 */
package com.batapps.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** Starts the app as the launcher would, and prints the screen it went to (README's start command). */
public class StartApp extends AppTestCase {
    @Test
    public void startFromLauncher() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> icons = app.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(1, icons.size());
        ResolveInfo icon = icons.get(0);
        // An activity-alias names its real activity in targetActivity; a plain activity leaves
        // that null, so its own name is used.
        String target = icon.activityInfo.targetActivity != null ? icon.activityInfo.targetActivity : icon.activityInfo.name;
        System.out.println("Launcher icon: " + icon.activityInfo.name + " -> " + target);

        // setup() runs create, start, post-create, resume and visible, so a redirect made in any
        // of these has already been recorded.
        Activity activity = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), launcher).setup().get();
        // This is null when nothing was started, and the next line then throws before the
        // assertion is reached.
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("Went to: " + next.getComponent().getClassName());
        assertEquals("com.zalnevik.testdpc.SetupManagementActivity", next.getComponent().getClassName());
    }
}
