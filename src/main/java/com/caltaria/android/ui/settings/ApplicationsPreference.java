/*
 * Shows a list of apps as a four-column grid of icons and names inside one settings row. The list
 * lives in an inner RecyclerView adapter. setAppsList creates that adapter on its first call, and
 * onBindViewHolder attaches it to the layout's grid each time the row is bound.
 * setShouldDisableView passes the enabled state to the adapter, which dims icons and drops taps
 * while disabled; otherwise taps reach the registered AppsClickListener. getAppsList and removeApp
 * use the adapter without a null check, so setAppsList has to run before them.
 */
package com.caltaria.android.ui.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caltaria.android.R;
import com.caltaria.android.models.AppInfo;

import java.util.List;

public class ApplicationsPreference extends Preference {
    public final static String INSTALLED_APPLICATIONS_KEY = "applications_installed";
    public final static String PENDING_APPLICATIONS_KEY = "applications_pending";
    public final static String SUGGESTED_APPLICATIONS_KEY = "applications_suggested";
    public final static String OTHER_APPLICATIONS_KEY = "applications_others";

    private AppsRecyclerViewAdapter mAppsAdapter;

    public ApplicationsPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAdapter();
    }

    public ApplicationsPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
        initAdapter();
    }

    public ApplicationsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAdapter();
    }

    public ApplicationsPreference(Context context) {
        super(context);
        initAdapter();
    }

    /**
     * Sets the layout that holds the grid and makes the row itself non-selectable, so only the
     * grid items respond to taps. The adapter is created in setAppsList, not here.
     */
    public void initAdapter() {
        setLayoutResource(R.layout.preference_applications);
        setSelectable(false);
    }

    /**
     * The three-argument overload runs first, so the adapter exists by the time the listener is
     * attached.
     */
    public void setAppsList(List<AppInfo> appsList, boolean showTorBadges, boolean isUIEnabled, AppsClickListener clickListener) {
        setAppsList(appsList, showTorBadges, isUIEnabled);
        mAppsAdapter.setClickListener(clickListener);
    }

    /**
     * The adapter keeps the given list itself rather than a copy, so removeApp also shrinks the
     * caller's list. On later calls only the list is swapped and the grid redrawn; showTorBadges
     * and isUIEnabled keep their first-call values.
     */
    public void setAppsList(List<AppInfo> appsList, boolean showTorBadges, boolean isUIEnabled) {
        if (mAppsAdapter == null){
            mAppsAdapter = new AppsRecyclerViewAdapter(getContext(), appsList, showTorBadges, isUIEnabled);
        } else {
            mAppsAdapter.mAppsList = appsList;
            mAppsAdapter.notifyDataSetChanged();
        }
    }

    public List<AppInfo> getAppsList() {
        return this.mAppsAdapter.getItemsList();
    }

    public AppInfo removeApp(int pos) {
        return this.mAppsAdapter.remove(pos);
    }

    /**
     * This only flips the item's state; nothing is redrawn until refresh or another notification
     * runs.
     */
    public void updateTorStateForItemAt(int itemPos) {
        if (mAppsAdapter != null)
            this.mAppsAdapter.updateTorStateForItemAt(itemPos);
    }

    public void refresh() {
        if (mAppsAdapter != null)
            this.mAppsAdapter.notifyDataSetChanged();
    }

    /**
     * Disabling the view also disables the adapter. Before setAppsList has created the adapter,
     * this reaches only the superclass, and the adapter later starts from its isUIEnabled
     * argument.
     */
    @Override
    public void setShouldDisableView(boolean shouldDisableView) {
        super.setShouldDisableView(shouldDisableView);
        if (mAppsAdapter != null)
            this.mAppsAdapter.setEnabled(!shouldDisableView);
    }

    /**
     * Runs on every bind, so a reused row view gets a fresh four-column layout manager and this
     * preference's adapter. With nested scrolling off, the grid does not take part in nested
     * scrolling with the settings list around it.
     */
    @Override
    public void onBindViewHolder(PreferenceViewHolder viewHolder) {
        super.onBindViewHolder(viewHolder);
        RecyclerView appsGridView = (RecyclerView)viewHolder.findViewById(R.id.gridView);
        if (appsGridView != null) {
            appsGridView.setLayoutManager(new GridLayoutManager(getContext(), 4));
            appsGridView.setAdapter(mAppsAdapter);
            appsGridView.setNestedScrollingEnabled(false);
        }
    }

    public class AppsRecyclerViewAdapter extends RecyclerView.Adapter<AppsRecyclerViewAdapter.ViewHolder> {
        private boolean mShowTorBadges;
        private boolean mIsUIEnabled;
        private List<AppInfo> mAppsList;
        private LayoutInflater mInflater;
        private AppsClickListener mClickListener;

        // data is passed into the constructor
        AppsRecyclerViewAdapter(Context context, List<AppInfo> data, boolean showTorBadges, boolean uiEnabled) {
            this.mInflater = LayoutInflater.from(context);
            this.mAppsList = data;
            this.mShowTorBadges = showTorBadges;
            this.mIsUIEnabled = uiEnabled;
        }

        public void setEnabled(boolean isEnabled) {
            this.mIsUIEnabled = isEnabled;
            notifyDataSetChanged();
        }

        //get the number of items in the list from which RecyclerView will need to generate the layout.
        @Override
        public int getItemCount() {
            return this.mAppsList.size();
        }

        //inflate the app element layout, instantiate ViewHolder objects
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = this.mInflater.inflate(R.layout.application_grid_item, parent, false);
            ImageView imgView = view.findViewById(R.id.app_icon);
            // Clears any color filter on the icon view so app icons draw in their own colors.
            imgView.setColorFilter(null);

            return new AppsRecyclerViewAdapter.ViewHolder(view); // Instantiate the ViewHolder object and pass in the layout file and the parent view that will contain the new layout
        }

        //display data from the adapter
        @Override
        public void onBindViewHolder(AppsRecyclerViewAdapter.ViewHolder holder, int position) {
            AppInfo appInfo = mAppsList.get(position);
            // The Tor icon is used only when badges are on and the app is Tor-enabled; in every
            // other case the plain icon is shown.
            if (mShowTorBadges && appInfo.getIsTorEnabled()) {
                holder.appIconImageView.setImageDrawable(appInfo.getTorIcon());
            } else {
                holder.appIconImageView.setImageDrawable(appInfo.getIcon());
            }

            holder.appNameTextView.setText(appInfo.getName());
            // The enabled state is applied on every bind because a recycled holder may still carry
            // another item's state.
            holder.setEnabled(this.mIsUIEnabled);
        }

        //stores lookups to the layout view
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            LinearLayout appView;
            TextView appNameTextView;
            ImageView appIconImageView;

            ViewHolder(View itemView) {
                super(itemView);
                appView = itemView.findViewById(R.id.app_view);
                appNameTextView = itemView.findViewById(R.id.app_name);
                appIconImageView = itemView.findViewById(R.id.app_icon);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // Taps are dropped while disabled or before a listener is set. The haptic flags
                // make the vibration play even when haptics are off globally or on the view.
                if (mIsUIEnabled && mClickListener != null) {
                    view.performHapticFeedback(
                            HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING | HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
                    mClickListener.onAppClick(ApplicationsPreference.this, getAdapterPosition());
                }
            }

            public void setEnabled(boolean isEnabled) {
                appView.setEnabled(isEnabled);
                appNameTextView.setEnabled(isEnabled);
                appIconImageView.setEnabled(isEnabled);
                // Disabled icons are drawn at alpha 127 of 255, about half opacity. This relies on
                // onBindViewHolder having set the drawable before calling here.
                if (isEnabled) {
                    appIconImageView.getDrawable().setAlpha(255);
                } else {
                    appIconImageView.getDrawable().setAlpha(127);
                }
            }
        }

        // allows clicks events to be caught
        void setClickListener(AppsClickListener itemClickListener) {
            this.mClickListener = itemClickListener;
        }

        // convenience method for getting data at click position
        AppInfo getItem(int id) {
            return mAppsList.get(id);
        }

        List<AppInfo> getItemsList() {
            return this.mAppsList;
        }

        public AppInfo remove(int pos) {
            AppInfo appInfo = this.mAppsList.remove(pos);
            if (appInfo != null) {
                // notifyItemRemoved updates just the removed row instead of redrawing the whole
                // grid.
                this.notifyItemRemoved(pos);
            }
            return appInfo;
        }

        void updateTorStateForItemAt(int itemPos) {
            AppInfo appInfo = this.mAppsList.get(itemPos);
            //trick to reload the icon and the status value
            appInfo.getTorIcon(ApplicationsPreference.this.getContext());
            // Flipping the flag, for example from true to false, makes the next bind pick the
            // plain icon instead of the Tor icon when badges are shown.
            appInfo.setIsTorEnabled(!appInfo.getIsTorEnabled());
        }
    }

    // receives clicks on the app items
    public interface AppsClickListener {
        void onAppClick(ApplicationsPreference appsPreference, int position);
    }
}
