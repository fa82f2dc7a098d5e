/*
 * Turns touches on ZoomContourView into handle drags, while its scale and gesture detectors still
 * see every event. A press picks the nearest handle and sets the view's state to 1, which stops
 * GestureListener from panning. Each move is measured in image coordinates, so a step covers the
 * same number of image pixels at any zoom. Release or cancel drops the handle and restores
 * idleState. lastPoint carries the previous finger position from ACTION_DOWN through each
 * ACTION_MOVE.
 */
package com.e1c.mobile.recogn;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Hands every event to ZoomContourView's detectors and drags the contour's handles. A press within
 * hitRadius of a vertex holds it in selectedIndex, of an edge midpoint in pressedIndex; the nearest
 * handle wins. A held vertex follows the finger, a held midpoint moves both vertices of its edge by
 * the same step, and every point stays inside the image.
 */
public final class TouchListener implements View.OnTouchListener
{
    public final ZoomContourView view;
    public final int idleState;
    public final PointF lastPoint = new PointF();
    public final PointF point = new PointF();

    public TouchListener(ZoomContourView view, int idleState)
    {
        this.view = view;
        this.idleState = idleState;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event)
    {
        // Both detectors get the event before the switch, so a pinch or a pan sees the same down
        // and move events that drag a handle.
        view.scaleDetector.onTouchEvent(event);
        view.gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                pickHandle(event.getX(), event.getY());
                // lastPoint is kept in image coordinates, and each later move subtracts it.
                view.screenToImage(event.getX(), event.getY(), false, lastPoint);
                break;

            case MotionEvent.ACTION_MOVE:
                // With no handle held, the state stays idleState and GestureListener pans instead.
                // During a pinch no point moves.
                if (view.scaleDetector.isInProgress() || view.contourPoints == null
                        || (view.selectedIndex == -1 && view.pressedIndex == -1))
                    break;
                view.screenToImage(event.getX(), event.getY(), false, point);
                moveHandle(point.x - lastPoint.x, point.y - lastPoint.y);
                // The next step is measured from the finger, not from where a cut step left the
                // handle.
                lastPoint.set(point);
                // Midpoints follow from the vertices, so they are recomputed before the redraw.
                view.updateMidPoints();
                view.invalidate();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.selectedIndex = -1;
                view.pressedIndex = -1;
                view.setState(idleState);
                break;
        }
        // Returning true keeps the rest of the gesture coming to this listener.
        return true;
    }

    public final void pickHandle(float x, float y)
    {
        view.selectedIndex = -1;
        view.pressedIndex = -1;
        if (view.contourPoints == null)
            return;
        // Starting from hitRadius means no handle farther away than that is picked.
        float nearest = view.hitRadius;
        for (int i = 0; i < view.contourPoints.length; i++)
        {
            float distance = (float) Math.hypot(view.screenPoints[i].x - x, view.screenPoints[i].y - y);
            // A vertex wins on "<=" and a midpoint only on "<", so on equal distances the vertex
            // is held.
            if (distance <= nearest)
            {
                nearest = distance;
                view.selectedIndex = i;
                view.pressedIndex = -1;
            }
            distance = (float) Math.hypot(view.screenMidPoints[i].x - x, view.screenMidPoints[i].y - y);
            if (distance < nearest)
            {
                nearest = distance;
                view.selectedIndex = -1;
                view.pressedIndex = i;
            }
        }
        // The state changes only when a handle was hit, so a press elsewhere still allows panning.
        if (view.selectedIndex != -1 || view.pressedIndex != -1)
            view.setState(1);
    }

    /**
     * The step is cut so that the moved points stay within the drawable's bounds.
     */
    public final void moveHandle(float dx, float dy)
    {
        PointF[] points = view.contourPoints;
        PointF first;
        PointF second;
        if (view.selectedIndex != -1)
        {
            first = second = points[view.selectedIndex];
        }
        else
        {
            first = points[view.pressedIndex];
            // Midpoint i lies on the edge from vertex i to vertex i+1. The modulo joins the last
            // vertex back to vertex 0.
            second = points[(view.pressedIndex + 1) % points.length];
        }
        float width = view.getDrawable().getIntrinsicWidth();
        float height = view.getDrawable().getIntrinsicHeight();
        // Each axis is cut to the range that keeps both points between 0 and the drawable's size.
        // For example, with width 800, both x at 720 and dx 200, min(80, 200) gives 80 and
        // max(-720, 80) gives 80, so the edge stops at 800.
        dx = Math.max(-Math.min(first.x, second.x), Math.min(width - Math.max(first.x, second.x), dx));
        dy = Math.max(-Math.min(first.y, second.y), Math.min(height - Math.max(first.y, second.y), dy));
        first.offset(dx, dy);
        // A held vertex makes first and second the same object, which must move only once.
        if (second != first)
            second.offset(dx, dy);
    }
}
