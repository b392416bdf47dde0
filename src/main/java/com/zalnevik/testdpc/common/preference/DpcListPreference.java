package com.zalnevik.testdpc.common.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

/** A list preference that MessagesFragment opens with its own icon list dialog. */
public class DpcListPreference extends ListPreference {
    public DpcListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
