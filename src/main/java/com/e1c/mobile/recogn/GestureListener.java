package com.e1c.mobile.recogn;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A drag that holds no contour handle pans ZoomContourView's image. checkAndSetTranslate keeps the
 * image from leaving a gap.
 */
public final class GestureListener extends GestureDetector.SimpleOnGestureListener
{
    public final ZoomContourView view;
    public final int idleState;

    public GestureListener(ZoomContourView view, int idleState)
    {
        this.view = view;
        this.idleState = idleState;
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        // The state leaves idleState while a handle is held or a pinch runs.
        if (view.state != idleState)
            return false;
        view.imageMatrix.postTranslate(-distanceX, -distanceY);
        view.checkAndSetTranslate();
        view.setImageMatrix(view.imageMatrix);
        view.invalidate();
        return true;
    }
}
