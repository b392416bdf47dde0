/*
 * Inserts a MessageArea text view as the first child of the layout at construction, ahead of the
 * children inflated from XML, and exposes it through the SecurityMessageDisplay field. The message
 * area clears its text after the configured timeout. The important flag is ignored, and the
 * bouncer calls only toggle visibility.
 */
package com.caltaria.android.ui.keyguard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The PIN area: a message line above the entry views its XML gives.
 */
public class KeyguardPINView extends LinearLayout {
    public final SecurityMessageDisplay mSecurityMessageDisplay;

    public KeyguardPINView(Context context, AttributeSet attrs) {
        super(context, attrs);
        MessageArea messageArea = new MessageArea(context);
        // Index 0 places it before the XML children. Those children are added after the
        // constructor returns, so they follow it.
        addView(messageArea, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mSecurityMessageDisplay = messageArea;
    }

    /** A text line that shows security messages, cleared after the timeout when one is set. */
    static class MessageArea extends TextView implements SecurityMessageDisplay {
        private final Runnable mClear = () -> setText(null);
        private int mTimeoutMs = 0;

        MessageArea(Context context) {
            super(context);
        }

        @Override
        public void setMessage(CharSequence msg, boolean important) {
            setText(msg);
            // Any pending clear is cancelled first, so an earlier message's timer cannot wipe this
            // one. With a timeout of 1000, a second message set at 800 ms stays until 1800 ms.
            removeCallbacks(mClear);
            // A zero or negative timeout keeps the message until it is replaced.
            if (mTimeoutMs > 0) {
                postDelayed(mClear, mTimeoutMs);
            }
        }

        @Override
        public void setMessage(int resId, boolean important) {
            setMessage(getContext().getText(resId), important);
        }

        @Override
        public void setMessage(int resId, boolean important, Object... formatArgs) {
            setMessage(getContext().getString(resId, formatArgs), important);
        }

        @Override
        public void setTimeout(int timeoutMs) {
            mTimeoutMs = timeoutMs;
        }

        @Override
        public void showBouncer(int duration) {
            // The duration is unused, and INVISIBLE still keeps the line's space in the layout.
            setVisibility(VISIBLE);
        }

        @Override
        public void hideBouncer(int duration) {
            setVisibility(INVISIBLE);
        }
    }
}
