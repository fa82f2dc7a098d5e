/*
 * Draws two outlined polygons, a sight box and a current box, over other views, using anti-aliased
 * strokes of width dpToPx(2). Callers set the coordinate arrays and colors, then redraw.
 * scalePoints maps points from a source frame to this view's size. The sight outline starts
 * transparent and the current one red.
 */
package com.e1c.mobile.recogn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public final class BoxOverlayView extends View
{
    /**
     * Field initializers run after the View constructor, so createPaint can already read the
     * context here.
     */
    public final Paint sightPaint = createPaint(Color.TRANSPARENT);
    public final Paint currentPaint = createPaint(Color.RED);
    public float[] sightBox;
    public float[] currentBox;

    /**
     * Starts from the last point so that each vertex joins the next one and the last vertex joins
     * the first; for {0,0, 10,0, 10,10} it draws (10,10)-(0,0), then (0,0)-(10,0), then
     * (10,0)-(10,10). A null, odd-length or single-point array draws nothing.
     */
    public static void drawPolygon(Canvas canvas, Paint paint, float[] coords)
    {
        if (coords == null || coords.length < 4 || coords.length % 2 != 0)
            return;
        float last_x, last_y;
        last_x = coords[coords.length - 2];
        last_y = coords[coords.length - 1];
        for (int i = 0; i < coords.length; i+=2)
        {
            canvas.drawLine(last_x, last_y, coords[i], coords[i + 1], paint);
            last_x = coords[i];
            last_y = coords[i + 1];
        }
    }

    public void setSightBoxColor(int color)
    {
        sightPaint.setColor(color);
    }

    public void setCurrentBoxColor(int color)
    {
        currentPaint.setColor(color);
    }

    @Override
    public final void onDraw(Canvas canvas)
    {
        drawPolygon(canvas, sightPaint, sightBox);
        drawPolygon(canvas, currentPaint, currentBox);
    }

    /**
     * Multiplies x by view width over origWidth and y by view height over origHeight; in a 1080 px
     * wide view, x=320 from a 640 px wide frame becomes 540. A zero original size returns the
     * input array itself, and a null, empty or odd-length array gives an empty array.
     */
    public final float[] scalePoints(float[] coords, int origWidth, int origHeight)
    {
        if (coords == null || coords.length < 2 || coords.length % 2 == 1)
            return new float[]{};
        if (origWidth == 0 || origHeight == 0)
            return coords;
        float w_scale, h_scale;
        w_scale = (float) getWidth() / origWidth;
        h_scale = (float) getHeight() / origHeight;
        float[] resultCoords;
        resultCoords = new float[coords.length];
        for (int i = 0; i < coords.length; i+= 2)
        {
            resultCoords[i] = coords[i] * w_scale;
            resultCoords[i + 1] = coords[i + 1] * h_scale;
        }
        return resultCoords;
    }

    public final Paint createPaint(int color)
    {
        Paint paint;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(CaptureActivity.dpToPx(getContext(), 2));
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }


    public BoxOverlayView(Context context)
    {
        super(context);
    }
}
