package com.e1c.mobile.recogn;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;

import com.e1c.mobile.recogn.stubs.CameraStandIn;
import com.e1c.mobile.recogn.stubs.RecognizerStandIn;
import com.e1c.mobile.recogn.stubs.ScannerHost;

import org.junit.rules.TemporaryFolder;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Opens the scanner as the host does, gives the camera a page to see, and runs the loopers.
 */
final class Scans
{
    /**
     * What the camera stand-in sees: nothing (a grey frame) until page is called; a temporary
     * folder that is dropped, with the picture, after the test.
     */
    static final class Scene extends TemporaryFolder
    {
        /**
         * A light page with dark text lines on a dark table, 600 by 800; the page covers the
         * given share of each side, centred.
         */
        void page(float share) throws IOException
        {
            page(share, true);
        }

        void page(float share, boolean text) throws IOException
        {
            Bitmap scene = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scene);
            canvas.drawColor(Color.rgb(40, 30, 20));
            Paint paint = new Paint();
            float left = 300 * (1 - share), top = 400 * (1 - share);
            paint.setColor(Color.rgb(245, 245, 245));
            canvas.drawRect(left, top, 600 - left, 800 - top, paint);
            paint.setColor(Color.DKGRAY);
            for (float y = top + 30; text && y < 800 - top - 30; y += 30)
                canvas.drawRect(left + 20, y, 600 - left - 20, y + 10, paint);
            File file = new File(getRoot(), "page" + share + text + ".png");
            try (FileOutputStream out = new FileOutputStream(file))
            {
                scene.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.setProperty(CameraStandIn.IMAGE_PROPERTY, file.getPath());
        }

        @Override
        protected void after()
        {
            System.clearProperty(CameraStandIn.IMAGE_PROPERTY);
            super.after();
        }
    }

    static CaptureActivity open(boolean series)
    {
        return open(series, false, 0).get();
    }

    static ActivityController<CaptureActivity> open(boolean series, boolean returnAllPages, int checkingQuality)
    {
        RecognizerStandIn.reset();
        return ScannerHost.showScanner(series, returnAllPages, checkingQuality);
    }

    /** Runs the main looper for the given looper time. */
    static void idle(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs what the main and the background loopers have now, until both are done. */
    static void settle(CaptureActivity activity)
    {
        for (int i = 0; i < 5; i++)
        {
            if (activity.handler != null)
                shadowOf(activity.handler.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lays the screen out and draws the view once, as a frame of the screen does. */
    static void draw(View view)
    {
        shadowOf(Looper.getMainLooper()).idle();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Width and height of an image file. */
    static int[] size(String path)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[] {options.outWidth, options.outHeight};
    }

    /** Lets two preview frames come, presses the shutter and waits for the shot's result. */
    static void shoot(CaptureActivity activity)
    {
        idle(200);
        activity.captureButton.performClick();
        settle(activity);
    }
}
