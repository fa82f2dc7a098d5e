/*
 * Opens the crop editor on one shot of a page covering 0.8 of the scene, then sends it built touch
 * events through dispatchTouchEvent. Positions are given in image pixels and turned into screen
 * pixels with the matrix scale or imageToScreen, so the handle checks hold at any fitted zoom. The
 * tests read the contour, zoom and matrix back from ZoomContourView, then leave with the right
 * (Done) or left (Cancel) button.
 */
package com.e1c.mobile.recogn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * The crop editor: the photo with the contour's handles, dragged, pinched and panned; Done and
 * Cancel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class CropEditorTest
{
    /**
     * The contour found on the 800x600 photo: a tenth of a margin on each side, 80 and 60 pixels,
     * as x, y pairs.
     */
    private static final float[] FOUND = {80, 60, 720, 60, 720, 540, 80, 540};

    @Rule
    public final Scans.Scene scene = new Scans.Scene();

    private CaptureActivity activity;
    private ZoomContourView view;
    private long time;

    @Before
    public void openTheCropEditor() throws Exception
    {
        scene.page(0.8f);
        // The same 4 as EditScreenTest's shoot(4), where the shot gets no quality flags.
        activity = Scans.open(false, false, 4).get();
        Scans.shoot(activity);
        activity.cropButton.performClick();
        view = activity.contourView;
        // Runs a first draw, which replays any zoom asked for before it.
        Scans.draw(view);
    }

    private float matrixValue(int index)
    {
        float[] values = new float[9];
        view.imageMatrix.getValues(values);
        return values[index];
    }

    private float scale()
    {
        // MSCALE_X is screen pixels per image pixel, so an image distance times scale() gives a
        // screen distance.
        return matrixValue(Matrix.MSCALE_X);
    }

    private PointF onScreen(float imageX, float imageY)
    {
        PointF point = new PointF();
        // imageToScreen is static and writes into the point it is given.
        ZoomContourView.imageToScreen(view, imageX, imageY, point);
        return point;
    }

    private void touch(int action, float... xy)
    {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++)
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Each event is 20 ms later than the last, so the detectors see times in order. Every
        // event has a down time of 0.
        time += 20;
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void drag(PointF from, float dx, float dy)
    {
        touch(MotionEvent.ACTION_DOWN, from.x, from.y);
        // Four equal steps that end exactly at from plus (dx, dy).
        for (int step = 1; step <= 4; step++)
            touch(MotionEvent.ACTION_MOVE, from.x + dx * step / 4, from.y + dy * step / 4);
        touch(MotionEvent.ACTION_UP, from.x + dx, from.y + dy);
    }

    /** Two fingers, level with the view's centre, from one span to another. */
    private void pinch(float fromSpan, float toSpan)
    {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x - fromSpan / 2, y);
        // The second pointer goes down with its index, 1, packed into the action.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                x - fromSpan / 2, y, x + fromSpan / 2, y);
        for (int step = 1; step <= 8; step++)
        {
            float span = fromSpan + (toSpan - fromSpan) * step / 8;
            touch(MotionEvent.ACTION_MOVE, x - span / 2, y, x + span / 2, y);
        }
        // The second finger lifts before the first, so ScaleListener ends the pinch while one
        // finger is still down.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                x - toSpan / 2, y, x + toSpan / 2, y);
        touch(MotionEvent.ACTION_UP, x - toSpan / 2, y);
    }

    @Test
    public void aDraggedVertexMovesTheContourAndDoneExtractsTheDocumentWithIt()
    {
        assertEquals(4, activity.mode);
        Gallery.Item page = activity.currentPage;
        assertEquals(page.getPhotoPath(), view.imageUri.getPath());
        assertArrayEquals(FOUND, view.getContour(), 0);

        // Vertex 0 at (80, 60) moves by (-40, -30) image pixels to (40, 30), and the other
        // vertices stay.
        drag(view.screenPoints[0], -40 * scale(), -30 * scale());
        float[] moved = {40, 30, 720, 60, 720, 540, 80, 540};
        assertArrayEquals(moved, view.getContour(), 0.5f);

        activity.rightButton.performClick();
        Scans.settle(activity);
        assertEquals(2, activity.mode);
        assertTrue(page.isProcessed);
        assertArrayEquals(moved, page.contour, 0.5f);
        // The moved box spans 680 by 510 image pixels (720 - 40, 540 - 30) and comes out upright
        // as 510 wide and 680 tall.
        assertArrayEquals("the moved box, turned upright", new int[] {510, 680}, Scans.size(page.getDocPath()));
    }

    @Test
    public void aDragAwayFromTheHandlesMovesNoPointAndCancelKeepsThePage()
    {
        // The image centre (400, 300) is at least 240 image pixels from every handle, the nearest
        // being the midpoints at (400, 60) and (400, 540). So the drag pans and no point moves.
        drag(onScreen(400, 300), 60 * scale(), 40 * scale());
        assertArrayEquals(FOUND, view.getContour(), 0);

        // Cancel keeps the page unprocessed, with its found contour.
        activity.leftButton.performClick();
        assertEquals(2, activity.mode);
        assertFalse(activity.currentPage.isProcessed);
        assertArrayEquals(FOUND, activity.currentPage.contour, 0);
    }

    @Test
    public void aPhotoThatIsGoneOpensTheEditorWithNoImage()
    {
        activity.leftButton.performClick();
        // The photo is deleted between two openings of the editor, which then shows no drawable.
        assertTrue(new File(activity.currentPage.getPhotoPath()).delete());
        activity.cropButton.performClick();
        assertEquals(4, activity.mode);
        assertNull(activity.contourView.getDrawable());
    }

    @Test
    public void aDraggedMidpointMovesItsEdgeAndStopsAtTheImageBorder()
    {
        // Midpoint 1 lies on the edge from vertex 1 (720, 60) to vertex 2 (720, 540). The 200
        // pixel drag is cut to 80, so both vertices reach x 800, the photo's width.
        drag(view.screenMidPoints[1], 200 * scale(), 0);
        assertArrayEquals(new float[] {80, 60, 800, 60, 800, 540, 80, 540}, view.getContour(), 0.5f);
        assertEquals(800, view.midPoints[1].x, 0.5f);
    }

    @Test
    public void aPinchZoomsWithinOneToThreeAndADragPansTheZoomedImage()
    {
        pinch(600, 1200);
        assertEquals("the span grew by half once the pinch began", 1.5f, view.zoom, 0.2f);
        // A fourfold span would pass 3, so the zoom stops at its upper limit.
        pinch(600, 2400);
        assertEquals(3, view.zoom, 0);

        float left = matrixValue(Matrix.MTRANS_X);
        PointF centre = new PointF(view.getWidth() / 2f, view.getHeight() / 2f);
        // A drag from the centre holds no handle, so it pans; the translation grows by the 200
        // screen pixels of the drag.
        drag(centre, 200, 0);
        assertEquals(left + 200, matrixValue(Matrix.MTRANS_X), 1);
        // 3000 pixels would open a gap on the left, so checkAndSetTranslate holds the translation
        // at 0.
        drag(centre, 3000, 0);
        assertEquals("no gap at the image's left", 0, matrixValue(Matrix.MTRANS_X), 0);
        assertArrayEquals(FOUND, view.getContour(), 0);

        // Two shrinking pinches bring the zoom down from 3 to its lower limit of 1.
        pinch(2400, 600);
        pinch(2400, 600);
        assertEquals(1, view.zoom, 0);
    }
}
