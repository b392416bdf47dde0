/*
 * Renders each package name through the base ArrayAdapter row, then overwrites the row's text view
 * with the app label and a start-side icon looked up at bind time. When the lookup fails, the raw
 * package name is shown instead.
 */
package com.zalnevik.testdpc.common;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.caltaria.android.R;

import java.util.List;

/**
 * Lists packages by label and icon. For uninstalled packages the lookup includes packages not
 * installed for this user.
 */
public class AppInfoArrayAdapter extends ArrayAdapter<String> {
    private final int mTextViewId;
    private final boolean mUninstalledPackages;

    public AppInfoArrayAdapter(Activity context, int textViewId, List<String> packages, boolean uninstalledPackages) {
        super(context, R.layout.app_info_row, textViewId, packages);
        mTextViewId = textViewId;
        mUninstalledPackages = uninstalledPackages;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates app_info_row or reuses convertView and sets the package name
        // as text first, and the lookup below then replaces it.
        View view = super.getView(position, convertView, parent);
        TextView textView = view.findViewById(mTextViewId);
        PackageManager pm = getContext().getPackageManager();
        String packageName = getItem(position);
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName,
                    mUninstalledPackages ? PackageManager.MATCH_UNINSTALLED_PACKAGES : 0);
            Drawable icon = pm.getApplicationIcon(info);
            int size = textView.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
            // setCompoundDrawablesRelative draws with the drawable's own bounds, and the system
            // app icon size gives every row an icon of the same size.
            icon.setBounds(0, 0, size, size);
            textView.setText(pm.getApplicationLabel(info));
            textView.setCompoundDrawablesRelative(icon, null, null, null);
        } catch (PackageManager.NameNotFoundException e) {
            // The fallback applies, for example, when the package is gone or is installed for no
            // user while the uninstalled flag is off.
            textView.setText(packageName);
        }
        return view;
    }
}
