package com.e1c.mobile.recogn;

import android.widget.ImageView;

/**
 * A zoomTo call made before ZoomContourView's first draw, replayed by that draw.
 */
public final class PendingZoom
{
    public final float zoom;
    public final float scrollX;
    public final float scrollY;
    public final ImageView.ScaleType scaleType;

    public PendingZoom(float zoom, float scrollX, float scrollY, ImageView.ScaleType scaleType)
    {
        this.zoom = zoom;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        this.scaleType = scaleType;
    }
}
