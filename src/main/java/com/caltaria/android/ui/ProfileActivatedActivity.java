/*
 * Activity without a layout of its own; on creation it only shows the activate dialog through
 * UIUtils.
 */
package com.caltaria.android.ui;

import android.app.Activity;
import android.os.Bundle;

public class ProfileActivatedActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UIUtils.showActivateDialog(this);
    }
}
