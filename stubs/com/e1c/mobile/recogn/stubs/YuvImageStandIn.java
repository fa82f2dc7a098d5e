/*
 * Reads every frame as NV21 with V before U, whatever the format argument says, and leaves
 * tempStorage unused, while Android's encoder also takes YUY2.
 */
package com.e1c.mobile.recogn.stubs;

import android.graphics.Bitmap;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.OutputStream;

/**
 * Stand-in for Android's native JPEG encoder behind YuvImage.compressToJpeg, which Robolectric
 * lacks: the NV21 frame is turned into ARGB (full-range YCbCr, as CameraStandIn writes it) and
 * Bitmap.compress writes the JPEG.
 */
@Implements(YuvImage.class)
public class YuvImageStandIn
{
    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height,
                                                  int[] offsets, int[] strides, int quality,
                                                  OutputStream stream, byte[] tempStorage)
    {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                int luma = yuv[offsets[0] + y * strides[0] + x] & 0xff;
                int chroma = offsets[1] + (y / 2) * strides[1] + (x & ~1);
                int v = (yuv[chroma] & 0xff) - 128;
                int u = (yuv[chroma + 1] & 0xff) - 128;
                argb[y * width + x] = 0xff000000 | clamp(luma + ((359 * v) >> 8)) << 16
                        | clamp(luma - ((88 * u + 183 * v) >> 8)) << 8 | clamp(luma + ((454 * u) >> 8));
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(int value)
    {
        return Math.max(0, Math.min(255, value));
    }
}
