package com.caltaria.android.ui.keyguard;

/**
 * Used for communicating with the security view to display a status.
 */

public interface SecurityMessageDisplay {
    /**
     * Each overload takes text directly or by resource id, plus an importance flag.
     */
    void setMessage(CharSequence msg, boolean important);
    void setMessage(int resId, boolean important);
    void setMessage(int resId, boolean important, Object... formatArgs);
    void setTimeout(int timeoutMs);
    void showBouncer(int duration);
    void hideBouncer(int duration);

}
