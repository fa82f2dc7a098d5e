package com.e1c.mobile.recogn;

import android.view.ScaleGestureDetector;

/**
 * A pinch zooms ZoomContourView about its focus point, within the 1 to 3 limits of scaleBy. The
 * view's state is 2 while the pinch lasts and idleState after it.
 */
public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
{
    public final ZoomContourView view;
    public final int idleState;

    public ScaleListener(ZoomContourView view, int idleState)
    {
        this.view = view;
        this.idleState = idleState;
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector)
    {
        view.setState(2);
        return true;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector)
    {
        view.scaleBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), false);
        view.setImageMatrix(view.imageMatrix);
        view.invalidate();
        return true;
    }

    @Override
    public final void onScaleEnd(ScaleGestureDetector detector)
    {
        view.setState(idleState);
    }
}
