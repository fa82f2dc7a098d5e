package com.e1c.mobile.recogn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.e1c.mobile.recogn.stubs.RecognizerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A series: shots into the strip, the gallery, its menu and dialogs, the reorder grid and the
 * thumbnails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class SeriesTest
{
    @Rule
    public final Scans.Scene scene = new Scans.Scene();

    /**
     * Only gallery() sets this field, and only tests that drive the lifecycle to destruction after
     * completing read it.
     */
    private ActivityController<CaptureActivity> scanner;

    /** A series with the given number of pages, in the gallery on its last page. */
    private CaptureActivity gallery(int pages) throws Exception
    {
        // Share 0.8 gives left = 300 × 0.2 = 60 and top = 400 × 0.2 = 80, so the light page spans
        // 480 by 640 of the 600 by 800 scene.
        scene.page(0.8f);
        // The arguments turn series mode on, leave returnAllPages off and set checking quality to
        // 0, so each shot is reported to RecognizerStandIn.pageResults as it is taken.
        scanner = Scans.open(true, false, 0);
        CaptureActivity activity = scanner.get();
        for (int i = 0; i < pages; i++)
            Scans.shoot(activity);
        // The counter's first child opens the gallery; the tests then expect one more item than
        // pages, namely the plus item at the end.
        activity.countLayout.getChildAt(0).performClick();
        Scans.settle(activity);
        return activity;
    }

    private static GalleryViewHolder strip(CaptureActivity activity, int position)
    {
        // The holder may not be bound until the loopers have run, and without a bound holder
        // findViewHolderForAdapterPosition returns null.
        Scans.settle(activity);
        return (GalleryViewHolder) activity.pageList.findViewHolderForAdapterPosition(position);
    }

    /**
     * The menu view must exist after the more button is pressed; otherwise findViewById throws on
     * a null menuView.
     */
    private static void menu(CaptureActivity activity, int item)
    {
        // The clicked item's own handler is expected to close the menu; settle then finishes any
        // work it posted.
        activity.moreButton.performClick();
        activity.menuView.findViewById(item).performClick();
        Scans.settle(activity);
    }

    private static void answer(CaptureActivity activity, int button)
    {
        // Only the most recently shown AlertDialog is answered, so each menu action must have
        // opened its dialog before this is called.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        Scans.settle(activity);
    }

    @Test
    public void aShotAddsAPageToTheStripAndTheCounterAndShrinksIntoItsThumbnail() throws Exception
    {
        scene.page(0.8f);
        CaptureActivity activity = Scans.open(true);
        // The listener records every view added to the overlay during the shot, which lets the
        // test count the photo that flies into the strip.
        List<View> shrunk = new ArrayList<>();
        activity.overlayLayout.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener()
        {
            @Override
            public void onChildViewAdded(View parent, View child)
            {
                shrunk.add(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child)
            {
            }
        });
        Scans.shoot(activity);
        // After a shot in series mode the screen stays in mode 1, the camera mode, with no current
        // page.
        assertEquals(1, activity.mode);
        assertNull(activity.currentPage);
        assertEquals(1, activity.pageAdapter.items.size());
        Gallery.Item page = activity.pageAdapter.items.get(0);
        assertEquals(1, page.mID);
        // With returnAllPages off, each finished page's document path is reported at once, in shot
        // order.
        assertEquals(Collections.singletonList(page.getDocPath()), RecognizerStandIn.pageResults);
        assertEquals("1", activity.countText.getText().toString());
        assertEquals(View.VISIBLE, activity.countLayout.getVisibility());
        assertTrue(new File(page.getThumbPath()).exists());

        // Exactly one overlay child means one shrinking photo per shot; the next two lines check
        // that the animation end removed it again.
        assertEquals("the photo shrank into the strip", 1, shrunk.size());
        assertNull("the animation's end removes it", activity.capturedImage);
        assertEquals(0, activity.overlayLayout.getChildCount());

        Scans.shoot(activity);
        assertEquals("the camera takes the next shot", 2, activity.pageAdapter.items.size());
        assertEquals(2, activity.pageAdapter.items.get(1).mID);
        assertEquals("2", activity.countText.getText().toString());
    }

    @Test
    public void withReturnAllPagesThePagesReachTheHostOnlyAtCompletion() throws Exception
    {
        scene.page(0.8f);
        // With returnAllPages on, nothing should reach pageResults until the scanner closes.
        ActivityController<CaptureActivity> scanner = Scans.open(true, true, 0);
        Scans.shoot(scanner.get());
        Scans.shoot(scanner.get());
        assertTrue(RecognizerStandIn.pageResults.isEmpty());
        CaptureActivity.closeScanner(false);
        // The full page array is checked only after destroy, so delivery is expected at the end of
        // the lifecycle and not at closeScanner.
        scanner.pause().stop().destroy();
        assertEquals(2, RecognizerStandIn.completedPages.length);
    }

    @Test
    public void theGalleryShowsAPickedPageAndItsPlusItemReturnsToTheCamera() throws Exception
    {
        CaptureActivity activity = gallery(2);
        assertEquals(3, activity.mode);
        List<Gallery.Item> items = activity.pageAdapter.items;
        // Two shots give two pages plus the placeholder at index 2; gallery() leaves the last real
        // page selected.
        assertEquals(3, items.size());
        assertTrue(items.get(2).isPlaceholder);
        assertSame(items.get(1), activity.currentPage);
        // The label counts only real pages, giving "2 of 2" and not "2 of 3".
        assertEquals("2 of 2", activity.statusLabel.getText().toString());
        assertEquals(View.VISIBLE, strip(activity, 1).selectionView.getVisibility());

        strip(activity, 0).itemView.performClick();
        assertSame(items.get(0), activity.currentPage);
        assertEquals("1 of 2", activity.statusLabel.getText().toString());
        // The big view shows the picked page's document file, not its thumbnail.
        assertEquals(items.get(0).getDocPath(), activity.pageThumbnail.imageUri.getPath());
        assertEquals(View.GONE, strip(activity, 1).selectionView.getVisibility());

        // Pressing the placeholder returns to mode 1 and drops it from the list, leaving the two
        // pages and a live camera.
        strip(activity, 2).itemView.performClick();
        assertEquals(1, activity.mode);
        assertEquals(2, activity.pageAdapter.items.size());
        assertNotNull(activity.cameraController.camera);
    }

    @Test
    public void completeClosesTheScannerAndReportsEveryPage() throws Exception
    {
        CaptureActivity activity = gallery(2);
        activity.completeView.findViewById(R.id.btnComplete).performClick();
        assertTrue(activity.isFinishing());
        scanner.pause().stop().destroy();
        // Two pages plus the placeholder make three items, but only the two pages are reported.
        assertEquals("the plus item is left out", 2, RecognizerStandIn.completedPages.length);
    }

    @Test
    public void menuEditMakesBackupsThatBackRestoresAndDoneAccepts() throws Exception
    {
        CaptureActivity activity = gallery(2);
        Gallery.Item page = activity.currentPage;
        menu(activity, R.id.recognMenuEdit);
        assertEquals(2, activity.mode);
        // The backup sits beside the document under its temporary suffix; the edit is expected to
        // create it when editing begins.
        String backup = Gallery.Item.addTempSuffix(page.getDocPath());
        assertTrue(new File(backup).exists());
        // The pixel size before rotation lets the check after back prove that the file itself was
        // restored, not just the orientation field.
        int[] upright = Scans.size(page.getDocPath());

        activity.rotateButton.performClick();
        Scans.settle(activity);
        assertEquals(3, page.orientation);
        activity.onBackPressed();
        assertEquals(3, activity.mode);
        assertEquals("the edit is undone", 0, page.orientation);
        // The rotated file must match the upright width and height again, and the backup must be
        // consumed.
        assertArrayEquals(upright, Scans.size(page.getDocPath()));
        assertFalse(new File(backup).exists());

        menu(activity, R.id.recognMenuEdit);
        activity.rotateButton.performClick();
        Scans.settle(activity);
        // The thumbnail is deleted first so that its existence afterwards proves Done makes it
        // again.
        new File(page.getThumbPath()).delete();
        activity.rightButton.performClick();
        Scans.settle(activity);
        assertEquals(3, activity.mode);
        assertEquals(3, page.orientation);
        assertFalse(new File(backup).exists());
        assertTrue("the thumbnail is made again", new File(page.getThumbPath()).exists());
        // Index 2, because the two shots were reported at 0 and 1; accepting the edit reports the
        // page once more.
        assertEquals(page.getDocPath(), RecognizerStandIn.pageResults.get(2));
    }

    @Test
    public void menuRescanAsksThenReshootsThePageInPlace() throws Exception
    {
        CaptureActivity activity = gallery(2);
        Gallery.Item first = activity.pageAdapter.items.get(0);
        strip(activity, 0).itemView.performClick();
        menu(activity, R.id.recognMenuRescan);
        // A device turn refits the open dialog.
        activity.orientationListener.onOrientationChanged(90);
        // The sleep lets real time pass, not looper time, between the two nearby readings; after
        // the pair the dialog content is expected to be turned to 270 degrees.
        Thread.sleep(200);
        activity.orientationListener.onOrientationChanged(91);
        assertEquals(270f, activity.dialog.findViewById(android.R.id.content).getRotation(), 0);
        answer(activity, DialogInterface.BUTTON_NEGATIVE);
        assertNull(activity.dialog);
        assertEquals(3, activity.mode);

        menu(activity, R.id.recognMenuRescan);
        answer(activity, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, activity.mode);
        assertTrue(activity.reshooting);
        // The strip is torn down for a reshoot, and back rebuilds the gallery without taking a
        // picture.
        assertNull("no strip while reshooting", activity.pageList);
        activity.onBackPressed();
        assertEquals("back leaves the reshoot", 3, activity.mode);
        assertFalse(activity.reshooting);

        menu(activity, R.id.recognMenuRescan);
        answer(activity, DialogInterface.BUTTON_POSITIVE);
        // Share 0.3 gives left = 210 and top = 280, a page of only 180 by 240, which the test
        // expects to score a border quality near 1.8.
        scene.page(0.3f);
        Scans.shoot(activity);
        assertEquals(3, activity.mode);
        assertFalse(activity.reshooting);
        // The reshot page replaces the first page in place: it is the same Item object at the same
        // index, with no new item added.
        assertSame(first, activity.pageAdapter.items.get(0));
        assertSame(first, activity.currentPage);
        assertEquals("the small page", 1.8f, first.mBorderQuality, 0.1f);
        assertEquals(3, activity.pageAdapter.items.size());
    }

    @Test
    public void menuRemoveAsksThenDropsThePageAndItsFilesAndSelectsTheNext() throws Exception
    {
        // Four shots give five items; removing the second of them should leave four, with the
        // third now at index 1.
        CaptureActivity activity = gallery(4);
        List<Gallery.Item> items = activity.pageAdapter.items;
        Gallery.Item second = items.get(1), third = items.get(2), fourth = items.get(3);
        strip(activity, 1).itemView.performClick();
        menu(activity, R.id.recognMenuRemove);
        answer(activity, DialogInterface.BUTTON_POSITIVE);
        assertNull(activity.dialog);
        assertEquals(4, items.size());
        assertFalse(items.contains(second));
        assertSame(third, items.get(1));
        // Removal deletes the page's photo file along with dropping the item.
        assertFalse(new File(second.getPhotoPath()).exists());
        assertSame(third, activity.currentPage);
        assertTrue(third.isSelected);
        assertEquals(3, activity.mode);

        // A page removed ahead of the selection leaves the selection on its page.
        activity.pageAdapter.removeItem(0);
        assertEquals(0, activity.pageAdapter.selectedPosition);
        strip(activity, 1).itemView.performClick();
        assertSame(fourth, activity.currentPage);
        assertFalse(third.isSelected);

        // The last page removed selects the one before it; the last of all reopens the camera.
        menu(activity, R.id.recognMenuRemove);
        answer(activity, DialogInterface.BUTTON_POSITIVE);
        assertSame(items.get(0), activity.currentPage);
        assertEquals(3, activity.mode);
        // Removing the only page left also drops the placeholder and returns to mode 1.
        menu(activity, R.id.recognMenuRemove);
        answer(activity, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, activity.mode);
        assertTrue(activity.pageAdapter.items.isEmpty());
    }

    @Test
    public void changeOrderIsOfferedFromTwoPagesAndCancelClosesTheMenu() throws Exception
    {
        CaptureActivity activity = gallery(1);
        activity.moreButton.performClick();
        assertEquals(View.GONE, activity.menuView.findViewById(R.id.recognMenuChangeOrder).getVisibility());
        activity.menuView.findViewById(R.id.recognMenuCancel).performClick();
        assertNull(activity.menuView);

        // A second gallery in the same test rewrites the scene and replaces the scanner field with
        // a new activity.
        activity = gallery(2);
        activity.moreButton.performClick();
        assertEquals(View.VISIBLE, activity.menuView.findViewById(R.id.recognMenuChangeOrder).getVisibility());
    }

    /** Drags the grid's page at position by its handle, past the right of the next cell. */
    private static void dragRight(CaptureActivity activity, int position)
    {
        GridRecyclerView grid = activity.reorderList;
        BigItemViewHolder holder = (BigItemViewHolder) grid.findViewHolderForAdapterPosition(position);
        Rect handle = new Rect();
        // The handle's rect starts in the handle's own coordinates and is then moved into the
        // grid's, so the touch lands on the handle.
        holder.dragHandle.getDrawingRect(handle);
        grid.offsetDescendantRectToMyCoords(holder.dragHandle, handle);
        float x = handle.exactCenterX(), y = handle.exactCenterY();
        long time = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves each add one eighth of a cell width, reaching 1.25 cell widths at step 10.
        // Each step runs 20 ms of looper time so that the drag animation can advance.
        for (int step = 1; step <= 10; step++)
        {
            grid.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE,
                    x + holder.itemView.getWidth() * step / 8f, y, 0));
            Scans.idle(20);
        }
        // The same holder for the dragged id shows that the grid did not recycle the row that is
        // being held.
        assertSame("the dragged row stays held", holder, grid.findViewHolderForItemId(holder.getItemId()));
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_UP,
                x + holder.itemView.getWidth() * 1.25f, y, 0));
        // Half a second of looper time lets the drop animation and the adapter update finish
        // before the checks.
        Scans.idle(500);
    }

    private static String number(CaptureActivity activity, int position)
    {
        // This helper throws if the position has no bound holder, so it is meant only for rows the
        // grid shows.
        return ((BigItemViewHolder) activity.reorderList.findViewHolderForAdapterPosition(position))
                .numberView.getText().toString();
    }

    @Test
    public void aPageDraggedInTheReorderGridMovesAndDoneGivesTheStripTheOrder() throws Exception
    {
        CaptureActivity activity = gallery(3);
        // The copy keeps the original order even though the adapter's own list changes later.
        List<Gallery.Item> pages = new ArrayList<>(activity.pageAdapter.items.subList(0, 3));
        strip(activity, 0).itemView.performClick();
        menu(activity, R.id.recognMenuChangeOrder);
        // Mode 5 is the reorder grid; its status label changes to the grid's title.
        assertEquals(5, activity.mode);
        assertEquals("Change order", activity.statusLabel.getText().toString());
        dragRight(activity, 0);
        BigGalleryAdapter grid = (BigGalleryAdapter) activity.reorderList.getAdapter();
        // Dragging position 0 past the next cell swaps the first two pages, giving [1, 0, 2]; the
        // numbers follow the new positions.
        assertEquals(Arrays.asList(pages.get(1), pages.get(0), pages.get(2)), grid.displayItems);
        assertEquals("01", number(activity, 0));
        assertEquals("02", number(activity, 1));

        activity.rightButton.performClick();
        Scans.settle(activity);
        assertEquals(3, activity.mode);
        assertEquals(Arrays.asList(pages.get(1), pages.get(0), pages.get(2)),
                activity.pageAdapter.items.subList(0, 3));
        // The selected page was the first page, clicked at index 0; after Done it sits at index 1,
        // and the selection moves with it.
        assertEquals("the selection follows its page", 1, activity.pageAdapter.selectedPosition);
        assertSame(pages.get(0), activity.currentPage);
    }

    @Test
    public void backFromTheReorderGridKeepsTheOldOrder() throws Exception
    {
        CaptureActivity activity = gallery(2);
        List<Gallery.Item> pages = new ArrayList<>(activity.pageAdapter.items.subList(0, 2));
        menu(activity, R.id.recognMenuChangeOrder);
        dragRight(activity, 0);
        // The grid's order really changed, so keeping the old order after back proves the change
        // was thrown away.
        assertNotEquals(pages, ((BigGalleryAdapter) activity.reorderList.getAdapter()).displayItems);
        activity.onBackPressed();
        Scans.settle(activity);
        assertEquals(3, activity.mode);
        assertEquals(pages, activity.pageAdapter.items.subList(0, 2));
    }

    private static int marker(View attentionIcon)
    {
        // The marker colour is the solid colour of the attention icon's GradientDrawable
        // background.
        return ((GradientDrawable) attentionIcon.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void thumbnailsCarryTheQualityMarkerAndTheGridMakesItsOwnFromTheResult() throws Exception
    {
        // The scene changes between shots: a page without text lines, then a page with text, then
        // the small page; the markers are expected green, yellow and red in that order.
        scene.page(0.8f, false);
        CaptureActivity activity = Scans.open(true);
        Scans.shoot(activity);
        scene.page(0.8f);
        Scans.shoot(activity);
        scene.page(0.3f);
        Scans.shoot(activity);
        assertNotNull(strip(activity, 0).thumbnailView.getDrawable());
        assertEquals(Color.GREEN, marker(strip(activity, 0).attentionIconView));
        assertEquals(Color.YELLOW, marker(strip(activity, 1).attentionIconView));
        assertEquals(Color.RED, marker(strip(activity, 2).attentionIconView));

        Gallery.Item page = activity.pageAdapter.items.get(0);
        // The big thumbnail does not exist yet; it is expected to appear only once the reorder
        // grid binds the page.
        assertFalse(new File(page.getThumbBigPath()).exists());
        // The gallery is opened by hand here, because gallery() would set its own scene.
        activity.countLayout.getChildAt(0).performClick();
        Scans.settle(activity);
        menu(activity, R.id.recognMenuChangeOrder);
        BigItemViewHolder big = (BigItemViewHolder) activity.reorderList.findViewHolderForAdapterPosition(0);
        assertTrue(new File(page.getThumbBigPath()).exists());
        assertNotNull(big.thumbView.getDrawable());
        assertEquals(Color.GREEN, marker(big.attentionIcon));
        assertEquals("01", big.numberView.getText().toString());
    }
}
