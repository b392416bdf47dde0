// Stand-in for the setup wizard library's GlifLayout (not served by any registry here):
// a vertical layout with a header text above the children its XML gives.
package com.android.setupwizardlib;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GlifLayout extends LinearLayout {
    private final TextView mHeaderTextView;

    public GlifLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mHeaderTextView = new TextView(context);
        mHeaderTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        addView(mHeaderTextView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setHeaderText(CharSequence title) {
        mHeaderTextView.setText(title);
    }

    public TextView getHeaderTextView() {
        return mHeaderTextView;
    }
}
