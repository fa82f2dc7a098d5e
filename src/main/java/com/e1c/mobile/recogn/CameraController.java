/*
 * Drives the deprecated android.hardware.Camera for a capture screen. startCamera opens the
 * camera, picks the picture and preview sizes, fits the preview surface to the screen, and
 * registers this object as the frame callback. Each accepted preview frame is compressed to JPEG
 * and passed, with dimensions oriented by photoRotation, to the activity's native processing.
 * autoFocusAndCapture focuses and can take a full picture that goes to the activity. The
 * capturing, focusing and takingPicture flags are shared between these callbacks so that frame
 * handling, focus runs and shots do not overlap.
 */
package com.e1c.mobile.recogn;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("deprecation")
public final class CameraController implements Camera.PreviewCallback
{
    public final CaptureActivity activity;
    public Camera camera;
    /**
     * JPEG bytes of the latest preview frame accepted for processing; replaced on each accepted
     * frame.
     */
    public byte[] lastJpeg;
    /**
     * Screen rotation in quarter turns, as passed to startCamera; multiplied by 90 to get degrees.
     */
    public int rotation;

    /**
     * Set when a frame is taken for processing; while it is set, onPreviewFrame drops new frames.
     */
    public boolean capturing;
    /**
     * True from the start of autoFocus until its callback or the error callback runs; blocks a
     * second autoFocusAndCapture.
     */
    public boolean focusing;
    /**
     * True while a requested picture has not been delivered; it also makes onPreviewFrame drop
     * frames.
     */
    public boolean takingPicture;

    /**
     * Returns the minimum under this order. Sizes with a side over 5500 rank last, and among those
     * the smallest area comes first. Sizes with both sides under 1500 rank next to last, and among
     * those the largest area comes first. Sizes in the middle band rank by the squared difference
     * between their height/width ratio and the ratio of the current size. Example: with a current
     * size of 4000x3000 (0.75), 4000x3000 beats 4000x2250 (0.5625), both beat 1280x960, and
     * 6000x4500 ranks last. Without a list, the current size is kept.
     */
    public static Point findPictureSize(Camera.Parameters params)
    {
        Camera.Size result;
        List<Camera.Size> sizes;

        result = null;
        sizes = params.getSupportedPictureSizes();
        if (sizes != null)
        {
            Camera.Size curSize;

            curSize = params.getPictureSize();
            final double defaultAspectRatio = (double) curSize.height / Math.max(curSize.width, 1);
            // Prefer sizes up to 5500 px, then sizes not below 1500 px, then the aspect ratio
            // closest to the current one
            result = Collections.min(sizes, (size1, size2) ->
            {
                int class1;
                int class2;

                class1 = (size1.width > 5500 || size1.height > 5500)? 1 : 0;
                class2 = (size2.width > 5500 || size2.height > 5500)? 1 : 0;
                if (class1 == class2)
                {
                    if (class1 > 0)
                        return Long.signum((long) size1.width * size1.height -
                                (long) size2.width * size2.height);
                    class1 = (size1.width < 1500 && size1.height < 1500)? 1 : 0;
                    class2 = (size2.width < 1500 && size2.height < 1500)? 1 : 0;
                    if (class1 == class2)
                    {
                        if (class1 > 0)
                            return -Long.signum((long) size1.width * size1.height -
                                    (long) size2.width * size2.height);
                        double delta1 = (double) size1.height / Math.max(size1.width, 1) -
                                defaultAspectRatio;
                        double delta2 = (double) size2.height / Math.max(size2.width, 1) -
                                defaultAspectRatio;
                        return (int) Math.signum(delta1 * delta1 - delta2 * delta2);
                    }
                }
                return class1 - class2;
            });
        }
        if (result == null)
            result = params.getPictureSize();
        return new Point(result.width, result.height);
    }

    /**
     * Among supported sizes that fit the screen (width within its longer side, height within its
     * shorter side), picks the one whose short/long ratio is closest to the picture's. A tie keeps
     * the earlier size, because only a strictly smaller delta replaces it. Example: for 4000x3000
     * (0.75) on a 2400x1080 screen, 1440x1080 beats 1920x1080, and 1600x1200 is skipped as too
     * tall. Without a fitting size, the current preview size is kept.
     */
    public static Point findPreviewSize(Camera.Parameters params, int pictureWidth,
                                        int pictureHeight, Point screenSize)
    {
        List<Camera.Size> sizes;
        Camera.Size result;

        result = null;
        sizes = params.getSupportedPreviewSizes();
        if (sizes != null)
        {
            float pictureAspectRatio;
            float minDelta;

            minDelta = Float.MAX_VALUE;
            pictureAspectRatio = (pictureWidth > pictureHeight)?
                    (float) pictureHeight / pictureWidth : (float) pictureWidth / pictureHeight;
            int displayMaxPixelCount = Math.max(screenSize.x, screenSize.y);
            int displayMinPixelCount = Math.min(screenSize.x, screenSize.y);
            for (Camera.Size size : sizes)
            {
                float newSizeAspectRatio;
                float newSizeDelta;

                if (size.width > displayMaxPixelCount || size.height > displayMinPixelCount)
                    continue;
                newSizeAspectRatio = (size.height > size.width)?
                        (float) size.width / size.height : (float) size.height / size.width;
                newSizeDelta = Math.abs(pictureAspectRatio - newSizeAspectRatio);
                if (newSizeDelta < minDelta)
                {
                    minDelta = newSizeDelta;
                    result = size;
                }
            }
        }

        if (result == null)
            result = params.getPreviewSize();
        return new Point(result.width, result.height);
    }

    /**
     * Prefers continuous-picture focus, then auto focus, and otherwise leaves the mode unchanged;
     * also restores the mode after a focus run with no shot.
     */
    public static void applyFocusMode(Camera.Parameters params)
    {
        List<String> focusing;
        focusing = params.getSupportedFocusModes();
        if (focusing.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        else if (focusing.contains(Camera.Parameters.FOCUS_MODE_AUTO))
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    /**
     * Compresses each accepted NV21 frame to JPEG at quality 90 and stores its size on the
     * activity. processPreview receives width and height swapped for photoRotation 0 and 2,
     * unchanged for 1 and 3, and zero for other values; a 1280x720 frame at rotation 0 is passed
     * as 720x1280.
     */
    public final void onPreviewFrame(byte[] data, Camera camera)
    {
        if (capturing || takingPicture)
            return;
        capturing = true;
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        YuvImage image = new YuvImage(data, ImageFormat.NV21, previewSize.width, previewSize.height,
                null);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 90, stream);
        lastJpeg = stream.toByteArray();
        int width = image.getWidth();
        int height = image.getHeight();
        // Only the first frame can show the auto-shot hint, for 2000 ms; this branch then clears
        // the capturing flag of the activity's camera controller.
        if (activity.firstPreviewFrame)
        {
            activity.firstPreviewFrame = false;
            // The auto-shot-on hint is shown in yellow, the off one in white
            if (activity.showMessages)
                activity.showMessage(activity.autoShotOn? activity.captureOnText :
                        activity.captureOffText, 2000L, activity.autoShotOn? -5799 : Color.WHITE);
            activity.cameraController.capturing = false;
        }
        try
        {
            activity.previewWidth = width;
            activity.previewHeight = height;
            PreviewSize size;
            switch (activity.photoRotation)
            {
                case 0:
                case 2:
                    size = new PreviewSize(height, width);
                    break;
                case 1:
                case 3:
                    size = new PreviewSize(width, height);
                    break;
                default:
                    size = new PreviewSize(0, 0);
                    break;
            }
            // Exceptions from processing are printed instead of being thrown back into the
            // camera's callback.
            CaptureActivity.processPreview(activity.nativeObject, lastJpeg, size.width,
                    size.height);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while a camera is open. Sets display orientation and sizes, resizes the preview
     * surface, and starts preview with this as the frame callback. A failed setup releases the
     * camera again.
     */
    public final void startCamera(int screenRotation, PreviewSurface previewSurface)
    {
        if (camera != null)
            return;
        rotation = screenRotation;
        // With no argument, Camera.open opens the first back-facing camera; it returns null when
        // the device has none.
        camera = Camera.open();
        if (camera == null)
            return;
        // Clearing both flags on a camera error keeps later autoFocusAndCapture calls from being
        // blocked.
        camera.setErrorCallback((error, camera) ->
        {
            takingPicture = focusing = false;
        });

        try
        {
            int degrees;

            // Example: a back sensor at 90 degrees with rotation 1 gives (360 - 90 + 90) % 360 =
            // 0, and with rotation 0 gives 90.
            degrees = rotation * 90;
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
            switch (info.facing)
            {
                case Camera.CameraInfo.CAMERA_FACING_BACK:
                    degrees = (360 - degrees + info.orientation) % 360;
                    break;
                case Camera.CameraInfo.CAMERA_FACING_FRONT:
                    degrees = (360 - degrees - info.orientation + 360) % 360;
                    break;
                default:
                    degrees = 0;
                    break;
            }

            camera.setDisplayOrientation(degrees);
            Camera.Parameters params = camera.getParameters();

            Point realSize = new Point();
            activity.getWindowManager().getDefaultDisplay().getRealSize(realSize);

            Point pictureSize = findPictureSize(params);
            params.setPictureSize(pictureSize.x, pictureSize.y);
            params.setJpegQuality(90);

            Point previewSize = findPreviewSize(params, pictureSize.x, pictureSize.y, realSize);

            // Fit the preview into the screen keeping its aspect ratio
            float targetWidth, targetHeight;
            // When one of screen and preview is landscape and the other portrait, the preview
            // sides are swapped to match the screen as shown.
            if (((realSize.x > realSize.y && previewSize.x < previewSize.y) ||
                    (realSize.x < realSize.y && previewSize.x > previewSize.y)))
            {
                targetWidth = previewSize.y;
                targetHeight = previewSize.x;
            }
            else
            {
                targetWidth = previewSize.x;
                targetHeight = previewSize.y;
            }
            // The smaller factor fits the whole preview on screen: 1440x1080 on a 1080x2400 screen
            // swaps to 1080x1440, scale = min(2400/1440, 1080/1080) = 1, giving a centered
            // 1080x1440 surface.
            float scale = Math.min(realSize.y / targetHeight, realSize.x / targetWidth);
            Point targetLayoutSize = new Point((int) (targetWidth * scale),
                    (int) (targetHeight * scale));

            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(targetLayoutSize.x,
                    targetLayoutSize.y);
            frameParams.gravity = Gravity.CENTER;
            previewSurface.setLayoutParams(frameParams);

            params.setPreviewSize(previewSize.x, previewSize.y);
            applyFocusMode(params);
            camera.setParameters(params);
            camera.setPreviewCallback(this);
            camera.startPreview();
        }
        catch (Exception ignored)
        {
            camera.release();
            camera = null;
        }
    }

    /**
     * Returns true only when a camera is open and it supports torch mode.
     */
    public final boolean hasFlash()
    {
        if (camera != null)
        {
            Camera.Parameters params = camera.getParameters();
            List<String> parameters = params.getSupportedFlashModes();
            return parameters != null &&
                    parameters.contains(Camera.Parameters.FLASH_MODE_TORCH);
        }
        return false;
    }

    /**
     * Writes parameters only when the mode differs from the current one. Any exception is ignored,
     * including the one compareTo throws when the current flash mode is null.
     */
    public final void setTorch(boolean on)
    {
        if (camera != null)
        {
            Camera.Parameters params = camera.getParameters();
            try
            {
                String mode = on? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.
                        FLASH_MODE_OFF;
                if (mode.compareTo(params.getFlashMode()) != 0)
                {
                    params.setFlashMode(mode);
                    camera.setParameters(params);
                }
            }
            catch (Exception ignored)
            {
            }
        }
    }

    /**
     * Returns at once without a camera, or while a focus run or shot is in progress. Otherwise it
     * switches to auto focus when supported and runs autoFocus. In the callback, a shot takes a
     * JPEG picture that goes to activity.onPhotoTaken; otherwise the mode from applyFocusMode is
     * restored. The shot goes ahead whatever the focus result.
     */
    public final void autoFocusAndCapture(boolean shot)
    {
        if (camera == null || focusing || takingPicture)
            return;
        // Setting takingPicture before focusing also makes onPreviewFrame drop frames while focus
        // runs.
        takingPicture = shot;
        focusing = true;
        Camera.Parameters param = camera.getParameters();
        List<String> modes = param.getSupportedFocusModes();
        if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
        {
            param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(param);
        }
        camera.autoFocus((success, focusCamera) ->
        {
            focusing = false;
            if (takingPicture)
            {
                // Detaching the frame callback stops frames from reaching onPreviewFrame during
                // the shot.
                camera.setPreviewCallback(null);
                try
                {
                    camera.takePicture(null, null, null , (data, pictureCamera) ->
                    {
                        activity.onPhotoTaken(data);
                        // The flag clears only after the activity has handled the photo, so a new
                        // shot cannot start before then.
                        takingPicture = false;
                    });
                } catch (RuntimeException e)
                {
                    // If takePicture throws, the flag is reset so that later shots are not
                    // blocked.
                    takingPicture = false;
                    e.printStackTrace();
                }
            }
            else
            {
                Camera.Parameters param1 = camera.getParameters();
                applyFocusMode(param1);
                camera.setParameters(param1);
            }
        });
    }

    public CameraController(CaptureActivity activity)
    {
        this.activity = activity;
    }
}
