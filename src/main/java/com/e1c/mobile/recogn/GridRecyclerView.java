/*
 * Whenever its bounds change, sets a grid layout with as many columns of width dpToPx(176) as fit,
 * and never fewer than one.
 */
package com.e1c.mobile.recogn;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class GridRecyclerView extends RecyclerView
{
    public GridRecyclerView(Context context)
    {
        super(context);
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b)
    {
        if (changed)
        {
            // Integer division drops the remainder: a width of 1080 px with 528 px per column
            // gives 2.
            int columns = Math.max(1, (r - l) / CaptureActivity.dpToPx(getContext(), 176));
            setLayoutManager(new GridLayoutManager(getContext(), columns));
        }
        super.onLayout(changed, l, t, r, b);
    }
}
