/*
 * Keeps, as a process-wide singleton, the package names the user may use: a saved list of
 * user-chosen free apps limited by FREE_APPS_COUNT, a fixed list of default apps, and the
 * input-method packages. The free list is loaded once in the constructor and written back through
 * AppUtils after each addition. The accessors are synchronized on the instance.
 */
package com.caltaria.android.managers;

import android.content.Context;

import androidx.annotation.NonNull;

import com.caltaria.android.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AppsManager {
    public static final String TAG = AppsManager.class.getSimpleName();

    private static AppsManager instance;

    /**
     * Limit checked by freeAppAvailable and spelled out as a word by getAppsCountString.
     */
    private final int FREE_APPS_COUNT = 3;

    private Context mContext;

    private List<String> mFreeAppsList;

    private List<String> mDefaultAppsList;

    private HashSet<String> mTransparentDefaultsList;

    protected AppsManager(Context context){
        mContext = context;
        mFreeAppsList = AppUtils.getSavedFreeAppsList(context);

        var defaultApps = AppUtils.getDefaultAppsPackageNames();
        mDefaultAppsList = new ArrayList<>(defaultApps);
        mTransparentDefaultsList = AppUtils.getInputMethodPackageNames(context);
    }

    public static AppsManager getInstance(Context context) {
        if (instance == null) {
            // The application context is stored, so the singleton does not keep the caller's
            // Activity alive.
            instance = new AppsManager(context.getApplicationContext());
        }

        return instance;
    }

    public synchronized boolean freeAppAvailable()
    {
        // With two apps saved, 2 < 3 gives true; with three saved it gives false.
        return mFreeAppsList.size() < FREE_APPS_COUNT;
    }

    public synchronized void addFreeApp(String packageName)
    {
        // Appends without checking the limit or duplicates, then saves the whole list.
        mFreeAppsList.add(packageName);
        AppUtils.saveFreeAppsList(mContext, mFreeAppsList);
    }

    public synchronized List<String> getFreeAppsList()
    {
        // Returns the same list object the manager mutates and saves, not a copy.
        return mFreeAppsList;
    }

    public synchronized boolean isFreeApp(String packageName)
    {
        if (mFreeAppsList != null) {
            for (String freeApp : mFreeAppsList) {
                // Package names are matched ignoring case.
                if (freeApp.equalsIgnoreCase(packageName))
                    return true;
            }
        }

        return false;
    }

    public synchronized List<String> getDefaultAppsList()
    {
        return mDefaultAppsList;
    }

    public synchronized HashSet<String> getTransparentDefaultAppsPackageNames()
    {
        return mTransparentDefaultsList;
    }

    public synchronized List<String> getEnabledAppsList() {
        // Builds a new list with the free apps first and then the defaults; a package in both
        // lists appears twice.
        return Stream.of(getFreeAppsList(), getDefaultAppsList())
                .flatMap(List::stream)
                .collect(Collectors.toList());
    }

    @NonNull
    public String getAppsCountString()
    {
        // FREE_APPS_COUNT is 3, so this returns "three"; the other branches apply only if the
        // constant changes.
        switch (FREE_APPS_COUNT)
        {
            case 3:
                return "three";
            case 2:
                return "two";
            case 1:
                return "one";
            default:
                return "";

        }
    }

}
