/*
 * Takes single shots of the scene through CaptureActivity and checks the edit screen that follows.
 * The checks cover the saved photo and document files, the page's flags, contour and quality, the
 * buttons and messages, and what the recognizer gets on Done, back and close. Gallery.Item names
 * page files from basePath, so the tests check them by path and by decoding image sizes. A scene
 * with no page gives a shot that is only scanned, and scene.page(0.8f) gives one whose document is
 * captured.
 */
package com.e1c.mobile.recogn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.e1c.mobile.recogn.stubs.RecognizerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Collections;

/**
 * A single shot and its edit screen: the shot's result, Done and back, rotate, filters, the
 * extraction's result and the page's files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class EditScreenTest
{
    @Rule
    public final Scans.Scene scene = new Scans.Scene();

    /**
     * Returns the controller rather than the activity, so callers can run pause, stop and destroy.
     * The number goes to Scans.open as checkingQuality.
     */
    private ActivityController<CaptureActivity> shoot(int checkingQuality)
    {
        ActivityController<CaptureActivity> scanner = Scans.open(false, false, checkingQuality);
        Scans.shoot(scanner.get());
        return scanner;
    }

    @Test
    public void aShotSavesThePhotoAndOpensTheEditScreenWithItsResult() throws Exception
    {
        scene.page(0.8f);
        CaptureActivity activity = shoot(4).get();
        Gallery.Item page = activity.currentPage;
        assertTrue(page.isScanned);
        // The photo is 800x600 and the contour is its middle 640x480. The document is that box,
        // upright at 480x640.
        assertArrayEquals("the picture size", new int[] {800, 600}, Scans.size(page.getPhotoPath()));
        assertTrue(page.mDocIsCaptured);
        assertArrayEquals(new float[] {80, 60, 720, 60, 720, 540, 80, 540}, page.contour, 1);
        assertEquals("the photo's turn", 1, page.photoRotation);
        assertEquals(6.4f, page.mGeneralizedQuality, 0.1f);
        assertArrayEquals("the document, turned upright", new int[] {480, 640}, Scans.size(page.getDocPath()));

        assertEquals(2, activity.mode);
        // Leaving the camera screen releases the camera.
        assertNull("the camera is released", activity.cameraController.camera);
        // The thumbnail shows the document, which is the scanning result because mDocIsCaptured is
        // set.
        assertEquals(page.getDocPath(), activity.pageThumbnail.imageUri.getPath());
        assertEquals("Edit", activity.statusLabel.getText().toString());
        assertEquals("Done", activity.rightButton.getText().toString());
        assertNotNull(activity.cropButton);
        assertNotNull(activity.filterButton);
        assertNotNull(activity.rotateButton);
        assertNull("no required message", activity.toastView);
    }

    @Test
    public void checkingQualityDecidesWhichQualityFlagsAShotGets() throws Exception
    {
        scene.page(0.8f);
        // Quality 6.4: under 7, not under 4.
        CaptureActivity flagged = shoot(0).get();
        assertTrue(flagged.currentPage.isCropped);
        assertTrue(flagged.currentPage.isRotated);
        assertEquals("Retake or crop the page",
                ((TextView) flagged.toastView.findViewById(R.id.toast_message)).getText().toString());
        assertEquals("Retake", flagged.leftButton.getText().toString());
        assertEquals("Save", flagged.rightButton.getText().toString());
        assertEquals("The page is hard to read", flagged.shotHint.getText().toString());

        // With 1, only isRotated is set and no toast appears.
        CaptureActivity rotatedOnly = shoot(1).get();
        assertFalse(rotatedOnly.currentPage.isCropped);
        assertTrue(rotatedOnly.currentPage.isRotated);
        assertNull(rotatedOnly.toastView);

        // With 4, neither flag is set and there is no Retake button.
        CaptureActivity neither = shoot(4).get();
        assertFalse(neither.currentPage.isCropped);
        assertFalse(neither.currentPage.isRotated);
        assertNull(neither.leftButton);
    }

    @Test
    public void doneReportsThePageAndClosingReportsItsFiles() throws Exception
    {
        scene.page(0.8f);
        ActivityController<CaptureActivity> scanner = shoot(4);
        String doc = scanner.get().currentPage.getDocPath();
        // Done gives the document path to the recognizer as a page result and finishes the
        // activity.
        scanner.get().rightButton.performClick();
        assertEquals(Collections.singletonList(doc), RecognizerStandIn.pageResults);
        assertTrue(scanner.get().isFinishing());
        scanner.pause().stop().destroy();
        // After destroy, the completed list holds the one page, whose scanning result is the
        // document path, and that file is kept.
        assertEquals(1, RecognizerStandIn.completedPages.length);
        assertEquals(doc, RecognizerStandIn.completedPages[0].getScanningResult());
        assertTrue(new File(doc).exists());
    }

    @Test
    public void backResetsTheSingleShotAndReopensTheCamera() throws Exception
    {
        scene.page(0.8f);
        CaptureActivity activity = shoot(4).get();
        Gallery.Item page = activity.currentPage;
        String photo = page.getPhotoPath();
        // Back deletes the page's files, clears isScanned and contour, and goes back to mode 1
        // with the camera open; no page result is sent.
        activity.backButton.performClick();
        assertFalse(new File(photo).exists());
        assertFalse(page.isScanned);
        assertNull(page.contour);
        assertEquals(1, activity.mode);
        assertNotNull(activity.cameraController.camera);
        assertTrue(RecognizerStandIn.pageResults.isEmpty());
    }

    @Test
    public void rotateTurnsTheDocumentAQuarterAndItsIconFollows() throws Exception
    {
        scene.page(0.8f);
        ActivityController<CaptureActivity> scanner = shoot(4);
        CaptureActivity activity = scanner.get();
        // One click sets orientation to 3 and the icon to its 270 variant. The document extracted
        // again is 640x480, the 480x640 one turned a quarter.
        activity.rotateButton.performClick();
        Scans.settle(activity);
        assertEquals(3, activity.currentPage.orientation);
        assertEquals(R.drawable.doc_rotate_270, shadowOf(activity.rotateButton.getDrawable()).getCreatedFromResId());
        assertArrayEquals("no longer turned", new int[] {640, 480}, Scans.size(activity.currentPage.getDocPath()));
        // extracting is static, and it is false once settle has let the extraction finish.
        assertFalse(CaptureActivity.extracting);

        activity.rightButton.performClick();
        scanner.pause().stop().destroy();
        CaptureActivity next = Scans.open(false);
        // A new scanner's rotateIndex equals the last orientation set.
        assertEquals("the rotate index is kept", 3, next.rotateIndex);
    }

    @Test
    public void aFilterFromThePanelExtractsTheDocumentAgainWithIt() throws Exception
    {
        scene.page(0.8f);
        CaptureActivity activity = shoot(4).get();
        activity.filterButton.performClick();
        // The panel holds three filter buttons; the one with view ID 2 sets filterIndex 2.
        assertEquals(3, activity.filterButtons.size());
        View text = activity.filterPanel.findViewById(2);
        // An ACTION_DOWN alone applies the filter, and settle lets the new extraction finish.
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Scans.settle(activity);
        assertEquals(2, activity.currentPage.filterIndex);
        assertTrue(text.isSelected());
        Bitmap doc = BitmapFactory.decodeFile(activity.currentPage.getDocPath());
        int pixel = doc.getPixel(doc.getWidth() / 3, doc.getHeight() / 3);
        // A pixel a third of the way in from the top left is pure white or pure black, as a
        // black-and-white filter gives.
        assertTrue("black and white", pixel == Color.WHITE || pixel == Color.BLACK);

        // Lifting the finger closes the panel.
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertNull(activity.filterPanel);
    }

    @Test
    public void anExtractionThatCapturesTheDocumentAddsTheFilterAndRotateButtons()
    {
        // A grey frame: no document, so the shot is only scanned.
        CaptureActivity activity = shoot(4).get();
        // With nothing captured there is no contour and no filter or rotate button, and the
        // thumbnail shows the photo.
        Gallery.Item page = activity.currentPage;
        assertFalse(page.mDocIsCaptured);
        assertNull(page.contour);
        assertNull(activity.filterButton);
        assertNull(activity.rotateButton);
        assertEquals(page.getPhotoPath(), activity.pageThumbnail.imageUri.getPath());

        activity.cropButton.performClick();
        // With no found contour, the editor starts on the whole 800x600 photo.
        assertArrayEquals("the whole photo", new float[] {0, 0, 800, 0, 800, 600, 0, 600},
                activity.contourView.getContour(), 0.5f);
        // Done in the crop editor extracts the document, which sets mDocIsCaptured and
        // hasExtracted and adds the two buttons.
        activity.rightButton.performClick();
        Scans.settle(activity);
        assertTrue(page.mDocIsCaptured);
        assertTrue(activity.hasExtracted);
        // The expected value is 136 / 25.5, about 5.33, within 0.2.
        assertEquals("grey paper", 136 / 25.5f, page.mWhitePaperQuality, 0.2f);
        assertNotNull(activity.filterButton);
        assertNotNull(activity.rotateButton);
        assertEquals(page.getDocPath(), activity.pageThumbnail.imageUri.getPath());
    }

    @Test
    public void pageFilesForTheHost() throws Exception
    {
        Gallery.Item photoOnly = shoot(4).get().currentPage;
        assertEquals(photoOnly.getPhotoPath(), photoOnly.getScanningResult());
        // The copy is in the same directory but has ID 99, so its basePath ends in "i99".
        Gallery.Item copy = new Gallery.Item(99, new File(photoOnly.basePath).getParent(), false, 0);
        copy.copyFrom(photoOnly);
        // copyFrom copies isScanned but no files, so the copy's result is its own photo path.
        assertEquals("a copy's result is its own photo", copy.getPhotoPath(), copy.getScanningResult());
        // Nothing is captured, so the state file and thumbnails go and the photo stays as the
        // result.
        photoOnly.removeFilesExceptResultImage();
        assertTrue("the photo is the result", new File(photoOnly.getPhotoPath()).exists());
        assertFalse(new File(photoOnly.getStatePath()).exists());
        photoOnly.reset();
        // reset clears isScanned and mDocIsCaptured, so the result becomes null.
        assertNull(photoOnly.getScanningResult());

        scene.page(0.8f);
        Gallery.Item page = shoot(4).get().currentPage;
        assertEquals(page.getDocPath(), page.getScanningResult());
        // With mDocIsCaptured set, the photo and idle files go as well, and the document stays.
        page.removeFilesExceptResultImage();
        assertTrue(new File(page.getDocPath()).exists());
        assertFalse(new File(page.getPhotoPath()).exists());
        assertFalse(new File(page.getIdlePath()).exists());
        // removeAllFiles deletes the document too.
        page.removeAllFiles();
        assertFalse(new File(page.getDocPath()).exists());
    }
}
