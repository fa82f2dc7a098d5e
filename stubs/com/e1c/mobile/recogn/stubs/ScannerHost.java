/*
 * Runs as a Robolectric test: a blank Activity plays the caller, and the intent that showScanner
 * starts from it is taken from its shadow and built into a live CaptureActivity.
 */
package com.e1c.mobile.recogn.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.e1c.mobile.recogn.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Stand-in for the host app, and the start (see README): it opens the scanner through
 * CaptureActivity.showScanner with plain texts, a series with -Dscanner.series=true, lets it run
 * three seconds of looper time while the camera stand-in sees the image of -Dscanner.image, saves a
 * screenshot to target/scanner.png, closes the scanner and prints what the host received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class ScannerHost
{
    public static ActivityController<CaptureActivity> showScanner(boolean captureSeries, boolean returnAllPages,
                                                                  int checkingQuality)
    {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CaptureActivity.showScanner(host, 1L, "Point the camera at a page", returnAllPages, checkingQuality,
                new int[] {0, 1, 2}, captureSeries, true, 0, "Retake or crop the page", "Filters", "Rotate",
                "Crop", "Auto shot is on", "Auto shot is off", "Retake", "Done", "Cancel", "Save", "None",
                "Text", "Text and images", "Complete", "%d of %d", "Edit", "Rescan", "Remove", "Change order",
                "Yes", "No", "Rescan this page?", "Remove this page?", 0xFF1E88E5);
        return Robolectric.buildActivity(CaptureActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    @Test
    public void start() throws Exception
    {
        ActivityController<CaptureActivity> scanner = showScanner(Boolean.getBoolean("scanner.series"), false, 0);
        // Idling the main looper also runs the answers that RecognizerStandIn posts to it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        View screen = scanner.get().getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(screenshot));
        File png = new File("target", "scanner.png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("host: screenshot saved to " + png.getAbsolutePath());

        CaptureActivity.closeScanner(false);
        scanner.pause().stop().destroy();
        System.out.println("host: received " + RecognizerStandIn.pageResults.size() + " page result(s) and "
                + (RecognizerStandIn.completedPages == null ? "no completion"
                : "the completion with " + RecognizerStandIn.completedPages.length + " page(s)"));
    }
}
