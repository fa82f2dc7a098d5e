package com.e1c.mobile.recogn.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the phone's camera, on top of Robolectric's ShadowCamera: a back camera with sensor
 * orientation 90, a torch and continuous-picture focus. It sees the image file named by the
 * scanner.image system property (a plain grey frame without one), turned a quarter to the left as
 * a sensor at 90 degrees sees an upright scene. While a preview runs it hands that image to the
 * preview callback as an NV21 frame every 100 ms of looper time; autoFocus succeeds; the
 * four-argument takePicture stops the preview and posts its callbacks, the JPEG one with the image
 * at the picture size.
 */
@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera
{
    public static final String IMAGE_PROPERTY = "scanner.image";
    private static String scenePath;
    private static Bitmap scene;

    @RealObject
    private Camera camera;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frameTask = this::deliverFrame;

    @Implementation
    protected static Camera open()
    {
        Camera camera = ShadowCamera.open();
        Camera.Parameters params = camera.getParameters();
        params.set("flash-mode-values", "off,torch");
        params.set("focus-mode-values", "auto,continuous-picture");
        camera.setParameters(params);
        return camera;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info)
    {
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
    }

    @Override
    @Implementation
    protected void startPreview()
    {
        super.startPreview();
        handler.removeCallbacks(frameTask);
        handler.postDelayed(frameTask, 100);
    }

    private void deliverFrame()
    {
        if (isPreviewing() && !isReleased())
        {
            Camera.Size size = camera.getParameters().getPreviewSize();
            invokePreviewCallback(nv21(sensorImage(size.width, size.height)));
            handler.postDelayed(frameTask, 100);
        }
    }

    @Override
    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback)
    {
        super.autoFocus(callback);
        handler.post(() -> invokeAutoFocusCallback(true, camera));
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback postview, Camera.PictureCallback jpeg)
    {
        stopPreview();
        Camera.Size size = camera.getParameters().getPictureSize();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        sensorImage(size.width, size.height).compress(Bitmap.CompressFormat.JPEG, 90, stream);
        handler.post(() ->
        {
            if (shutter != null)
                shutter.onShutter();
            if (raw != null)
                raw.onPictureTaken(null, camera);
            if (postview != null)
                postview.onPictureTaken(null, camera);
            if (jpeg != null)
                jpeg.onPictureTaken(stream.toByteArray(), camera);
        });
    }

    /**
     * The scene turned a quarter to the left and stretched to width by height.
     */
    private static Bitmap sensorImage(int width, int height)
    {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        String path = System.getProperty(IMAGE_PROPERTY);
        if (path == null)
        {
            canvas.drawColor(Color.GRAY);
            return frame;
        }
        if (!path.equals(scenePath))
        {
            scene = BitmapFactory.decodeFile(path);
            scenePath = path;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(-90);
        matrix.postTranslate(0, scene.getWidth());
        matrix.postScale((float) width / scene.getHeight(), (float) height / scene.getWidth());
        canvas.drawBitmap(scene, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return frame;
    }

    /**
     * NV21: the full-range luma plane, then V and U interleaved for each 2 by 2 block.
     */
    private static byte[] nv21(Bitmap bitmap)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] yuv = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                int color = argb[y * width + x];
                int r = (color >> 16) & 0xff, g = (color >> 8) & 0xff, b = color & 0xff;
                yuv[y * width + x] = (byte) ((77 * r + 150 * g + 29 * b) >> 8);
                if ((x & 1) == 0 && (y & 1) == 0)
                {
                    int chroma = width * height + (y / 2) * width + x;
                    yuv[chroma] = (byte) (((128 * r - 107 * g - 21 * b) >> 8) + 128);
                    yuv[chroma + 1] = (byte) (((-43 * r - 85 * g + 128 * b) >> 8) + 128);
                }
            }
        }
        return yuv;
    }
}
