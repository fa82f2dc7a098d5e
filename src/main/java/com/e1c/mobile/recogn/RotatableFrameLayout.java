/*
 * A frame layout that applies its rotation after layout and turns about its center. At 90 or 270
 * degrees it measures with the width and height specs swapped, so the rotated content fills the
 * space the parent gives.
 */
package com.e1c.mobile.recogn;

import android.content.Context;
import android.widget.FrameLayout;

public final class RotatableFrameLayout extends FrameLayout
{
    public float rotationDegrees;

    public RotatableFrameLayout(Context context)
    {
        super(context);
    }

    @Override
    public final void setRotation(float rotation)
    {
        // Only stores the angle; onLayout applies it through super.setRotation once the new size
        // is known.
        rotationDegrees = rotation;
        requestLayout();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (rotationDegrees == 90 || rotationDegrees == 270)
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        setPivotX(getWidth() >> 1 );
        setPivotY(getHeight() >> 1 );
        super.setRotation(rotationDegrees);
    }
}
