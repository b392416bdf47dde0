package com.caltaria.android.common.ui;

import android.app.Activity;

/**
 * A stub HOME activity that is briefly enabled so the system shows the HOME chooser.
 */
public class FakeLauncherActivity extends Activity {}
