/*
 * Checks CameraController's static findPictureSize and findPreviewSize against size lists set on a
 * Robolectric camera's parameters. Each case sets the offered sizes and the current one, then
 * expects the chosen Point.
 */
package com.e1c.mobile.recogn;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The picture and preview sizes that CameraController picks from what the camera offers.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSizesTest
{
    /**
     * Camera.Parameters keeps the supported sizes as a comma list under the key plus "-values",
     * and the current size under the key itself.
     */
    private static Camera.Parameters offering(String key, String sizes, String current)
    {
        Camera.Parameters params = Camera.open().getParameters();
        params.set(key + "-values", sizes);
        params.set(key, current);
        return params;
    }

    @Test
    public void pictureSizeAvoidsOversizeThenSmallThenTakesTheClosestAspect()
    {
        String all = "6000x4500,4000x3000,1920x1080,1280x960";
        assertEquals(new Point(4000, 3000), CameraController.findPictureSize(offering("picture-size", all, "4000x3000")));
        assertEquals(new Point(1920, 1080), CameraController.findPictureSize(offering("picture-size", all, "1920x1080")));
        // With one small and one oversize size offered, the small one wins. With two oversize
        // sizes the smaller wins, and with two small ones the larger.
        assertEquals("small before oversize", new Point(1280, 960),
                CameraController.findPictureSize(offering("picture-size", "6000x4500,1280x960", "6000x4500")));
        assertEquals("the smaller oversize", new Point(6000, 4500),
                CameraController.findPictureSize(offering("picture-size", "8000x6000,6000x4500", "8000x6000")));
        assertEquals("the larger small", new Point(1280, 960),
                CameraController.findPictureSize(offering("picture-size", "640x480,1280x960", "640x480")));
    }

    @Test
    public void previewSizeFitsTheScreenWithThePicturesAspectOrKeepsTheCurrentOne()
    {
        String all = "1920x1080,1280x720,640x480,320x240";
        Camera.Parameters params = offering("preview-size", all, "1280x720");
        // 640x480 and 320x240 both match the 4:3 aspect of 4000x3000 and both fit, so the earlier
        // one in the list wins.
        assertEquals("the first of equal aspects", new Point(640, 480),
                CameraController.findPreviewSize(params, 4000, 3000, new Point(1080, 2340)));
        // A 1080x1920 picture picks 1920x1080, so the aspect matches whichever side comes first.
        assertEquals(new Point(1920, 1080), CameraController.findPreviewSize(params, 1080, 1920, new Point(1080, 2340)));
        assertEquals("only one fits", new Point(320, 240),
                CameraController.findPreviewSize(params, 1920, 1080, new Point(320, 470)));
        // When no offered size fits the 200x200 screen, the current 1280x720 is kept.
        assertEquals("none fits", new Point(1280, 720),
                CameraController.findPreviewSize(params, 4000, 3000, new Point(200, 200)));
    }
}
