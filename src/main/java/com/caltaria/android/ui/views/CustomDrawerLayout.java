/*
 * Extends DrawerLayout to widen the left drawer's swipe edge and to replace the usual full-screen
 * dim with one that leaves a header strip undimmed. Both constructors reach private DrawerLayout
 * fields by reflection: the left dragger's edge size is doubled, and the scrim opacity field is
 * cached while the built-in scrim color becomes transparent. Each drawChild call then reads that
 * opacity and paints black over the content child from mHeaderHeight down.
 */
package com.caltaria.android.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.lang.reflect.Field;

public class CustomDrawerLayout extends DrawerLayout {
    private int mHeaderHeight;
    private Field mScrimOpacityField;
    private FloatingActionButton mFloatingActionButton;

    /**
     * Only the top alpha byte is used when drawing, so 0x99 caps the scrim at alpha 153 of 255.
     */
    final int DEFAULT_SCRIM_COLOR = 0x99000000;
    private int mScrimColor = DEFAULT_SCRIM_COLOR;

    public CustomDrawerLayout(Context context) {
        // Chains to the two-argument constructor, so the edge doubling runs once per instance.
        this(context, null);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        doubleDragEdgeSize();
        overrideDrawChild();
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        doubleDragEdgeSize();
        overrideDrawChild();
    }

    /**
     * If either field lookup throws, the exception is dropped and the dragger keeps its default
     * edge size.
     */
    private void doubleDragEdgeSize() {
        try {
            Field leftDraggerField = DrawerLayout.class.getDeclaredField("mLeftDragger");
            leftDraggerField.setAccessible(true);
            ViewDragHelper leftDragger = (ViewDragHelper) leftDraggerField.get(this);

            Field edgeSizeField = ViewDragHelper.class.getDeclaredField("mEdgeSize");
            edgeSizeField.setAccessible(true);
            int edgeSize = edgeSizeField.getInt(leftDragger);
            edgeSizeField.setInt(leftDragger, edgeSize * 2);
        } catch (Exception e) {
        }
    }

    private void overrideDrawChild() {
        try {
            // Set reflective access to the private member mScrimOpacity
            mScrimOpacityField = DrawerLayout.class.getDeclaredField("mScrimOpacity");
            mScrimOpacityField.setAccessible(true);
            // Skipped when the lookup throws, which leaves the parent's normal scrim in place.
            this.setScrimColor(Color.TRANSPARENT);
        } catch (Exception ex) {
        }
    }


    public void setHeaderHeight(int height) {
        mHeaderHeight = height;
    }

    public void setFloatingActionButton(FloatingActionButton fab) {
        mFloatingActionButton = fab;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        Paint paint = new Paint();
        float scrimOpacity;

        try {
            // A null field after a failed lookup, or any read error, ends here and draws the child
            // with no custom scrim.
            scrimOpacity = (float) mScrimOpacityField.get(this);
        } catch (Exception ex) {
           return super.drawChild(canvas, child, drawingTime);
        }


        int height = getHeight();
        boolean drawingShadow = isContentView(child);
        int width = getWidth();
        // The child is drawn first so the rectangle lands on top of it.
        final boolean result = super.drawChild(canvas, child, drawingTime);

        // Draw the scrim below the header only
        if (scrimOpacity > 0 && drawingShadow) {
            final int baseAlpha = (mScrimColor & 0xff000000) >>> 24;
            // With base alpha 153 and opacity 0.5 this gives 76, so color becomes 0x4C000000.
            final int imag = (int) (baseAlpha * scrimOpacity);
            final int color = imag << 24 | 0x000000;

            paint.setColor(color);
            canvas.drawRect(0, mHeaderHeight, width, height, paint);
        }
        return result;
    }

    /**
     * Drawers carry a gravity such as START or LEFT; only the content child has none, so only it
     * gets the scrim.
     */
    boolean isContentView(View child) {
        return ((LayoutParams) child.getLayoutParams()).gravity == Gravity.NO_GRAVITY;
    }

    /**
     * Resolves relative gravity against this view's layout direction, e.g. START becomes RIGHT in
     * a right-to-left layout.
     */
    int getDrawerViewAbsoluteGravity(View drawerView) {
        final int gravity = ((LayoutParams) drawerView.getLayoutParams()).gravity;
        return GravityCompat.getAbsoluteGravity(gravity, ViewCompat.getLayoutDirection(this));
    }

}
