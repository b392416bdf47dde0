// Stand-in for the launcher's LauncherIcons (not served by any registry here): draws an icon into a
// square bitmap of launcher-icon size with a badge over its lower corner.
package com.android.launcher3.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;

public class LauncherIcons {
    public static Bitmap createBadgedIconBitmap(Drawable icon, int badgeRes, UserHandle user, Context context, int sdk) {
        int size = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (icon != null) {
            icon.setBounds(0, 0, size, size);
            icon.draw(canvas);
        }
        Drawable badge = context.getDrawable(badgeRes);
        if (badge != null) {
            badge.setBounds(size * 5 / 8, size * 5 / 8, size, size);
            badge.draw(canvas);
        }
        return bitmap;
    }
}
