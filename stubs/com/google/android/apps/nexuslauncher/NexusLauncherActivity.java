// Stand-in for the home screen program (a whole launcher is not rebuilt here): a HOME activity that
// applies a "set as default" request and shows an empty home.
package com.google.android.apps.nexuslauncher;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.caltaria.android.common.managers.AnalyticsManager;
import com.caltaria.android.common.utils.LauncherUtils;

public class NexusLauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
        LauncherUtils.setDefaultIfRequested(this);
        AnalyticsManager.getInstance().logLauncherCreated();
    }
}
