/*
 * Builds a search box over the titles of the policy screen's preferences. onCreateView inflates
 * policy_management_preferences through a new PreferenceManager and collects every non-null title
 * depth-first into mTitles. It then stacks an EditText above a ListView whose ArrayAdapter holds a
 * copy of those titles. After each edit, showMatches refills the adapter with the titles that
 * contain the typed text, ignoring case.
 */
package com.zalnevik.testdpc.search;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import com.caltaria.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the titles of the policy screen's preferences and lists those that match what is typed.
 */
public class PolicySearchFragment extends Fragment {
    /**
     * The full title list, kept apart from the adapter's contents so each filter starts again from
     * every title.
     */
    private final List<String> mTitles = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    public static PolicySearchFragment newInstance() {
        return new PolicySearchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cleared first because onCreateView can run again for the same fragment instance, which
        // would otherwise add every title twice.
        mTitles.clear();
        addTitles(new PreferenceManager(getActivity())
                .inflateFromResource(getActivity(), R.xml.policy_management_preferences, null));

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText searchField = new EditText(getActivity());
        searchField.setHint("Search policies");
        ListView results = new ListView(getActivity());
        // The adapter gets its own copy because ArrayAdapter.clear empties the list it was given.
        // Passing mTitles directly would let the first search wipe the source list.
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<>(mTitles));
        results.setAdapter(mAdapter);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // afterTextChanged runs once the edit is applied, so s is the whole current text
                // of the field.
                showMatches(s.toString());
            }
        });
        layout.addView(searchField);
        layout.addView(results);
        return layout;
    }

    /**
     * Recurses into nested groups, so a category's title is added before the titles inside it. A
     * preference without a title is skipped, but its children are still visited.
     */
    private void addTitles(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference.getTitle() != null) {
                mTitles.add(preference.getTitle().toString());
            }
            if (preference instanceof PreferenceGroup) {
                addTitles((PreferenceGroup) preference);
            }
        }
    }

    private void showMatches(String query) {
        mAdapter.clear();
        for (String title : mTitles) {
            // This is a substring test on lower-cased text. An empty query matches every title, so
            // clearing the field shows the full list again. For example, "id" matches a title
            // "Caller ID".
            if (title.toLowerCase().contains(query.toLowerCase())) {
                mAdapter.add(title);
            }
        }
    }
}
