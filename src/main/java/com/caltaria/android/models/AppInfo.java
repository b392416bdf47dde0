/*
 * Describes one app package for display: its label and optional launcher label, a badged icon,
 * flags for installed, suggested, system and Tor state, and any PurchaseInfo linked to it. The
 * constructor reads these from an ApplicationInfo through the PackageManager, and setLauncherName
 * and updateInstalledState refresh them later. Icons are built with LauncherIcons using the
 * context from BatphoneApplication, so that context must exist before an AppInfo is created.
 * Equality and hashing use the package name alone, while sorting uses getName.
 */
package com.caltaria.android.models;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Process;

import com.android.launcher3.graphics.LauncherIcons;
import com.caltaria.android.R;
import com.caltaria.android.services.BatphoneApplication;
import com.google.firebase.firestore.PropertyName;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AppInfo implements Comparable<AppInfo>
{
    private Drawable icon;
    /**
     * Built from icon on the first getTorIcon call and reused afterwards, so it keeps the icon as
     * it was at that moment.
     */
    private Drawable torBadgedIcon;
    String installUrl;

    boolean isSuggested = false;
    boolean isInstalled = false;
    boolean isTorEnabled = false;

    @PropertyName("name")
    @SerializedName("name")
    private String name;
    @PropertyName("launcherName")
    @SerializedName("launcherName")
    private String launcherName;
    @PropertyName("packageName")
    @SerializedName("packageName")
    private String packageName;

    /**
     * Starts true and is overwritten from the flags in the constructor; a false value makes
     * isSuggested return true.
     */
    @PropertyName("isSystem")
    @SerializedName("isSystem")
    boolean isSystem = true;

    public PurchaseInfo purchaseInfo;

    public AppInfo(ApplicationInfo info, PackageManager pm, boolean isInstalled, boolean isSuggested)
    {
        this.packageName = info.packageName;
        this.name = info.loadLabel(pm).toString();
        this.isInstalled = isInstalled;
        this.isSuggested = isSuggested;
        this.isSystem = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        this.icon = loadIcon(info, pm);
    }

    public String getName() {
        // The app's own package is always labeled Settings, ignoring both label fields.
        if (this.getPackageName().equalsIgnoreCase(BatphoneApplication.getContext().getPackageName())){
            return "Settings";
        }
        // A label found by setLauncherName takes priority over the application label read in the
        // constructor.
        return (launcherName != null? launcherName : name);
    }

    public void setLauncherName(PackageManager pm){
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        // With no launch intent or no resolving activity, launcherName keeps its previous value.
        if (launchIntent != null) {
            List<ResolveInfo> activities = pm.queryIntentActivities(launchIntent, 0);
            if (activities != null && !activities.isEmpty()) {
                launcherName = activities.get(0).activityInfo.loadLabel(pm).toString();
            }
        }
    }

    public Drawable getIcon()
    {
        return this.icon;
    }

    public Drawable getTorIcon(){
        return getTorIcon(BatphoneApplication.getContext());
    }

    public Drawable getTorIcon(Context context) {
        if (this.torBadgedIcon == null) {
            // The ic_tor_logo badge is added on top of icon, which already carries the
            // badge_batapps badge from loadIcon.
            Bitmap icon = LauncherIcons.createBadgedIconBitmap(this.icon,
                    R.drawable.ic_tor_logo, Process.myUserHandle(), context,
                    Build.VERSION_CODES.O);
            torBadgedIcon = new BitmapDrawable(context.getResources(), icon);
    }
        return this.torBadgedIcon;
    }

    public void setIsTorEnabled(boolean b)
    {
        this.isTorEnabled = b;
    }

    public boolean getIsTorEnabled()
    {
        return this.isTorEnabled;
    }

    public String getPackageName()
    {
        return this.packageName;
    }

    public boolean isSuggested() {
        // Any non-system app counts as suggested; a system app with isSuggested false returns
        // false.
        return this.isSuggested || !this.isSystem;
    }

    public boolean isSystem() {
        return this.isSystem;
    }

    public void updateInstalledState(PackageManager pm, boolean isInstalled) {
        this.isInstalled = isInstalled;
        try {
            // If the package cannot be found, the exception is printed and the previous icon
            // stays, so only the installed flag changes.
            this.icon = loadIcon(pm.getApplicationInfo(packageName, 0),
                    BatphoneApplication.getContext().getPackageManager());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof AppInfo) {
            AppInfo p = (AppInfo)o;
            // Labels, icons and flags are ignored, so two entries for the same package are equal,
            // matching hashCode.
            return this.packageName.equals(p.packageName);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Equal entries share a package name, so they share this hash too.
        return java.util.Objects.hashCode(packageName);
    }

    private BitmapDrawable loadIcon(ApplicationInfo info, PackageManager pm) {
        Context context = BatphoneApplication.getContext();
        Bitmap icon = LauncherIcons.createBadgedIconBitmap(info.loadUnbadgedIcon(pm),
                R.drawable.badge_batapps, Process.myUserHandle(), context,
                Build.VERSION_CODES.O);
        return new BitmapDrawable(context.getResources(), icon);
    }

    public void updatePurchaseInfo(PurchaseInfo purchaseInfo){
        this.purchaseInfo = purchaseInfo;
    }

    @Override
    public int compareTo(AppInfo a) {
        // String.compareTo compares character codes, so 'Zoom' sorts before 'alarm', and the app's
        // own package sorts as 'Settings'.
        return getName().compareTo(a.getName());
    }

}
