/*
 * Drives CaptureActivity's camera screen under Robolectric at a fixed portrait screen size, with
 * Scans opening the scanner and advancing time. Each test opens the screen, lets preview frames
 * arrive by idling, and checks mode, controls, camera parameters, messages, files and what reaches
 * the recognizer. In these tests mode 1 is the camera screen and mode 2 the screen after a shot.
 * The scene rule sets what the camera sees; with no page set, the frames are grey.
 */
package com.e1c.mobile.recogn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.e1c.mobile.recogn.stubs.RecognizerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;

/**
 * The camera screen: opening, preview frames and results, focus, torch, auto shot, closing and
 * device rotation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class CameraScreenTest
{
    /**
     * A rule, so each test gets a fresh scene. scene.page(f) puts a page over the middle fraction
     * f of it, as the box test below measures.
     */
    @Rule
    public final Scans.Scene scene = new Scans.Scene();

    /**
     * Reads a TextView's text by ID inside a given view; the tests use it on toastView, whose
     * message is a child view.
     */
    private static String text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showScannerOpensTheCameraScreenWithItsControls()
    {
        // Scans.open(false) gives a scanner without the page list or count; Scans.open(true) gives
        // one with both.
        CaptureActivity single = Scans.open(false);
        assertEquals(1, single.mode);
        assertTrue(single.cameraController.camera != null && single.cameraPreview.isAttachedToWindow());
        assertTrue(single.captureButton.isAttachedToWindow());
        assertTrue(single.autoShotButton.isAttachedToWindow());
        assertTrue(single.lightButton.isAttachedToWindow());
        assertTrue(single.backButton.isAttachedToWindow());
        assertEquals("Point the camera at a page", single.previewMessage.getText().toString());
        assertTrue(single.hintText.isAttachedToWindow());
        assertNull(single.pageList);
        assertNull(single.countLayout);

        CaptureActivity series = Scans.open(true);
        assertTrue(series.pageList.isAttachedToWindow());
        assertTrue(series.countLayout.isAttachedToWindow());
        // With no pages yet, the count layout is attached but hidden.
        assertEquals(View.GONE, series.countLayout.getVisibility());
    }

    @Test
    public void previewFramesReachTheRecognizerAsJpegAndTheFirstShowsTheAutoShotHint()
    {
        CaptureActivity activity = Scans.open(false);
        assertNull(activity.toastView);
        Scans.idle(100);
        // The frame the controller last encoded. JPEG data starts with the start-of-image marker
        // FF D8.
        byte[] jpeg = activity.cameraController.lastJpeg;
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals(320, activity.previewWidth);
        assertEquals(240, activity.previewHeight);
        // The hint for the first frame reports the auto shot state, which is off here.
        assertEquals("Auto shot is off", text(activity.toastView, R.id.toast_message));
        // A grey frame holds no document.
        assertEquals("Looking for a document", activity.hintText.getText().toString());
        // After 100 + 2500 ms in all, the hint has faded out and gone.
        Scans.idle(2500);
        assertNull("the hint fades out", activity.toastView);
    }

    @Test
    public void previewResultDrawsTheBoxesAndHintsAndDropsTheStatusAfterFiveSeconds() throws Exception
    {
        scene.page(0.8f);
        CaptureActivity activity = Scans.open(false);
        Scans.idle(1000);
        BoxOverlayView overlay = activity.boxOverlay;
        float width = overlay.getWidth(), height = overlay.getHeight();
        // The page covers the middle four fifths of the scene; the camera sees it turned, and the
        // box is turned back for the portrait screen.
        float[] box = overlay.currentBox;
        // The eight floats are four corners, as x, y pairs.
        assertEquals(8, box.length);
        // The first corner lands top right, at 0.9 and 0.1 of the overlay, and the third bottom
        // left, at 0.1 and 0.9. Each is within 2 % of the overlay's size.
        assertEquals(0.9f * width, box[0], width * 0.02f);
        assertEquals(0.1f * height, box[1], height * 0.02f);
        assertEquals(0.1f * width, box[4], width * 0.02f);
        assertEquals(0.9f * height, box[5], height * 0.02f);
        assertEquals(8, overlay.sightBox.length);
        assertEquals("Document found", activity.hintText.getText().toString());
        assertEquals("instructions wait 1.5 s", "", activity.shotHint.getText().toString());

        // By 2 s after opening, the hold-still instruction is shown.
        Scans.idle(1000);
        assertEquals("Hold still", activity.shotHint.getText().toString());
        assertNotNull(activity.previewMessage);
        // At 5.5 s in all, the status message is gone.
        Scans.idle(3500);
        assertNull(activity.previewMessage);
        // Mode stays 1: a found document alone takes no shot.
        assertEquals("no shot while auto shot is off", 1, activity.mode);
    }

    @Test
    public void autoShotWaitsForAFocusedResult() throws Exception
    {
        scene.page(0.3f);
        CaptureActivity activity = Scans.open(false);
        // Turns auto shot on before any frame arrives.
        activity.autoShotButton.performClick();
        Scans.idle(1000);
        // A page covering 0.3 of the scene never reaches focus, so a second of frames takes no
        // shot.
        assertEquals("a page this small is never in focus", 1, activity.mode);
        scene.page(0.8f);
        Scans.idle(300);
        // Once the page grows to 0.8, a shot follows within 300 ms; mode 2 and the photo on disk
        // show it.
        assertEquals(2, activity.mode);
        assertTrue(new File(activity.currentPage.getPhotoPath()).exists());
    }

    @Test
    public void tapOnThePreviewFocusesWithoutAShot()
    {
        CaptureActivity activity = Scans.open(false);
        Scans.idle(200);
        // A click on the overlay starts an auto-focus cycle, seen in the focus mode. Once settled,
        // the mode is back to continuous picture, with no picture taken and no page made.
        activity.boxOverlay.performClick();
        Camera camera = activity.cameraController.camera;
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());
        Scans.settle(activity);
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, camera.getParameters().getFocusMode());
        assertFalse(activity.cameraController.focusing);
        assertFalse(activity.cameraController.takingPicture);
        assertEquals(1, activity.mode);
        assertNull(activity.currentPage);
    }

    @Test
    public void lightButtonTogglesTheTorch()
    {
        CaptureActivity activity = Scans.open(false);
        Camera camera = activity.cameraController.camera;
        // The torch is on at open, so one click turns it off and deselects the button.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        activity.lightButton.performClick();
        assertFalse(activity.lightOn);
        assertFalse(activity.lightButton.isSelected());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void autoShotToggleShowsItsMessageAndThePreferencesOutliveTheScanner()
    {
        // The controller form lets the test destroy this activity, so the next open starts a new
        // one.
        ActivityController<CaptureActivity> scanner = Scans.open(false, false, 0);
        CaptureActivity activity = scanner.get();
        activity.autoShotButton.performClick();
        assertTrue(activity.autoShotOn);
        assertTrue(activity.autoShotButton.isSelected());
        assertEquals("Auto shot is on", text(activity.toastView, R.id.toast_message));
        activity.lightButton.performClick();
        // Both toggles were changed before destroy. The next scanner opens with auto shot on and
        // the torch off, so the settings outlive the activity.
        scanner.pause().stop().destroy();

        CaptureActivity next = Scans.open(false);
        assertTrue(next.autoShotOn);
        assertFalse(next.lightOn);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, next.cameraController.camera.getParameters().getFlashMode());
    }

    @Test
    public void closingReportsThePagesUnlessTheyAreDiscarded() throws Exception
    {
        scene.page(0.8f);
        ActivityController<CaptureActivity> scanner = Scans.open(true, false, 0);
        // Each round shoots one page in a scanner with the page list and ends it a different way.
        Scans.shoot(scanner.get());
        // closeScanner(false) finishes the activity. After destroy, one page is reported and the
        // static instance is cleared.
        CaptureActivity.closeScanner(false);
        assertTrue(scanner.get().isFinishing());
        scanner.pause().stop().destroy();
        assertEquals(1, RecognizerStandIn.completedPages.length);
        assertNull(CaptureActivity.instance);

        scanner = Scans.open(true, false, 0);
        Scans.shoot(scanner.get());
        File photo = new File(scanner.get().pageAdapter.items.get(0).getPhotoPath());
        // closeScanner(true) reports no pages and deletes the page's photo.
        CaptureActivity.closeScanner(true);
        scanner.pause().stop().destroy();
        assertEquals(0, RecognizerStandIn.completedPages.length);
        assertFalse(photo.exists());

        scanner = Scans.open(true, false, 0);
        Scans.shoot(scanner.get());
        photo = new File(scanner.get().pageAdapter.items.get(0).getPhotoPath());
        // The back button ends the scanner the same way as closeScanner(true) here.
        scanner.get().backButton.performClick();
        assertTrue(scanner.get().isFinishing());
        scanner.pause().stop().destroy();
        assertEquals(0, RecognizerStandIn.completedPages.length);
        assertFalse(photo.exists());
    }

    @Test
    public void aDeviceTurnHeldOver150MsTurnsTheControlsAndAutoRotateSwitchesTheListener() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        // An accelerometer is added so that the activity has a sensor to listen to.
        // ACCELEROMETER_ROTATION set to 1 turns the system's auto-rotate on.
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        CaptureActivity activity = Scans.open(true);
        assertFalse(activity.autoShot);
        // With auto-rotate on, the activity registers one listener and autoShot is false.
        assertEquals(1, shadowSensors.getListeners().size());

        // The device's left side goes up.
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {-9.8f, 0, 0}).build());
        // deviceRotation follows the reading at once, but screenRotation keeps its old value until
        // the turn has lasted 150 ms.
        assertEquals(270, activity.deviceRotation);
        assertEquals("not before 150 ms", 0, activity.screenRotation);
        // Sleeps past 150 ms in real time, so the next event within the same quarter turn commits
        // the turn.
        Thread.sleep(200);
        // A degree later, within the same quarter turn.
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {-9.8f, 0.2f, 0}).build());
        // The commit turns the content 270 degrees, animates the capture button and moves
        // autoShotButton to the top right.
        assertEquals(270, activity.screenRotation);
        assertEquals(270f, activity.contentRotator.rotationDegrees, 0);
        assertNotNull(activity.captureButton.getAnimation());
        assertEquals(Gravity.TOP | Gravity.RIGHT,
                ((FrameLayout.LayoutParams) activity.autoShotButton.getLayoutParams()).gravity);

        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        // Turning auto-rotate off and calling the observer directly removes the listener and sets
        // autoShot.
        activity.observer.onChange(false);
        assertTrue(activity.autoShot);
        assertEquals(0, shadowSensors.getListeners().size());
    }
}
