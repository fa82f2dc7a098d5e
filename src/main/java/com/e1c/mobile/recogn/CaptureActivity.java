/*
 * Runs a full-screen document scanner that drives a native recognizer through the nativeObject
 * handle. showScanner packs settings and texts into an Intent that onCreate reads back. From then
 * on setMode tears down every view and builds the set for the next mode: camera, single-page edit,
 * gallery strip, crop or reorder. Native code reports preview boxes, shot results and
 * re-extractions through static @Keep methods that reach the live screen via instance and update
 * currentPage. Shots go from onPhotoTaken through processPhoto to onRecognitionResult, which opens
 * edit or, in a series, stores the page. onDestroy hands the real pages back once through
 * NativeOnScanCompletion.
 */
package com.e1c.mobile.recogn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Each view field is null unless the current mode shows it. The ensure methods build a view once
 * and store it, and setMode detaches and nulls every one before building the next mode. Layout
 * builders read orientation, in quarter turns 0 to 3, and deviceRotation, in degrees 0, 90, 180
 * and 270. rotateViews reapplies the builders to whichever views exist.
 */
public class CaptureActivity extends Activity {

    /**
     * Rotate-button icons indexed by a page's orientation, 0 to 3, as read in ensureRotateButton
     * and rotateDocument. Any orientation outside that range cannot be used as an index here.
     */
    public static final int[] rotateIconIds = {
        R.drawable.doc_rotate_0, R.drawable.doc_rotate_90, R.drawable.doc_rotate_180, R.drawable.doc_rotate_270
    };
    /**
     * Guard around the extractDocumentEx calls made by rotateDocument and the filter buttons: a
     * request that finds it set is dropped. It is static, so it is shared by every instance, and
     * it is cleared again even when the native call throws an Exception, because the catch
     * swallows it.
     */
    public static boolean extracting;
    /**
     * The screen that the static native callbacks act on. onCreate sets it, onDestroy clears it
     * only while it still points at that screen, and each static callback checks it for null
     * first, so results arriving after close are dropped.
     */
    public static CaptureActivity instance;
    /**
     * Content observer that onDestroy unregisters from the content resolver.
     */
    public final RotationObserver observer = new RotationObserver(this, new Handler());
    /**
     * Opaque native handle passed as the first argument of every native call. onDestroy sets it to
     * 0 right after reporting completion, so completion is reported at most once per screen.
     */
    public long nativeObject;
    /**
     * Adapter of the thumbnail strip. Its items list is the page list for the whole session; in
     * the gallery it also holds plusItem at the end, and its plusCount counts placeholder items so
     * onDestroy can size the array of real pages.
     */
    public SmallGalleryAdapter pageAdapter;
    /**
     * Page being shot, edited, cropped or shown. Null in camera mode means the next shot appends a
     * new page; non-null means the shot reuses that page, as in a rescan.
     */
    public Gallery.Item currentPage;
    /**
     * Placeholder appended by ensurePageList on entering the gallery and removed by setMode on
     * leaving it; picking it in the strip returns to the camera.
     */
    public Gallery.Item plusItem;
    /**
     * Snapshot of the page fields taken by onEditClick and copied back by onBackPressed when an
     * edit started from the gallery is abandoned.
     */
    public final Gallery.Item editBackup = new Gallery.Item();
    /**
     * Last non-empty hint text. setHintText keeps it when given null or empty text, and ensureHint
     * shows it on a newly built label, so the hint survives mode changes.
     */
    public String statusText;
    public FrameLayout rootLayout;
    public PreviewSurface cameraPreview;
    public RelativeLayout overlayLayout;
    public ImageView capturedImage;
    public RotatableFrameLayout previewRotator;
    public RotatableFrameLayout contentRotator;
    public RotatableFrameLayout cropRotator;
    public FrameLayout bottomContainer;
    public FrameLayout topBar;
    public ZoomContourView pageThumbnail;
    public ImageButton backButton;
    public ImageButton moreButton;
    public Button leftButton;
    public Button rightButton;
    public FrameLayout countLayout;
    public TextView countText;
    public View completeView;
    public LinearLayout filterLayout;
    public ImageButton filterButton;
    public TextView filterLabel;
    public LinearLayout rotateLayout;
    public ImageButton rotateButton;
    public LinearLayout cropLayout;
    public ImageButton cropButton;
    public LinearLayout toolbarRow;
    public FrameLayout menuView;
    public LinearLayout filterPanel;
    public View selectedFilterButton;
    public final ArrayList<FrameLayout> filterButtons = new ArrayList<>(3);
    public RecyclerView pageList;
    public GridRecyclerView reorderList;
    public ImageButton captureButton;
    public ImageButton lightButton;
    public ImageButton autoShotButton;
    public TextView previewMessage;
    public TextView shotHint;
    public TextView statusLabel;
    public TextView hintText;
    public BoxOverlayView boxOverlay;
    public ZoomContourView contourView;
    public View toastView;
    /**
     * Confirmation dialog opened from the gallery menu, or null. rotateViews refits it when the
     * device turns, and every dismiss and cancel path sets this field back to null.
     */
    public AlertDialog dialog;
    /**
     * Size of the dialog content recorded by fitDialog when it is called with measure set, which
     * happens on show; later rotations reuse it. Both stay 0 until such a call.
     */
    public int dialogWidth;
    public int dialogHeight;
    /**
     * Enabled in onStart and disabled in onStop and onDestroy.
     */
    public OrientationTracker orientationListener;
    public boolean started;
    public int screenRotation = 0;
    /**
     * Device rotation in degrees, compared against 0, 90, 180 and 270 by the layout builders,
     * unlike orientation, which counts quarter turns.
     */
    public int deviceRotation = 0;
    /**
     * When false, normalizeAngle adds an extra 90 degrees to every angle it returns.
     */
    public boolean portrait;
    /**
     * Quarter turns from 0 to 3. Odd values lay the toolbar, filter panel and page strip out as
     * columns, even values as rows; most layout builders switch on it with 0 falling into the
     * default case.
     */
    public int orientation;
    /**
     * Rotation value passed through the mapping in processPhotoData before it reaches
     * processPhoto.
     */
    public int photoRotation;
    public String statusMessage;
    public boolean returnAllPages;
    /**
     * Quality rule selector read by onRecognitionResult: it picks which generalized-quality
     * threshold, 4 or 7, flags a page as cropped or as rotated.
     */
    public int checkingQuality;
    /**
     * Filter type codes offered for a page; a page's filterIndex indexes this array. The filter
     * button is added only when it holds more than one code.
     */
    public int[] filters;
    /**
     * Series capture: pages pile up in the strip, each is stored once its result arrives, and the
     * camera stays open for the next one. Without it a single shot goes straight to edit mode and
     * Done closes the screen.
     */
    public boolean captureSeries;
    public boolean allowAutoCapture;
    public boolean lightOn;
    public boolean autoShotOn;
    /**
     * Orientation handed to each new Gallery.Item. rotateDocument updates it from the page just
     * turned, and it is saved in preferences under recogn_rotate_idx on destroy.
     */
    public int rotateIndex;
    public String requiredMessage;
    public String filtersText;
    public String rotateText;
    public String cropText;
    public String captureOnText;
    public String captureOffText;
    public String reshootText;
    public String doneText;
    public String cancelText;
    public String saveText;
    public String noneFilterText;
    public String textFilterText;
    public String textImageFilterText;
    public String completeText;
    public String imageOfText;
    public String editText;
    public String rescanText;
    public String removeText;
    public String changeOrderText;
    public String yesText;
    public String noText;
    public String rescanPageText;
    public String removePageText;
    public int accentColor;
    /**
     * Screen mode: 0 before the first setMode, 1 camera, 2 edit of one page, 3 gallery strip, 4
     * crop, 5 reorder. Change it only through setMode, which reads the old value to decide what to
     * release and the new one to decide what to build.
     */
    public int mode = 0;
    /**
     * Set by onEditClick. In edit mode it tells onBackPressed and onBottomButtonClick that the
     * page came from the gallery, so its temp backup files must be restored or deleted.
     */
    public boolean pendingEdits;
    public CameraController cameraController;
    /**
     * Fade duration in milliseconds, read from the platform's short animation time by showMessage.
     */
    public int messageDuration;
    public boolean showMessages = true;
    /**
     * Cleared on the first preview frame, which shows the auto-shot hint.
     */
    public boolean firstPreviewFrame = true;
    /**
     * True while the system's auto-rotate is off; the orientation listener stays disabled then.
     */
    public boolean autoShot;
    /**
     * Preview frame size; onResultPreviewRecognition uses it to map and scale the detection boxes
     * into the overlay.
     */
    public int previewWidth;
    public int previewHeight;
    /**
     * Set when a rescan is confirmed. Camera mode then omits the strip and count button, and the
     * next result replaces currentPage and returns to the gallery instead of appending a page.
     */
    public boolean reshooting;
    /**
     * True from onPhotoTaken until onRecognitionResult. While set, manual capture, the light and
     * auto-shot toggles, auto-shot itself and back in camera mode are ignored.
     */
    public boolean processing;
    /**
     * Set in onCreate. onResultPreviewRecognition measures its 1.5 s and 5 s delays from it.
     */
    public long lastMessageTime;
    /**
     * Cleared on entering edit mode and set by onResultExtractDocument. When an edit from the
     * gallery is confirmed, it decides whether the thumbnails are rebuilt.
     */
    public boolean hasExtracted;
    /**
     * Background handler created in onCreate only for series capture. Photo processing and preview
     * restart run on it while the strip exists; onDestroy drops its queue and quits the thread.
     */
    public Handler handler;
    public HandlerThread handlerThread;

    /**
     * Reports one finished page: its result path, id, captured and processed flags, the five
     * quality scores and the tips value.
     */
    public static native void NativePageRecognitionResult(long nativeObject, String imagePath, int pageNumber, boolean mDocIsCaptured,
                                                          boolean mIsProssed, float mGeneralizedQuality,
                                                          float mPerspectiveDistortionQuality, float mWhitePaperQuality,
                                                          float mTextContrastQuality, float mBorderQuality,
                                                          long mTips);

    /**
     * Final report of the session, given the real pages with placeholders left out.
     */
    public static native void NativeOnScanCompletion(long nativeObject, boolean allPages, Gallery.Item[] items);

    /**
     * Processes the photo stored under the page base path, with the mapped rotation, the page
     * orientation and a filter type code.
     */
    public static native void processPhoto(long nativeObject, String srcPath, int photoRotation, int orientation,
                                           int filterType);

    /**
     * Re-extracts the current page from a contour, an orientation in quarter turns and a filter
     * type code.
     */
    public static native void extractDocumentEx(long nativeObject, float[] contour, int orientation, int filterType);

    /**
     * Takes raw preview frame bytes together with their width and height.
     */
    public static native void processPreview(long nativeObject, byte[] data, int width, int height);

    /**
     * Called after a series page's result is reported, and again when an edit from the gallery is
     * confirmed.
     */
    public static native void savePageForPostprocessing(long nativeObject);

    /**
     * Loads the page stored under srcPath, its base path, before the gallery or an edit shows it.
     */
    public static native void backToPagePostprocessing(long nativeObject, String srcPath);

    /**
     * Called when the camera flow is left: after a single shot's result, after a rescan's result
     * or abandonment, and when the series camera is left for the gallery.
     */
    public static native void onVisualContextBreak(long nativeObject);

    /**
     * Returns a contour for a photo of the given size; crop mode calls it for a scanned page that
     * has none stored.
     */
    public static native float[] getContourForPhoto(long nativeObject, int width, int height);

    /**
     * Opens the scanner screen. Each setting and text goes under a fixed extra key that onCreate
     * reads back, so a key changed on one side only leaves the field null, 0 or false. The given
     * activity serves only as the launching context.
     */
    @Keep
    public static void showScanner(Activity activity, long nativeObject, String statusMessage, boolean returnAllPages,
                                   int checkingQuality, int[] filters, boolean captureSeries,
                                   boolean allowAutoCapture, int autoShotDelay, String requiredMessage,
                                   String filtersText, String rotate, String crop,
                                   String captureIsOn, String captureIsOf, String reshootText,
                                   String doneText, String cancelText, String saveText,
                                   String noneFilterText, String textFilterText, String textImageFilterText,
                                   String galleryCloseText, String galleryImageNumberText, String galleryEditText,
                                   String galleryTryAgainText, String galleryDeleteText, String galleryChangeOrderText,
                                   String galleryOkText, String galleryCancelText, String galleryTryAgainQuestion,
                                   String galleryDeleteQuestion, int colorID) {
        // Only one scanner is kept: an open one is finished before the new one is started.
        if (instance != null) {
            instance.finish();
        }

        final Intent intent = new Intent(activity, CaptureActivity.class);
        intent.putExtra("NATIVE_OBJECT", nativeObject);
        intent.putExtra("STATUS_MESSAGE", statusMessage);
        intent.putExtra("RETURN_ALL_PAGES", returnAllPages);
        intent.putExtra("CHECKING_QUALITY", checkingQuality);
        intent.putExtra("POSTPROCESSING_FILTERS", filters);
        intent.putExtra("CAPTURE_SERIES", captureSeries);
        intent.putExtra("ALLOW_AUTO_CAPTURE", allowAutoCapture);
        intent.putExtra("REQUIRED_MESSAGE_TEXT", requiredMessage);
        intent.putExtra("FILTERS_BTN_TEXT", filtersText);
        intent.putExtra("ROTATE_BTN_TEXT", rotate);
        intent.putExtra("CROP_BTN_TEXT", crop);
        intent.putExtra("CAPTURE_IS_ON_TEXT", captureIsOn);
        intent.putExtra("CAPTURE_IS_OFF_TEXT", captureIsOf);
        intent.putExtra("RESHOOT_TEXT", reshootText);
        intent.putExtra("DONE_TEXT", doneText);
        intent.putExtra("CANCEL_TEXT", cancelText);
        intent.putExtra("SAVE_TEXT", saveText);
        intent.putExtra("NONE_FILTER_TEXT", noneFilterText);
        intent.putExtra("TEXT_FILTER_TEXT", textFilterText);
        intent.putExtra("TEXT_WITH_IMAGE_FILTER_TEXT", textImageFilterText);
        intent.putExtra("COMPLETE_TEXT", galleryCloseText);
        intent.putExtra("IMAGE_OF_TEXT", galleryImageNumberText);
        intent.putExtra("EDIT_TEXT", galleryEditText);
        intent.putExtra("RESCAN_BTN_TEXT", galleryTryAgainText);
        intent.putExtra("REMOVE_BTN_TEXT", galleryDeleteText);
        intent.putExtra("CHANGE_ORDER_TEXT", galleryChangeOrderText);
        intent.putExtra("YES_TEXT", galleryOkText);
        intent.putExtra("NO_TEXT", galleryCancelText);
        intent.putExtra("RESCAN_PAGE_TEXT", galleryTryAgainQuestion);
        intent.putExtra("REMOVE_PAGE_TEXT", galleryDeleteQuestion);
        intent.putExtra("ACCENT_COLOR", colorID);

        // setFlags replaces any earlier flags; the screen stays out of recents, and from API level
        // M it also opens without a transition.
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        activity.startActivity(intent);
    }

    /**
     * Finishes the live screen unless it is already finishing. With discardPages every page's
     * files are deleted and the list emptied first, so onDestroy reports an empty array; without
     * it the pages stay and are reported.
     */
    @Keep
    public static void closeScanner(boolean discardPages) {
        if (instance != null && !instance.isFinishing()) {
            final SmallGalleryAdapter adapter;
            if (discardPages && (adapter = instance.pageAdapter) != null) {
                // Reset together with the clear so onDestroy's array size, items minus plusCount,
                // comes out 0 rather than negative.
                adapter.plusCount = 0;
                for (Gallery.Item item : adapter.items) {
                    item.removeAllFiles();
                }
                adapter.items.clear();
            }
            instance.finish();
        }
    }

    /**
     * Rounds density times dp; at density 2.75, 10 dp gives 27.5, rounded to 28 px.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(context.getResources().getDisplayMetrics().density * dp);
    }

    /**
     * Unrounded form, used for shadow radii.
     */
    public static float dpToPxFloat(Context context, float dp) {
        return context.getResources().getDisplayMetrics().density * dp;
    }

    /**
     * Called for each analysed preview frame. The hint text is updated in every mode; the boxes,
     * shot hint timing and auto-shot are handled only in camera mode. The controller's capturing
     * flag is cleared on both branches.
     */
    @Keep
    public static void onResultPreviewRecognition(float[] previewBox, int boxColor, float[] focusedBox,
                                                  boolean focused, String instruction, String message,
                                                  float previewGeneralizedQuality) {
        final CaptureActivity activity = instance;
        if (activity != null) {
            activity.setHintText(message);
            if (activity.mode == 1) {
                final long timeNow = System.currentTimeMillis();
                // The status message shown at camera start is dropped once 5 s have passed since
                // lastMessageTime.
                if (activity.lastMessageTime + 5000L <= timeNow && activity.previewMessage != null) {
                    activity.contentRotator.removeView(activity.previewMessage);
                    activity.previewMessage = null;
                }
                // The shot hint changes only after 1.5 s and only when the instruction differs
                // from the text already shown.
                if (activity.lastMessageTime + 1500L <= timeNow
                    && instruction.compareTo((String) activity.shotHint.getText()) != 0) {
                    activity.setShotHint(instruction);
                }

                PreviewSize size;
                // Size handed to scalePoints: orientations 0 and 2 pass the preview height first,
                // 1 and 3 the width first; an unknown orientation passes zeros.
                switch (activity.orientation) {
                case 0:
                case 2:
                    size = new PreviewSize(activity.previewHeight, activity.previewWidth);
                    break;
                case 1:
                case 3:
                    size = new PreviewSize(activity.previewWidth, activity.previewHeight);
                    break;
                default:
                    size = new PreviewSize(0, 0);
                    break;
                }

                // The names are crossed: screenHeight holds the preview width and screenWidth the
                // preview height, the two extents the box points are mirrored against below.
                final float screenHeight = activity.previewWidth;
                final float screenWidth = activity.previewHeight;
                final float[] scaledBox = new float[previewBox.length];

                // Box points are x, y pairs turned into the overlay's frame. With a 1280 by 720
                // preview and point (100, 200): orientation 0 gives (720 − 200, 100) = (520, 100),
                // 1 keeps (100, 200), 2 gives (200, 1280 − 100) = (200, 1180), and 3 gives (1180,
                // 520). Any other orientation leaves the array all zeros.
                switch (activity.orientation) {
                case 0:
                    for (int i = 0; i < previewBox.length; i += 2) {
                        scaledBox[i] = screenWidth - previewBox[i + 1];
                        scaledBox[i + 1] = previewBox[i];
                    }
                    break;
                case 1:
                    for (int i = 0; i < previewBox.length; i += 2) {
                        scaledBox[i] = previewBox[i];
                        scaledBox[i + 1] = previewBox[i + 1];
                    }
                    break;
                case 2:
                    for (int i = 0; i < previewBox.length; i += 2) {
                        scaledBox[i] = previewBox[i + 1];
                        scaledBox[i + 1] = screenHeight - previewBox[i];
                    }
                    break;
                case 3:
                    for (int i = 0; i < previewBox.length; i += 2) {
                        scaledBox[i] = screenHeight - previewBox[i];
                        scaledBox[i + 1] = screenWidth - previewBox[i + 1];
                    }
                    break;
                default:
                    break;
                }
                activity.boxOverlay.setCurrentBoxColor(boxColor);
                activity.boxOverlay.currentBox = activity.boxOverlay.scalePoints(scaledBox, size.width, size.height);
                // The focused box is scaled as given, without the per-orientation remapping
                // applied to the current box.
                activity.boxOverlay.setSightBoxColor(-12632065);
                activity.boxOverlay.sightBox = activity.boxOverlay.scalePoints(focusedBox, size.width, size.height);
                activity.boxOverlay.invalidate();

                activity.cameraController.capturing = false;
                // Auto-shot fires only when it is on, the native side reports the frame as
                // focused, and no picture or processing is underway; the hint is cleared before
                // the shot.
                if (activity.autoShotOn && focused && !activity.cameraController.takingPicture && !activity.processing) {
                    activity.setShotHint(null);
                    activity.cameraController.autoFocusAndCapture(true);
                }
            } else {
                activity.cameraController.capturing = false;
            }
        }
    }

    /**
     * Forwards a shot's result to the live screen; with no screen open it is dropped.
     */
    @Keep
    public static void onResultShotRecognition(float[] contour, int photoRotation, boolean mDocIsCaptured, long mTips,
                                               float mGeneralizedQuality, float mPerspectiveDistortionQuality,
                                               float mWhitePaperQuality, float mTextContrastQuality,
                                               float mBorderQuality, String recognizedText, String instruction) {
        final CaptureActivity activity = instance;
        if (activity != null) {
            activity.onRecognitionResult(contour, photoRotation, mDocIsCaptured, mTips, mGeneralizedQuality,
                                        mPerspectiveDistortionQuality, mWhitePaperQuality, mTextContrastQuality,
                                        mBorderQuality, recognizedText, instruction);
        }
    }

    /**
     * Applies a re-extraction result to currentPage, marks hasExtracted and redraws the thumbnail.
     * When the page flips from not captured to captured while the edit toolbar exists, the filter
     * button (with more than one filter) and the rotate button are added, since edit mode skips
     * them for uncaptured pages.
     */
    @Keep
    public static void onResultExtractDocument(boolean mDocIsCaptured, long mTips, float mGeneralizedQuality,
                                               float mPerspectiveDistortionQuality, float mWhitePaperQuality,
                                               float mTextContrastQuality, float mBorderQuality, String mText) {
        final CaptureActivity activity = instance;
        if (activity != null) {
            // Kept to detect the change from false to true. Buttons already shown are not added
            // twice, as the ensure methods return when their view exists.
            final boolean mOldCaptured = activity.currentPage.mDocIsCaptured;

            activity.currentPage.mDocIsCaptured = mDocIsCaptured;
            activity.currentPage.mTips = mTips;
            activity.currentPage.mGeneralizedQuality = mGeneralizedQuality;
            activity.currentPage.mPerspectiveDistortionQuality = mPerspectiveDistortionQuality;
            activity.currentPage.mWhitePaperQuality = mWhitePaperQuality;
            activity.currentPage.mTextContrastQuality = mTextContrastQuality;
            activity.currentPage.mBorderQuality = mBorderQuality;
            activity.hasExtracted = true;
            activity.setHintText(mText);

            activity.updateThumbnail();
            if ((mOldCaptured != mDocIsCaptured) && activity.toolbarRow != null && activity.currentPage.mDocIsCaptured) {
                if (activity.filters.length > 1) {
                    activity.ensureFilterButton();
                }
                activity.ensureRotateButton();
            }
        }
    }

    /**
     * Positive answer of the remove dialog. After the adapter drops the selected item, currentPage
     * becomes whichever item the adapter now reports as selected, or null when selection is off or
     * nothing is selected.
     */
    private void removeCurrentPage(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.dialog = null;
        final SmallGalleryAdapter adapter = pageAdapter;
        if (adapter.selectedPosition != -1) {
            adapter.removeItem(adapter.selectedPosition);
            final Gallery.Item selected;
            if (pageAdapter.selectionEnabled && pageAdapter.selectedPosition != -1) {
                selected = pageAdapter.items.get(pageAdapter.selectedPosition);
            } else {
                selected = null;
            }
            currentPage = selected;
            if (selected != null) {
                pageList.scrollToPosition(pageAdapter.items.indexOf(selected));
            }
        }
        // At most one item left means, in the gallery, only plusItem remains, so the camera
        // reopens.
        if (pageAdapter.items.size() <= 1) {
            setMode(1);
        }
    }

    /**
     * Starts editing an existing page from the gallery. The state, idle and document files are
     * copied under temp names, and the page fields are copied into editBackup. Back restores from
     * these, and confirming deletes them.
     */
    private void onEditClick(View view) {
        pendingEdits = true;
        final Gallery.Item page = currentPage;
        // Placeholders own no files, so there is nothing to back up for them.
        if (!page.isPlaceholder) {
            String pageState = page.getStatePath();
            FileUtils.copyFile(pageState, Gallery.Item.addTempSuffix(pageState));
            String pageIdle = page.getIdlePath();
            FileUtils.copyFile(pageIdle, Gallery.Item.addTempSuffix(pageIdle));
            String pageDoc = page.getDocPath();
            FileUtils.copyFile(pageDoc, Gallery.Item.addTempSuffix(pageDoc));
            editBackup.copyFrom(page);
        }
        setMode(2);
    }

    /**
     * Done in the gallery: the complete view and strip are detached with the selection listener
     * cleared, then the screen closes keeping all pages for onDestroy to report.
     */
    private void onCompleteClick(View view) {
        removeBackButtons();
        if (completeView != null) {
            contentRotator.removeView(completeView);
            completeView = null;
        }

        if (pageList != null) {
            pageAdapter.selectionListener = null;
            pageList.setAdapter(null);
            rootLayout.removeView(pageList);
            pageList = null;
        }
        closeScanner(false);
    }

    /**
     * Finish button of the series camera, ignored while a picture, focus or processing is
     * underway. With no current page it takes the last item, loads it natively and shows the
     * gallery.
     */
    private void onBackToPostprocess(View view) {
        final boolean cameraIdle = !cameraController.takingPicture && !cameraController.focusing;
        if (cameraIdle && !processing) {
            if (currentPage == null) {
                int last = pageAdapter.items.size() - 1;
                currentPage = pageAdapter.items.get(last);
            }
            onVisualContextBreak(nativeObject);
            assert !currentPage.isPlaceholder;
            backToPagePostprocessing(nativeObject, currentPage.basePath);
            setMode(3);
        }
    }

    /**
     * Selection callback of the strip in the gallery. Picking plusItem returns to the camera.
     * Picking the page already shown does nothing.
     */
    private void selectPage(Gallery.Item item, int position) {
        if (item == null) {
            return;
        }

        if (item == plusItem) {
            currentPage = null;
            setMode(1);
        } else if (item != currentPage) {
            currentPage = item;
            assert !item.isPlaceholder;
            backToPagePostprocessing(nativeObject, item.basePath);
            pageList.scrollToPosition(position);
            // The status reads position + 1 of size - 1, because the trailing plusItem is not
            // counted. With 4 items, position 0 shows 1 of 3.
            final String message = String.format(imageOfText, position + 1, pageAdapter.items.size() - 1);
            if (statusLabel != null) {
                statusLabel.setText(message);
            }
            setShotHint(currentPage.isRotated ? currentPage.recognizedText : null);
            updateThumbnail();
        }
    }

    /**
     * Runs on the background handler after a series shot: reapplies the focus mode, reattaches the
     * preview surface and frame callback, and restarts the preview; any failure is printed and
     * skipped. The page thumbnail is written either way.
     */
    private void startPreview(String thumbPath, String sourcePath, int position) {
        final CameraController cameraController = this.cameraController;
        final PreviewSurface cameraPreview = this.cameraPreview;

        if (cameraController.camera != null) {
            try {
                final Camera.Parameters params = cameraController.camera.getParameters();
                CameraController.applyFocusMode(params);
                cameraController.camera.setParameters(params);
                cameraController.camera.setPreviewDisplay(cameraPreview.getHolder());
                cameraController.camera.setPreviewCallback(cameraController);
                cameraController.camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        notifyPageChanged(thumbPath, sourcePath, position);
    }

    /**
     * Fly-out of a just-shot page into the strip. It runs only when no fly-out image is showing
     * and the last JPEG is kept; the decoded photo is placed over the preview, shrinks to 5% while
     * moving to the page's cell, and AnimationCleanupListener receives the end of the animation.
     */
    private void animatePageToThumb() {
        this.pageAdapter.notifyItemChanged(pageAdapter.items.indexOf(currentPage));
        final byte[] jpegData;
        if (capturedImage == null && (jpegData = cameraController.lastJpeg) != null) {
            final Rect previewBounds = new Rect();
            cameraPreview.getHitRect(previewBounds);
            final Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);

            final BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
            bitmapDrawable.setTargetDensity(bitmap.getDensity());

            // True when preview and photo share an aspect, both wider or both taller. Zoom then
            // fits photo width to preview width; otherwise photo width is fitted to preview
            // height, for a photo shown turned a quarter. A 1080 by 1920 preview with a 4000 by
            // 3000 photo gives false and zoom 1920 / 4000 = 0.48.
            final boolean rotate = (previewBounds.width() > previewBounds.height() && bitmap.getWidth() > bitmap.getHeight())
                                   || (previewBounds.width() < previewBounds.height()
                                       && bitmap.getWidth() < bitmap.getHeight());

            final float zoom = rotate ? (float) previewBounds.width() / bitmap.getWidth() :
                                              (float) previewBounds.height() / bitmap.getWidth();

            final ImageView imageView = new ImageView(getApplicationContext());
            capturedImage = imageView;
            imageView.setBackgroundColor(Color.TRANSPARENT);
            imageView.setImageDrawable(bitmapDrawable);
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            final Matrix matrix = new Matrix();
            final int quarterTurns;
            // Quarter turns for the displayed photo: orientation 1 gives 0, 2 gives 3, 3 gives 2,
            // and 0 or anything else gives 1, that is 90 degrees.
            switch (orientation) {
            case 1:
                quarterTurns = 0;
                break;
            case 2:
                quarterTurns = 3;
                break;
            case 3:
                quarterTurns = 2;
                break;
            default:
                quarterTurns = 1;
                break;
            }
            matrix.setRotate(quarterTurns * 90);
            final RectF rotatingRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // Rotation moves the photo's bounds off the origin, so they are mapped and translated
            // back by their offset times zoom. A 4000 by 3000 photo turned 90 degrees spans x from
            // −3000 to 0, so x shifts by 3000 × zoom. preScale then puts the zoom first in the
            // final mapping, before rotation and translation.
            if (!matrix.isIdentity()) {
                final RectF displayRect = new RectF();
                matrix.mapRect(displayRect, rotatingRect);
                matrix.postTranslate(-displayRect.left * zoom, -displayRect.top * zoom);
            }
            matrix.preScale(zoom, zoom);
            imageView.setImageMatrix(matrix);

            final Rect pageListBounds = new Rect();
            pageList.getHitRect(pageListBounds);
            final LinearLayoutManager layoutManager = (LinearLayoutManager) pageList.getLayoutManager();
            final int centerX;
            final int centerY;
            final int index = pageAdapter.items.indexOf(currentPage);
            // Target centre is the current page's cell, with cells taken as squares of the strip's
            // thickness. In normal order it is edge + size × index + size / 2 − scroll; with edge
            // 0, size 160, index 2 and scroll 100 that gives 300. The reversed branch does not use
            // index: half a cell in from the edge, less the scroll offset, plus padding.
            if (layoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL) {
                final int cellSize = pageListBounds.height();
                if (layoutManager.getReverseLayout()) {
                    final int listEdge = pageListBounds.left;
                    final int edgeAfterCell = listEdge + cellSize / 2;
                    final int scrollFromEnd = pageList.computeHorizontalScrollOffset();
                    centerX = edgeAfterCell - scrollFromEnd + pageList.getPaddingLeft();
                } else {
                    final int listEdge = pageListBounds.left;
                    final int offset = listEdge + cellSize * index;
                    final int centeredOffset = offset + cellSize / 2;
                    centerX = centeredOffset - pageList.computeHorizontalScrollOffset();
                }

                centerY = pageListBounds.centerY();
            } else {
                final int cellSize = pageListBounds.width();
                if (layoutManager.getReverseLayout()) {
                    final int listEdge = pageListBounds.top;
                    final int edgeAfterCell = listEdge + cellSize / 2;
                    final int scrollFromEnd = pageList.computeVerticalScrollOffset();
                    final int edgeAbovePadding = edgeAfterCell - scrollFromEnd;
                    centerY = edgeAbovePadding + pageList.getPaddingTop();
                } else {
                    final int listEdge = pageListBounds.top;
                    final int offset = listEdge + cellSize * index;
                    final int centeredOffset = offset + cellSize / 2;
                    centerY = centeredOffset - pageList.computeVerticalScrollOffset();
                }

                centerX = pageListBounds.centerX();
            }

            // Distance from the preview centre to the target cell centre, used as the
            // translation's end point.
            final float offsetX = (float) centerX - previewBounds.centerX();
            final float offsetY = (float) centerY - previewBounds.centerY();

            // Scale runs 500 ms about the view centre; translation starts 100 ms in and lasts 400
            // ms, so both end at 500 ms.
            ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0.05f, 1, 0.05f, previewBounds.width() / 2f, previewBounds.height() / 2f);
            scaleAnimation.setDuration(500);
            TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, offsetX, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, offsetY);
            translateAnimation.setStartOffset(100);
            translateAnimation.setDuration(400);
            AnimationSet set = new AnimationSet(true);
            set.setInterpolator(new LinearInterpolator());
            set.addAnimation(scaleAnimation);
            set.addAnimation(translateAnimation);
            set.setAnimationListener(new AnimationCleanupListener(this));

            final RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(previewBounds.width(), previewBounds.height());
            imageParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            overlayLayout.addView(capturedImage, imageParams);
            capturedImage.startAnimation(set);
        }
    }

    /**
     * Rotate button: closes the filter panel, steps the page orientation back one quarter (0
     * becomes 3, 2 becomes 1), updates the icon and rotateIndex, and re-extracts with the new
     * orientation. Skipped while another extraction request is running.
     */
    private void rotateDocument(View view) {
        if (extracting) {
            return;
        }
        extracting = true;
        try {
            hideFilterPanel();
            currentPage.orientation = (currentPage.orientation + 3) % 4;
            rotateIndex = currentPage.orientation;
            rotateButton.setImageDrawable(AppCompatResources.getDrawable(this, rotateIconIds[currentPage.orientation]));
            // The orientation passed is (photoRotation + orientation) % 4, the same sum the crop view
            // uses.
            extractDocumentEx(nativeObject, currentPage.contour, (currentPage.photoRotation + currentPage.orientation) % 4, filters[currentPage.filterIndex]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        extracting = false;
    }

    /**
     * Handler of the text button on the right, Done or Save, chosen by mode; other modes do
     * nothing. Edit ends in the camera or the gallery, crop returns to edit, and reorder returns
     * to the gallery.
     */
    private void onBottomButtonClick(View view) {
        boolean documentMoved;
        switch (mode) {
        // Confirming an edit: the toolbar buttons, top buttons and any message are removed first.
        case 2:
            if (cropButton != null) {
                cropButton.setOnClickListener(null);
                cropButton = null;
                toolbarRow.removeView((View) cropLayout.getParent());
                cropLayout = null;
            }
            removeBackButtons();
            if (rightButton != null) {
                rightButton.setOnClickListener(null);
                ((FrameLayout) rightButton.getParent()).removeView(rightButton);
                rightButton = null;
            }
            if (filterButton != null) {
                filterLabel = null;
                filterButton.setOnClickListener(null);
                filterButton = null;
                toolbarRow.removeView((View) filterLayout.getParent());
                filterLayout = null;
            }
            if (rotateLayout != null) {
                rotateButton.setOnClickListener(null);
                rotateButton = null;
                toolbarRow.removeView((View) rotateLayout.getParent());
                rotateLayout = null;
            }
            hideMessage();
            // A page neither captured nor scanned has nothing to report, so the whole session is
            // discarded and the screen closed.
            if (!currentPage.mDocIsCaptured && !currentPage.isScanned) {
                closeScanner(true);
                return;
            }
            NativePageRecognitionResult(nativeObject,
                currentPage.getScanningResult(), currentPage.mID, currentPage.mDocIsCaptured,
                currentPage.isProcessed,
                currentPage.mGeneralizedQuality,
                currentPage.mPerspectiveDistortionQuality,
                currentPage.mWhitePaperQuality,
                currentPage.mTextContrastQuality,
                currentPage.mBorderQuality,
                currentPage.mTips);

            // Single shot: the reported page is kept and the screen closes.
            if (!captureSeries) {
                closeScanner(false);
                return;
            }
            savePageForPostprocessing(nativeObject);
            // A newly shot series page goes back to the camera with currentPage cleared, so the
            // next shot appends.
            if (!pendingEdits) {
                currentPage = null;
                setMode(1);
                return;
            }
            // An edit from the gallery is kept: the temp backups made by onEditClick are deleted,
            // and when an extraction ran the old thumbnails are dropped and the small one
            // rewritten from the scanning result.
            FileUtils.deleteFile(Gallery.Item.addTempSuffix(currentPage.getStatePath()));
            FileUtils.deleteFile(Gallery.Item.addTempSuffix(currentPage.getIdlePath()));
            FileUtils.deleteFile(Gallery.Item.addTempSuffix(currentPage.getDocPath()));
            if (hasExtracted) {
                if (!currentPage.isPlaceholder) {
                    FileUtils.deleteFile(currentPage.getThumbPath());
                    FileUtils.deleteFile(currentPage.getThumbBigPath());
                }
                final String resultPath = currentPage.getThumbPath();
                final String scanningResult = currentPage.getScanningResult();
                final int pageIndex = pageAdapter.items.indexOf(currentPage);
                notifyPageChanged(resultPath, scanningResult, pageIndex);
            }
            break;

        case 4:
            // Crop confirmed. The contour counts as moved when none was stored before or any
            // coordinate differs; then the page is marked processed, its cropped and rotated flags
            // are cleared, and it is re-extracted. Edit mode returns either way, without passing
            // through the gallery.
            final float[] newContour = contourView.getContour();
            if (newContour != null) {
                documentMoved = currentPage.contour == null;
                if (!documentMoved) {
                    for (int i = 0; i < newContour.length; ++i) {
                        if (newContour[i] != currentPage.contour[i]) {
                            documentMoved = true;
                            break;
                        }
                    }
                }
                if (documentMoved) {
                    currentPage.isProcessed = true;
                    currentPage.contour = newContour;
                    currentPage.isCropped = false;
                    currentPage.isRotated = false;
                    extractDocumentEx(nativeObject, newContour, (currentPage.photoRotation + currentPage.orientation) % 4, filters[currentPage.filterIndex]);
                }
            }
            setMode(2);
            return;

        case 5:
            // Reorder confirmed. Items are compared by identity position by position; on any
            // difference the display order replaces the strip's list, and the selected item keeps
            // its selection at its new index.
            BigGalleryAdapter gridAdapter = (BigGalleryAdapter) reorderList.getAdapter();
            assert gridAdapter != null;
            documentMoved = false;
            for (int i = 0, size = gridAdapter.sourceItems.size(); i < size; i++) {
                if (gridAdapter.sourceItems.get(i) != gridAdapter.displayItems.get(i)) {
                    documentMoved = true;
                    break;
                }
            }
            if (documentMoved) {
                final SmallGalleryAdapter adapter = pageAdapter;
                final ArrayList<Gallery.Item> newItems = gridAdapter.displayItems;
                final Gallery.Item selected;
                if (adapter.selectionEnabled && adapter.selectedPosition != -1) {
                    selected = adapter.items.get(adapter.selectedPosition);
                } else {
                    selected = null;
                }
                if (selected != null) {
                    adapter.selectedPosition = newItems.indexOf(selected);
                }
                adapter.items = newItems;
                adapter.notifyDataSetChanged();
            }
            break;

        // Other modes return at once; the edit and reorder cases fall through to the gallery.
        default:
            return;
        }

        setMode(3);
    }

    /**
     * Flips auto-shot while idle, updating icon, tint and selected state, and shows a 1.5 s
     * message in the same tint.
     */
    private void onAutoShotToggle(View view) {
        if (!cameraController.takingPicture && !processing) {
            autoShotOn = !autoShotOn;
            autoShotButton.setImageDrawable(AppCompatResources.getDrawable(this, autoShotOn ? R.drawable.recogn_autoshot_on_btn : R.drawable.recogn_autoshot_off_btn));
            autoShotButton.setColorFilter(autoShotOn ? -5799 : Color.WHITE);
            autoShotButton.setSelected(autoShotOn);
            if (allowAutoCapture) {
                final String message = autoShotOn ? captureOnText : captureOffText;
                showMessage(message, 1500L, autoShotOn ? -5799 : Color.WHITE);
            }
        }
    }

    /**
     * Flips the torch while idle; the choice is saved in preferences on destroy.
     */
    private void onLightToggle(View view) {
        if (!cameraController.takingPicture && !processing) {
            lightOn = !lightOn;
            lightButton.setImageDrawable(AppCompatResources.getDrawable(this, lightOn ? R.drawable.recogn_light_on_btn : R.drawable.recogn_light_off_btn));
            lightButton.setColorFilter(lightOn ? -5799 : Color.WHITE);
            lightButton.setSelected(lightOn);
            cameraController.setTorch(lightOn);
        }
    }

    /**
     * Manual shot while idle; a tap on the box overlay passes false instead of true.
     */
    private void onCaptureClick(View view) {
        if (!cameraController.takingPicture && !processing) {
            setShotHint(null);
            cameraController.autoFocusAndCapture(true);
        }
    }

    /**
     * True when the display's unrotated shape is portrait: rotation 0 or 2 with width ≤ height, or
     * 1 or 3 with width ≥ height. Rotation 1 with a 2400 by 1080 real size gives true. If
     * reflection fails on JELLY_BEAN_MR1 and later, size stays 0 by 0 and the result is true.
     */
    public static boolean isNaturalPortrait(CaptureActivity activity) {
        final int deviceRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        final Point size = new Point();
        final Display display = activity.getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                final Method real = Display.class.getMethod("getRealSize", Point.class);
                real.invoke(display, size);
            } catch (Throwable throwable) {
            }
        } else {
            try {
                final Method rawWidth = Display.class.getMethod("getRawWidth");
                final Method rawHeight = Display.class.getMethod("getRawHeight");
                rawWidth.setAccessible(true);
                rawHeight.setAccessible(true);
                size.x = (Integer) rawWidth.invoke(display);
                size.y = (Integer) rawHeight.invoke(display);
            } catch (Throwable throwable) {
                size.x = display.getWidth();
                size.y = display.getHeight();
            }
        }

        return (deviceRotation == 0 || deviceRotation == 2) && size.x <= size.y
            || (deviceRotation == 1 || deviceRotation == 3) && size.x >= size.y;
    }

    /**
     * Surface rotation constant from 0 to 3, not degrees.
     */
    public static int getDisplayRotation(CaptureActivity activity) {
        return activity.getWindowManager().getDefaultDisplay().getRotation();
    }

    /**
     * Reapplies a rotation. Both angles are shifted by orientation × 90 and normalized; existing
     * controls get layout params rebuilt from the current deviceRotation; the strip's order and
     * padding are recomputed; buttons animate from the old to the new angle; rotators, bound strip
     * cells and an open dialog take the new angle at once.
     */
    public static void rotateViews(CaptureActivity activity, int fromAngle, int toAngle) {
        // Portrait with orientation 1 and toAngle 180 gives normalizeAngle(90) = 90.
        fromAngle = activity.normalizeAngle(fromAngle - activity.orientation * 90);
        toAngle = activity.normalizeAngle(toAngle - activity.orientation * 90);

        if (activity.captureButton != null) {
            activity.captureButton.setLayoutParams(activity.buildCaptureParams());
        }
        if (activity.autoShotButton != null) {
            activity.autoShotButton.setLayoutParams(activity.buildAutoShotParams());
        }
        if (activity.lightButton != null) {
            activity.lightButton.setLayoutParams(activity.buildLightParams());
        }

        if (activity.toolbarRow != null) {
            activity.toolbarRow.setLayoutParams(activity.buildToolbarParams());
        }
        if (activity.filterPanel != null) {
            activity.filterPanel.setLayoutParams(activity.buildFilterPanelParams());
        }
        if (activity.pageList != null) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) activity.pageList.getLayoutManager();
            // Must match the table in ensurePageList so a turned strip keeps the order it was
            // built with.
            final boolean reverse = (activity.orientation == 0 && activity.deviceRotation == 180)
                || (activity.orientation == 1 && activity.deviceRotation != 180)
                || (activity.orientation == 2 && activity.deviceRotation == 0)
                || (activity.orientation == 3 && activity.deviceRotation == 180);
            layoutManager.setReverseLayout(reverse);

            activity.updateRecyclerPadding();
            activity.pageList.setLayoutParams(activity.buildRecyclerParams());

            if (activity.mode == 3) {
                activity.pageList.scrollToPosition(activity.pageAdapter.items.size() - 1);
                activity.pageList.scrollToPosition(activity.pageAdapter.items.indexOf(activity.currentPage));
            }
        }
        if (activity.countLayout != null) {
            activity.countLayout.setLayoutParams(activity.buildCountParams());
        }
        if (activity.shotHint != null) {
            activity.shotHint.setLayoutParams(activity.buildShotHintParams());
        }
        if (activity.previewMessage != null) {
            activity.previewMessage.setLayoutParams(activity.buildPreviewMessageParams());
        }
        if (activity.completeView != null) {
            // The label under the complete button shows only at 0 and 180 degrees.
            final boolean portrait = activity.deviceRotation == 0 || activity.deviceRotation == 180;
            activity.completeView.findViewById(R.id.btnCompleteText).setVisibility(portrait ? View.VISIBLE : View.GONE);
            activity.completeView.setLayoutParams(activity.buildCompleteParams());
        }

        rotateView(activity.captureButton, fromAngle, toAngle);
        rotateView(activity.lightButton, fromAngle, toAngle);
        rotateView(activity.autoShotButton, fromAngle, toAngle);
        rotateView(activity.rotateLayout, fromAngle, toAngle);
        rotateView(activity.cropLayout, fromAngle, toAngle);
        rotateView(activity.filterLayout, fromAngle, toAngle);
        rotateView(activity.countLayout, fromAngle, toAngle);
        if (activity.filterPanel != null) {
            for (final View view : activity.filterButtons) {
                rotateView(view, fromAngle, toAngle);
            }
        }

        if (activity.previewRotator != null) {
            activity.previewRotator.rotationDegrees = toAngle;
            activity.previewRotator.requestLayout();
        }

        if (activity.contentRotator != null) {
            activity.contentRotator.rotationDegrees = toAngle;
            activity.contentRotator.requestLayout();
        }
        if (activity.pageList != null) {
            // Bound cells turn now; adapter.rotation is stored for cells bound later.
            for (final GalleryViewHolder holder : activity.pageAdapter.boundHolders) {
                holder.itemView.setRotation(toAngle);
            }
            activity.pageAdapter.rotation = toAngle;
        }

        if (activity.dialog != null) {
            activity.fitDialog(activity.dialog, toAngle, false);
        }

        activity.updateContentMargins();
    }

    /**
     * Animates a view's turn over 300 ms about its centre and keeps the end state. A null view is
     * skipped, so fields of modes not shown may be passed. 0 to 270 becomes 360 to 270 and 270 to
     * 0 becomes 270 to 360, so each quarter step turns 90 degrees rather than 270.
     */
    public static void rotateView(View view, int fromAngle, int toAngle) {
        if (view == null) {
            return;
        }

        // Static rotation set by the ensure methods is cleared so the animation alone sets the
        // angle.
        view.setRotation(0);
        float pivotX;
        float pivotY;
        pivotX = view.getWidth() >> 1;
        pivotY = view.getHeight() >> 1;

        if (fromAngle == 0 && toAngle == 270) {
            fromAngle = 360;
        } else if (fromAngle == 270 && toAngle == 0) {
            toAngle = 360;
        }
        final Animation rotateAnimation = new RotateAnimation(fromAngle, toAngle, pivotX, pivotY);
        rotateAnimation.setDuration(300);

        rotateAnimation.setFillAfter(true);
        rotateAnimation.setFillEnabled(true);

        view.startAnimation(rotateAnimation);
    }

    /**
     * Shows one message over the content, removing any earlier one first. It fades in, and after
     * durationMs fades out through MessageFadeListener. The fade-out is skipped if this message is
     * no longer showing by then.
     */
    public final void showMessage(String text, long durationMs, int fillColor) {
        hideMessage();
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        toastView = inflater.inflate(R.layout.transient_notification, null);
        TextView tv = toastView.findViewById(R.id.toast_message);
        tv.setText(text);

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        final int margins = dpToPx(this, 20);
        params.rightMargin = margins;
        params.leftMargin = margins;

        params.bottomMargin = dpToPx(this, 100);
        contentRotator.addView(toastView, params);

        messageDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        final GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setColor(fillColor);
        bg.setCornerRadius(dpToPx(this, 12));
        toastView.setBackground(bg);
        toastView.setAlpha(0.0f);

        toastView.setVisibility(View.VISIBLE);
        toastView.animate().alpha(1.0f).setDuration(messageDuration).setListener(null);

        final View shownView = toastView;
        // The delayed fade runs only if this message is still the one shown; a newer message
        // replaces toastView, and the identity check then skips it.
        rootLayout.postDelayed(() -> {
            if (toastView == shownView) {
                toastView.animate().alpha(0.0f).setDuration(messageDuration).setListener(new MessageFadeListener(this));
            }
        }, durationMs);
    }

    /**
     * Stops any running animation and detaches the message. A fade still pending from showMessage
     * finds toastView changed and does nothing.
     */
    public final void hideMessage() {
        if (toastView != null) {
            if (toastView.getAnimation() != null) {
                toastView.getAnimation().cancel();
                toastView.clearAnimation();
            }
            contentRotator.removeView(toastView);
            toastView = null;
        }
    }

    /**
     * Switches the screen mode; the same mode is a no-op. Leaving the camera clears keep-screen-on
     * and releases the camera; leaving the gallery removes plusItem. Every view of any mode is
     * then detached and its field nulled, rootLayout emptied, and the views of the new mode built
     * from scratch.
     */
    public final void setMode(int mode) {
        final int oldMode = this.mode;
        if (oldMode == mode) {
            return;
        }

        // Leaving mode 0 means the first call, from onCreate; the camera is then opened by
        // onResume rather than here.
        final boolean cameraInit = oldMode == 0;
        if (oldMode == 1) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            final CameraController controller = cameraController;
            if (controller.camera != null) {
                controller.camera.setPreviewCallback(null);
                controller.camera.stopPreview();
                controller.camera.release();
            }

            // Nulled even when no camera was open, so the controller keeps no released camera and
            // no stale JPEG.
            controller.camera = null;
            controller.lastJpeg = null;
        } else if (oldMode == 3) {
            // Listener detached before the placeholder is removed, and plusItem nulled so
            // ensurePageList makes a fresh one next time.
            pageAdapter.selectionListener = null;
            pageAdapter.removeItem(pageAdapter.items.indexOf(plusItem));
            plusItem = null;
        }

        hideMessage();

        if (captureButton != null) {
            captureButton.setOnClickListener(null);
            rootLayout.removeView(captureButton);
            captureButton = null;
        }
        if (rightButton != null) {
            rightButton.setOnClickListener(null);
            ((FrameLayout) rightButton.getParent()).removeView(rightButton);
            rightButton = null;
        }
        if (completeView != null) {
            contentRotator.removeView(completeView);
            completeView = null;
        }
        if (statusLabel != null) {
            topBar.removeView(statusLabel);
            statusLabel = null;
        }
        if (hintText != null) {
            contentRotator.removeView(hintText);
            hintText = null;
        }

        // Menu removed while contentRotator still exists, since hideMenu detaches it from there.
        hideMenu();

        if (moreButton != null) {
            moreButton.setOnClickListener(null);
            ((FrameLayout) moreButton.getParent()).removeView(moreButton);
            moreButton = null;
        }

        if (rightButton != null) {
            rightButton.setOnClickListener(null);
            ((FrameLayout) rightButton.getParent()).removeView(rightButton);
            rightButton = null;
        }

        removeBackButtons();
        if (topBar != null) {
            contentRotator.removeView(topBar);
            topBar = null;
        }
        // Called before filterButton and filterLabel are nulled below, since hideFilterPanel
        // resets their tint.
        hideFilterPanel();
        if (pageList != null) {
            pageAdapter.selectionListener = null;
            pageList.setAdapter(null);
            rootLayout.removeView(pageList);
            pageList = null;
        }

        if (reorderList != null) {
            reorderList.setAdapter(null);
            contentRotator.removeView(reorderList);
            reorderList = null;
        }

        if (countLayout != null) {
            rootLayout.removeView(countLayout);
            countLayout = null;
            countText = null;
        }

        removeBackButtons();

        if (autoShotButton != null) {
            autoShotButton.setOnClickListener(null);
            rootLayout.removeView(autoShotButton);
            autoShotButton = null;
        }
        if (lightButton != null) {
            lightButton.setOnClickListener(null);
            rootLayout.removeView(lightButton);
            lightButton = null;
        }
        if (shotHint != null) {
            ((FrameLayout) shotHint.getParent()).removeView(shotHint);
            shotHint = null;
        }
        if (previewMessage != null) {
            contentRotator.removeView(previewMessage);
            previewMessage = null;
        }
        if (boxOverlay != null) {
            boxOverlay.setOnClickListener(null);
            rootLayout.removeView(boxOverlay);
            boxOverlay = null;
        }
        if (pageThumbnail != null) {
            pageThumbnail.setImageBitmap(null);
            previewRotator.removeView(pageThumbnail);
            pageThumbnail = null;
        }
        // The crop rotator leaves together with the contour view inside it.
        if (contourView != null) {
            cropRotator.removeView(contourView);
            contourView = null;
            previewRotator.removeView(cropRotator);
            cropRotator = null;
        }
        if (moreButton != null) {
            moreButton.setOnClickListener(null);
            ((FrameLayout) moreButton.getParent()).removeView(moreButton);
            moreButton = null;
        }
        if (capturedImage != null) {
            overlayLayout.removeView(capturedImage);
            capturedImage = null;
        }

        // Rotators are detached only after the views held in them.
        if (contentRotator != null) {
            rootLayout.removeView(contentRotator);
            contentRotator = null;
        }
        if (previewRotator != null) {
            rootLayout.removeView(previewRotator);
            previewRotator = null;
        }

        if (cropButton != null) {
            cropButton.setOnClickListener(null);
            cropButton = null;
            toolbarRow.removeView((View) cropLayout.getParent());
            cropLayout = null;
        }

        if (filterButton != null) {
            filterLabel = null;
            filterButton.setOnClickListener(null);
            filterButton = null;
            toolbarRow.removeView((View) filterLayout.getParent());
            filterLayout = null;
        }
        if (rotateLayout != null) {
            rotateButton.setOnClickListener(null);
            rotateButton = null;
            toolbarRow.removeView((View) rotateLayout.getParent());
            rotateLayout = null;
        }
        // Toolbar emptied after its three buttons were detached.
        if (toolbarRow != null) {
            toolbarRow.removeAllViews();
            bottomContainer.removeView(toolbarRow);
            toolbarRow = null;
        }
        if (bottomContainer != null) {
            rootLayout.removeView(bottomContainer);
            bottomContainer = null;
        }
        if (overlayLayout != null) {
            rootLayout.removeView(overlayLayout);
            overlayLayout = null;
        }
        if (cameraPreview != null) {
            rootLayout.removeView(cameraPreview);
            cameraPreview = null;
        }

        // Drops any child not tracked by a field.
        rootLayout.removeAllViews();
        this.mode = mode;
        switch (mode) {
        // Camera mode: preview, box overlay, capture and auto-shot buttons, and in a series that
        // is not a rescan, the strip, a transparent layer for the fly-out image and the count
        // button.
        case 1:
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            ensurePreview();
            ensureBoxOverlay();
            if (captureSeries && !reshooting) {
                ensurePageList();

                if (overlayLayout == null) {
                    overlayLayout = new RelativeLayout(this);
                    overlayLayout.setBackgroundColor(Color.TRANSPARENT);
                    rootLayout.addView(overlayLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                ensureCountButton();
            }
            ensureCaptureButton();
            ensureAutoShotButton();

            // On the first start the camera is opened in onResume()
            if (!cameraInit) {
                cameraController.startCamera(orientation, cameraPreview);
                if (cameraController.hasFlash()) {
                    ensureLightButton();
                    cameraController.setTorch(lightOn);
                }
            }

            ensureContentRotator();
            ensureBackButton(contentRotator);
            ensureShotHint(contentRotator);
            // The status message passed to showScanner sits at the top; onResultPreviewRecognition
            // removes it 5 s after lastMessageTime.
            if (previewMessage == null) {
                previewMessage = new TextView(this);
                previewMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                previewMessage.setTextColor(-131587);
                previewMessage.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                final String text = statusMessage;
                if (previewMessage != null) {
                    previewMessage.setText(text);
                    if (text != null && text.length() > 0) {
                        final float offset = dpToPx(this, 1);
                        previewMessage.setShadowLayer(dpToPxFloat(this, 3f), offset, offset, Color.BLACK);
                    } else {
                        previewMessage.setShadowLayer(0, 0, 0, 0);
                    }
                }
                contentRotator.addView(previewMessage, buildPreviewMessageParams());
            }

            ensureHint();
            break;

        // Edit mode: the page image under a 48 dp top bar, a toolbar with crop (scanned pages),
        // filter (captured pages with more than one filter) and rotate (captured pages), and the
        // edit title.
        case 2:
            hasExtracted = false;

            ensurePreviewRotator();
            if (pageThumbnail == null) {
                pageThumbnail = new ZoomContourView(this);
                pageThumbnail.setBackgroundColor(Color.BLACK);
                final FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                imageParams.topMargin = dpToPx(this, 48);
                previewRotator.addView(pageThumbnail, imageParams);
                updateThumbnail();
            }

            // The recognized text is shown as a hint for pages flagged rotated by
            // onRecognitionResult.
            if (currentPage.isRotated) {
                ensureShotHint(previewRotator);
            }

            if (bottomContainer == null) {
                bottomContainer = new FrameLayout(this);
                final FrameLayout.LayoutParams buttonsParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                rootLayout.addView(bottomContainer, buttonsParams);
            }

            if (toolbarRow == null) {
                final FrameLayout.LayoutParams rowParams = buildToolbarParams();

                final int padding = dpToPx(this, 10);
                toolbarRow = new LinearLayout(this);
                // Odd orientations stack the toolbar buttons in a column, even ones in a row.
                final boolean vertical = (orientation & 1) != 0;
                toolbarRow.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                if (vertical) {
                    toolbarRow.setPadding(0, padding, 0, padding);
                } else {
                    toolbarRow.setPadding(padding, 0, padding, 0);
                }

                GradientDrawable background = new GradientDrawable();
                background.setShape(GradientDrawable.RECTANGLE);
                background.setColor(Color.BLACK);
                background.setStroke(1, -13224389);
                toolbarRow.setBackground(background);

                bottomContainer.addView(toolbarRow, rowParams);
            }

            if (currentPage.isScanned) {
                ensureCropButton();
            }

            if (currentPage.mDocIsCaptured) {
                if (filters.length > 1) {
                    ensureFilterButton();
                }
                ensureRotateButton();
            }
            ensureContentRotator();
            ensureTopBar();

            showStatus(editText);
            ensureHint();
            updateContentMargins();

            break;

        // Gallery: page image, strip with plusItem, complete button and top bar with the menu. The
        // title counts items minus plusItem: with the page at index 1 of 4 items it reads 2 of 3.
        case 3: {
            ensurePreviewRotator();
            if (pageThumbnail == null) {
                pageThumbnail = new ZoomContourView(this);
                pageThumbnail.setBackgroundColor(Color.BLACK);
                final FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                imageParams.topMargin = dpToPx(this, 48);
                previewRotator.addView(pageThumbnail, imageParams);
                updateThumbnail();
            }
            ensurePageList();

            ensureContentRotator();
            ensureCompleteButton();
            ensureTopBar();
            ensureShotHint(contentRotator);

            showStatus(String.format(imageOfText, pageAdapter.items.indexOf(currentPage) + 1, pageAdapter.items.size() - 1));
            ensureHint();
            updateContentMargins();
        }
        break;

        // Crop: the page photo in a rotator turned by the page's total rotation, with Cancel and
        // Done along the bottom.
        case 4:
            ensurePreviewRotator();
            if (contourView == null) {
                cropRotator = new RotatableFrameLayout(this);

                final FrameLayout.LayoutParams rotateParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                rotateParams.gravity = Gravity.CENTER;
                rotateParams.bottomMargin = dpToPx(this, 48);
                // The crop view is turned by (photoRotation + orientation) % 4 quarter turns, so 3 +
                // 2 gives 90 degrees.
                cropRotator.rotationDegrees = (currentPage.photoRotation + currentPage.orientation) % 4 * 90;
                cropRotator.requestLayout();
                previewRotator.addView(cropRotator, rotateParams);

                contourView = new ZoomContourView(this);
                contourView.setBackgroundColor(Color.BLACK);
                final FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                cropRotator.addView(contourView, imageParams);

                final Gallery.Item page = currentPage;
                assert !page.isPlaceholder;
                // The photo URI is cached on the page.
                if (page.sourceUri == null) {
                    page.sourceUri = Uri.parse(page.getPhotoPath());
                }
                contourView.setImageURI(page.sourceUri);
                // A stored contour is shown as is. A scanned page without one gets a contour for
                // the bitmap's size from the native side, once its photo decodes.
                if (currentPage.contour != null) {
                    contourView.setContour(currentPage.contour);
                } else if (currentPage.isScanned && contourView.getDrawable() != null) {
                    final BitmapDrawable drawable = (BitmapDrawable) contourView.getDrawable();
                    final Bitmap bitmap = drawable.getBitmap();
                    float[] contour = getContourForPhoto(nativeObject, bitmap.getWidth(), bitmap.getHeight());
                    contourView.setContour(contour);
                }
            }
            ensureContentRotator();
            ensureBackButton(contentRotator);
            ensureRightButton(contentRotator);
            ensureHint();
            break;

        // Reorder grid over the strip's items, dragged through ItemTouchHelper;
        // onBottomButtonClick compares the adapter's source and display lists on Done.
        case 5:
            ensureContentRotator();
            if (reorderList == null) {
                reorderList = new GridRecyclerView(this);
                reorderList.setHasFixedSize(true);
                reorderList.setItemAnimator(new DefaultItemAnimator());

                final BigGalleryAdapter bigGalleryAdapter = new BigGalleryAdapter(this, pageAdapter.items);
                reorderList.setAdapter(bigGalleryAdapter);

                final ItemTouchHelper helper = new ItemTouchHelper(new ItemMoveCallback());
                helper.attachToRecyclerView(reorderList);
                bigGalleryAdapter.touchHelper = helper;

                final FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                final int inset = dpToPx(this, 48);
                listParams.topMargin = inset;
                contentRotator.addView(reorderList, listParams);
                bigGalleryAdapter.notifyDataSetChanged();
                reorderList.scrollToPosition(0);
            }

            ensureTopBar();
            showStatus(changeOrderText);
            ensureHint();
            break;

        default:
            break;
        }
    }

    /**
     * Wraps an angle into 0 to 359 after adding 360 in portrait, or 450, one more quarter,
     * otherwise. Portrait −90 gives 270; landscape −90 gives 0 and 0 gives 90. Inputs below −360
     * in portrait or −450 otherwise stay negative.
     */
    public final int normalizeAngle(int angle) {
        if (this.portrait) {
            angle += 360;
            while (angle >= 360) {
                angle -= 360;
            }
        } else {
            angle += 450;
            while (angle >= 360) {
                angle -= 360;
            }
        }

        return angle;
    }

    /**
     * Full-screen container for controls that turn with the device, set non-focusable and
     * non-clickable.
     */
    public final void ensureContentRotator() {
        if (contentRotator == null) {
            contentRotator = new RotatableFrameLayout(this);

            contentRotator.setFocusable(false);
            contentRotator.setFocusableInTouchMode(false);
            contentRotator.setClickable(false);

            final FrameLayout.LayoutParams rotateParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rotateParams.gravity = Gravity.CENTER;
            rootLayout.addView(contentRotator, rotateParams);

            // deviceRotation 0 with orientation 3 gives −270, which is 90 in portrait and 180
            // otherwise; every rotated button uses the same expression.
            contentRotator.rotationDegrees = normalizeAngle(deviceRotation - orientation * 90);
            contentRotator.requestLayout();
        }
    }

    /**
     * Container for the page image and crop view, turned like contentRotator.
     */
    public final void ensurePreviewRotator() {
        if (previewRotator == null) {
            previewRotator = new RotatableFrameLayout(this);

            final FrameLayout.LayoutParams rotateParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rotateParams.gravity = Gravity.CENTER;
            rootLayout.addView(previewRotator, rotateParams);

            previewRotator.rotationDegrees = normalizeAngle(deviceRotation - orientation * 90);
            previewRotator.requestLayout();
        }
    }

    public final void ensurePreview() {
        if (cameraPreview == null) {
            final CameraController controller = cameraController;
            cameraPreview = new PreviewSurface(controller, controller.activity);
            // Keeps the box overlay centred and exactly the preview's size, so boxes scaled
            // against it match the picture's area.
            cameraPreview.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                if (boxOverlay != null) {
                    final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(right - left, bottom - top);
                    params.gravity = Gravity.CENTER;
                    boxOverlay.setLayoutParams(params);
                }
            });
            rootLayout.addView(cameraPreview);
        }
    }

    public final void ensureBoxOverlay() {
        if (boxOverlay == null) {
            boxOverlay = new BoxOverlayView(this);

            final FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            overlayParams.gravity = Gravity.CENTER;
            // A tap on the overlay starts focus and capture with false.
            boxOverlay.setOnClickListener(v -> cameraController.autoFocusAndCapture(false));
            rootLayout.addView(boxOverlay, overlayParams);
        }
    }

    /**
     * Shot hint along the bottom, or between side margins at 90 and 270 degrees. In camera or
     * gallery during a series it keeps 148 dp clear, else 84 dp; at density 2, 148 dp is 296 px.
     */
    public final FrameLayout.LayoutParams buildShotHintParams() {
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        final int dp10 = dpToPx(this, 10);

        int availableHeight;
        if (captureSeries && (mode == 1 || mode == 3)) {
            availableHeight = 148;
        } else {
            availableHeight = 84;
        }
        availableHeight = dpToPx(this, availableHeight);
        switch (deviceRotation) {
        case 90:
        case 270:
            params.rightMargin = availableHeight;
            params.leftMargin = availableHeight;
            params.bottomMargin = dp10;
            break;
        default:
            params.rightMargin = dp10;
            params.leftMargin = dp10;
            params.bottomMargin = availableHeight;
            break;
        }
        return params;
    }

    /**
     * Shadow only for non-empty text; nothing happens while the hint view is absent.
     */
    public final void setShotHint(String hint) {
        if (shotHint != null) {
            shotHint.setText(hint);
            if (hint != null && hint.length() > 0) {
                final float offset = dpToPx(this, 1);
                shotHint.setShadowLayer(dpToPxFloat(this, 4f), offset, offset, Color.BLACK);
            } else {
                shotHint.setShadowLayer(0, 0, 0, 0);
            }
        }
    }

    /**
     * Status message 58 dp from the top. At 90 and 270 degrees its side margins are 148 dp in a
     * series or 84 dp otherwise; in other rotations they equal the 58 dp top margin.
     */
    public final FrameLayout.LayoutParams buildPreviewMessageParams() {
        final int topMargin = dpToPx(this, 58);

        final int sideMargin;
        if (captureSeries) {
            sideMargin = 148;
        } else {
            sideMargin = 84;
        }

        final int sideMarginPx = dpToPx(this, sideMargin);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.topMargin = topMargin;

        switch (deviceRotation) {
        case 90:
        case 270:
            params.rightMargin = sideMarginPx;
            params.leftMargin = sideMarginPx;
            break;
        default:
            params.rightMargin = topMargin;
            params.leftMargin = topMargin;
            break;
        }

        return params;
    }

    /**
     * Creates the title inside topBar on first use, so ensureTopBar must run before the first
     * call.
     */
    public final void showStatus(String status) {
        if (statusLabel == null) {
            statusLabel = new TextView(this);
            statusLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            statusLabel.setTextColor(Color.WHITE);
            statusLabel.setGravity(Gravity.CENTER);
            final FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            labelParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            final int dpValue64 = dpToPx(this, 64);
            labelParams.rightMargin = dpValue64;
            labelParams.leftMargin = dpValue64;
            topBar.addView(statusLabel, labelParams);
        }
        if (statusLabel != null) {
            statusLabel.setText(status);
        }
    }

    /**
     * Full-size centred hint in contentRotator, filled from the retained statusText.
     */
    public final void ensureHint() {
        if (hintText == null) {
            hintText = new TextView(this);
            hintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            hintText.setTextColor(Color.WHITE);
            hintText.setGravity(Gravity.CENTER);
            contentRotator.addView(hintText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setHintText(statusText);
        }
    }

    /**
     * Null or empty text keeps the last hint shown.
     */
    public final void setHintText(String text) {
        if (text != null && text.length() > 0) {
            statusText = text;
        }
        if (hintText != null) {
            hintText.setText(statusText);
            if (statusText != null && statusText.length() > 0) {
                final float offset = dpToPx(this, 1);
                hintText.setShadowLayer(dpToPxFloat(this, 3f), offset, offset, Color.BLACK);
            } else {
                hintText.setShadowLayer(0, 0, 0, 0);
            }
        }
    }

    /**
     * 64 dp capture button. In a series that is not a rescan it sits 74 dp from its edge, which is
     * the strip's 64 dp plus its 5 dp camera margin plus 5 dp more; otherwise 10 dp. Orientation
     * picks the edge and certain deviceRotation values flip it to the opposite side.
     */
    public final FrameLayout.LayoutParams buildCaptureParams() {
        final int buttonSize = dpToPx(this, 64);
        final FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        final int margin = dpToPx(this, 10);
        buttonParams.setMargins(margin, margin, margin, margin);

        final int offset;
        if (captureSeries && !reshooting) {
            offset = dpToPx(this, 74);
        } else {
            offset = margin;
        }
        switch (orientation) {
        case 1:
            if (deviceRotation != 180) {
                buttonParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                buttonParams.rightMargin = offset;
            } else {
                buttonParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                buttonParams.leftMargin = offset;
            }
            break;

        case 2:
            if (deviceRotation != 90 && deviceRotation != 180 && deviceRotation != 270) {
                buttonParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                buttonParams.topMargin = offset;
            } else {
                buttonParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                buttonParams.bottomMargin = offset;
            }
            break;

        case 3:
            if (deviceRotation == 180) {
                buttonParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                buttonParams.rightMargin = offset;
            } else {
                buttonParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                buttonParams.leftMargin = offset;
            }
            break;

        default:
            if (deviceRotation == 180) {
                buttonParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                buttonParams.topMargin = offset;
            } else {
                buttonParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                buttonParams.bottomMargin = offset;
            }
            break;
        }

        return buttonParams;
    }

    /**
     * Built once and turned to the same angle as the rotators.
     */
    public final void ensureCaptureButton() {
        if (captureButton == null) {
            captureButton = new ImageButton(this);
            captureButton.setBackground(AppCompatResources.getDrawable(this, R.drawable.recogn_btn_back));
            captureButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.photo_capture));
            captureButton.setOnClickListener(this::onCaptureClick);
            final int padding = dpToPx(this, 3);
            captureButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            captureButton.setPadding(padding, padding, padding, padding);
            rootLayout.addView(captureButton, buildCaptureParams());
            captureButton.setRotation(normalizeAngle(deviceRotation - orientation * 90));
        }
    }

    /**
     * Light button, 56 dp, in a corner picked the same way as the capture button's edge, with the
     * same 74 dp series offset.
     */
    public final FrameLayout.LayoutParams buildLightParams() {
        final int buttonSize = dpToPx(this, 56);
        final FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        final int margin = dpToPx(this, 10);
        buttonParams.setMargins(margin, margin, margin, margin);

        final int offset;
        if (captureSeries && !reshooting) {
            offset = dpToPx(this, 74);
        } else {
            offset = margin;
        }
        switch (orientation) {
        case 1:
            if (deviceRotation != 180) {
                buttonParams.gravity = Gravity.TOP | Gravity.RIGHT;
                buttonParams.rightMargin = offset;
            } else {
                buttonParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                buttonParams.leftMargin = offset;
            }
            break;

        case 2:
            if (deviceRotation != 90 && deviceRotation != 180 && deviceRotation != 270) {
                buttonParams.gravity = Gravity.TOP | Gravity.LEFT;
                buttonParams.topMargin = offset;
            } else {
                buttonParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                buttonParams.bottomMargin = offset;
            }
            break;

        case 3:
            if (deviceRotation == 180) {
                buttonParams.gravity = Gravity.TOP | Gravity.RIGHT;
                buttonParams.rightMargin = offset;
            } else {
                buttonParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                buttonParams.leftMargin = offset;
            }
            break;

        default:
            if (deviceRotation == 180) {
                buttonParams.gravity = Gravity.TOP | Gravity.LEFT;
                buttonParams.topMargin = offset;
            } else {
                buttonParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                buttonParams.bottomMargin = offset;
            }
            break;
        }

        return buttonParams;
    }

    /**
     * Shows the saved torch state. onResume and setMode add it only when the controller reports a
     * flash.
     */
    public final void ensureLightButton() {
        if (lightButton == null) {
            lightButton = new ImageButton(this);
            lightButton.setBackgroundResource(R.drawable.recogn_btn_back);
            lightButton.setImageDrawable(AppCompatResources.getDrawable(this, lightOn ? R.drawable.recogn_light_on_btn : R.drawable.recogn_light_off_btn));
            lightButton.setColorFilter(lightOn ? -5799 : Color.WHITE);
            lightButton.setSelected(lightOn);
            lightButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            rootLayout.addView(lightButton, buildLightParams());
            lightButton.setOnClickListener(this::onLightToggle);

            lightButton.setRotation(normalizeAngle(deviceRotation - orientation * 90));
        }
    }

    /**
     * Auto-shot button placement. At 270 degrees in orientations 0, 1 and 3, and at 90 degrees in
     * orientation 2, no edge gets the series offset and only the 10 dp margins apply.
     */
    public final FrameLayout.LayoutParams buildAutoShotParams() {
        final int buttonSize = dpToPx(this, 56);
        final FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        int offset = dpToPx(this, 10);
        buttonParams.setMargins(offset, offset, offset, offset);

        if (captureSeries && !reshooting) {
            offset = dpToPx(this, 74);
        }
        switch (orientation) {
        case 1:
            if (deviceRotation == 180) {
                buttonParams.gravity = Gravity.TOP | Gravity.LEFT;
                buttonParams.leftMargin = offset;
            } else if (deviceRotation == 270) {
                buttonParams.gravity = Gravity.TOP | Gravity.LEFT;
            } else {
                buttonParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                buttonParams.rightMargin = offset;
            }
            break;

        case 2:
            if (deviceRotation == 90) {
                buttonParams.gravity = Gravity.TOP | Gravity.RIGHT;
            } else if (deviceRotation == 180 || deviceRotation == 270) {
                buttonParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                buttonParams.bottomMargin = offset;
            } else {
                buttonParams.gravity = Gravity.TOP | Gravity.RIGHT;
                buttonParams.topMargin = offset;
            }
            break;

        case 3:
            if (deviceRotation == 180) {
                buttonParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                buttonParams.rightMargin = offset;
            } else if (deviceRotation == 270) {
                buttonParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            } else {
                buttonParams.gravity = Gravity.TOP | Gravity.LEFT;
                buttonParams.leftMargin = offset;
            }
            break;

        default:
            if (deviceRotation == 180) {
                buttonParams.gravity = Gravity.TOP | Gravity.RIGHT;
                buttonParams.topMargin = offset;
            } else if (deviceRotation == 270) {
                buttonParams.gravity = Gravity.TOP | Gravity.RIGHT;
            } else {
                buttonParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                buttonParams.bottomMargin = offset;
            }
            break;
        }

        return buttonParams;
    }

    /**
     * Built only when auto capture is allowed, showing the saved state.
     */
    public final void ensureAutoShotButton() {
        if (autoShotButton == null && allowAutoCapture) {
            autoShotButton = new ImageButton(this);
            autoShotButton.setBackgroundResource(R.drawable.recogn_btn_back);
            autoShotButton.setImageDrawable(AppCompatResources.getDrawable(this, autoShotOn ? R.drawable.recogn_autoshot_on_btn : R.drawable.recogn_autoshot_off_btn));
            autoShotButton.setColorFilter(autoShotOn ? -5799 : Color.WHITE);
            autoShotButton.setSelected(autoShotOn);
            autoShotButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            rootLayout.addView(autoShotButton, buildAutoShotParams());
            autoShotButton.setOnClickListener(this::onAutoShotToggle);

            autoShotButton.setRotation(normalizeAngle(deviceRotation - orientation * 90));
        }
    }

    /**
     * Pulls the page image away from the bars. With a toolbar it leaves 68 dp, the toolbar's
     * thickness; in the gallery with a strip it leaves 128 dp, the strip's 64 dp plus its 64 dp
     * gallery margin. The side follows deviceRotation: right at 90, left at 270, bottom otherwise.
     * Other cases leave the params as they are.
     */
    public final void updateContentMargins() {
        if (pageThumbnail != null) {
            final FrameLayout.LayoutParams p;
            if (toolbarRow != null) {
                final int sideMargin = dpToPx(this, 68);
                p = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                p.topMargin = dpToPx(this, 48);
                switch (deviceRotation) {
                case 90:
                    p.rightMargin += sideMargin;
                    break;

                case 270:
                    p.leftMargin += sideMargin;
                    break;

                default:
                    p.bottomMargin += sideMargin;
                    break;
                }
            } else if (pageList == null || mode != 3) {
                return;
            } else {
                final int sideMargin = dpToPx(this, 128);
                p = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                p.topMargin = dpToPx(this, 48);
                switch (deviceRotation) {
                case 90:
                    p.rightMargin += sideMargin;
                    break;

                case 270:
                    p.leftMargin += sideMargin;
                    break;

                default:
                    p.bottomMargin += sideMargin;
                    break;
                }
            }
            pageThumbnail.setLayoutParams(p);
        }
    }

    /**
     * 48 dp top bar: a back button, plus Done in edit and reorder or the menu button in the
     * gallery.
     */
    public final void ensureTopBar() {
        if (topBar == null) {
            topBar = new FrameLayout(this);
            topBar.setBackgroundColor(Color.BLACK);
            final FrameLayout.LayoutParams bar = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(this, 48));
            bar.gravity = Gravity.TOP | Gravity.LEFT;
            contentRotator.addView(topBar, bar);
            ensureBackButton(topBar);
            if (mode == 2 || mode == 5) {
                ensureRightButton(topBar);
            } else if (mode == 3) {
                ensureMoreButton(topBar);
            }
        }
    }

    /**
     * Text button in crop (Cancel) and in single-shot edit of a cropped page (Reshoot); otherwise
     * an icon: delete in single-shot edit, return in the gallery, close elsewhere. Both call
     * onBackPressed, and each kind is built once.
     */
    public final void ensureBackButton(FrameLayout parent) {
        if (mode == 4 || (mode == 2 && currentPage.isCropped && !captureSeries)) {
            if (leftButton != null) {
                return;
            }
            leftButton = new Button(this);
            leftButton.setGravity(Gravity.CENTER);
            leftButton.setBackgroundColor(Color.TRANSPARENT);
            leftButton.setTextColor(-14989);
            leftButton.setTransformationMethod(null);
            leftButton.setText(mode == 4 ? cancelText : reshootText);
            leftButton.setOnClickListener(v -> onBackPressed());
            FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(this, 48));
            final int dpValue10 = dpToPx(this, 10);
            backParams.setMargins(dpValue10, 0, dpValue10, 0);
            backParams.gravity = mode == 4 ? Gravity.BOTTOM | Gravity.LEFT : Gravity.TOP | Gravity.LEFT;
            parent.addView(leftButton, backParams);
        } else {
            if (backButton != null) {
                return;
            }
            backButton = new ImageButton(this);
            backButton.setBackgroundColor(Color.TRANSPARENT);
            backButton.setImageDrawable(AppCompatResources.getDrawable(this, !captureSeries && mode == 2 ? R.drawable.recogn_delete : mode == 3 ? R.drawable.recogn_return : R.drawable.recogn_close));
            backButton.setOnClickListener(v -> onBackPressed());
            final FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(dpToPx(this, 48), dpToPx(this, 48));
            final int dpValue10 = dpToPx(this, 10);
            btnParams.setMargins(dpValue10, 0, dpValue10, 0);
            btnParams.gravity = mode == 2 ? Gravity.CENTER_VERTICAL | Gravity.LEFT : Gravity.TOP | Gravity.LEFT;
            parent.addView(backButton, btnParams);
        }
    }

    /**
     * Each button is detached from whichever parent it was given.
     */
    public final void removeBackButtons() {
        if (leftButton != null) {
            leftButton.setOnClickListener(null);
            ((FrameLayout) leftButton.getParent()).removeView(leftButton);
            leftButton = null;
        }
        if (backButton != null) {
            backButton.setOnClickListener(null);
            ((FrameLayout) backButton.getParent()).removeView(backButton);
            backButton = null;
        }
    }

    /**
     * Save for a cropped page in edit, otherwise Done; placed bottom right in crop mode and
     * centred on the right elsewhere.
     */
    public final void ensureRightButton(FrameLayout parent) {
        if (rightButton != null) {
            return;
        }
        rightButton = new Button(this);
        rightButton.setGravity(Gravity.CENTER);
        rightButton.setBackgroundColor(Color.TRANSPARENT);
        rightButton.setTextColor(Color.WHITE);
        rightButton.setTransformationMethod(null);
        rightButton.setText((mode == 2
                             && currentPage.isCropped) ?
                saveText : doneText);
        rightButton.setOnClickListener(this::onBottomButtonClick);
        FrameLayout.LayoutParams doneButtonParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(this, 48));
        final int dpValue10 = dpToPx(this, 10);
        doneButtonParams.setMargins(dpValue10, 0, dpValue10, 0);
        doneButtonParams.gravity = mode == 4 ? Gravity.BOTTOM | Gravity.RIGHT : Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        parent.addView(rightButton, doneButtonParams);
    }

    /**
     * Filter panel, 120 dp thick, placed 68 dp in from the toolbar's edge, the toolbar's
     * thickness, so it sits beside it; some rotations add a 48 dp inset, the top bar's height.
     */
    public final FrameLayout.LayoutParams buildFilterPanelParams() {
        final int offset = dpToPx(this, 68);
        final int sideInset = dpToPx(this, 48);
        final int panelSize = dpToPx(this, 120);
        final FrameLayout.LayoutParams params;
        switch (orientation) {
        case 1:
            params = new FrameLayout.LayoutParams(panelSize, ViewGroup.LayoutParams.MATCH_PARENT);
            switch (deviceRotation) {
            case 90:
                params.gravity = Gravity.TOP | Gravity.RIGHT;
                params.rightMargin = offset;
                params.topMargin = sideInset;
                break;
            case 180:
                params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                params.leftMargin = offset;
                break;
            case 270:
                params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                params.rightMargin = offset;
                params.bottomMargin = sideInset;
                break;
            default:
                params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                params.rightMargin = offset;
                break;
            }
            break;

        case 2:
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, panelSize);
            switch (deviceRotation) {
            case 90:
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.topMargin = offset;
                params.leftMargin = sideInset;
                break;
            case 180:
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                params.bottomMargin = offset;
                break;
            case 270:
                params.gravity = Gravity.TOP | Gravity.RIGHT;
                params.topMargin = offset;
                params.rightMargin = sideInset;
                break;
            default:
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                params.topMargin = offset;
                break;
            }
            break;

        case 3:
            params = new FrameLayout.LayoutParams(panelSize, ViewGroup.LayoutParams.MATCH_PARENT);
            switch (deviceRotation) {
            case 90:
                params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                params.leftMargin = offset;
                params.bottomMargin = sideInset;
                break;
            case 180:
                params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                params.rightMargin = offset;
                break;
            case 270:
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.leftMargin = offset;
                params.topMargin = sideInset;
                break;
            default:
                params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                params.leftMargin = offset;
                break;
            }
            break;

        default:
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, panelSize);
            switch (deviceRotation) {
            case 90:
                params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                params.bottomMargin = offset;
                params.rightMargin = sideInset;
                break;
            case 180:
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                params.topMargin = offset;
                break;
            case 270:
                params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                params.bottomMargin = offset;
                params.leftMargin = sideInset;
                break;
            default:
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                params.bottomMargin = offset;
                break;
            }
            break;
        }

        return params;
    }

    /**
     * Opens the filter panel, highlighting the filter button. Each filter gets a labelled button
     * turned to the rotators' angle, and the buttons are collected in filterButtons so rotateViews
     * can animate them.
     */
    public final void showFilterPanel() {
        if (filterPanel == null) {
            final int angle = normalizeAngle(deviceRotation - orientation * 90);
            filterButton.setColorFilter(-5799);
            filterLabel.setTextColor(-5799);

            final FrameLayout.LayoutParams panelParams = buildFilterPanelParams();
            final int dp10 = dpToPx(this, 10);

            filterPanel = new LinearLayout(this);

            GradientDrawable panelBackground = new GradientDrawable();
            panelBackground.setShape(GradientDrawable.RECTANGLE);
            panelBackground.setColor(Color.BLACK);
            panelBackground.setStroke(2, -13224389);
            filterPanel.setBackground(panelBackground);

            final boolean vertical = (orientation & 1) != 0;
            filterPanel.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            if (vertical) {
                filterPanel.setPadding(0, dp10, 0, dp10);
            } else {
                filterPanel.setPadding(dp10, 0, dp10, 0);
            }
            bottomContainer.addView(filterPanel, panelParams);

            // Each button's id is its index in filters. The page's filterIndex field holds the
            // chosen index, so filters[filterIndex] is the filter type. Types 1 and 2 have their own
            // icons, and any other value shows as no filter.
            for (int i = 0; i < filters.length; i++) {
                final TextView label = new TextView(this);
                label.setTextColor(Color.WHITE);
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);

                final ImageButton figureButton = new ImageButton(this);
                figureButton.setId(i);
                figureButton.setBackgroundResource(R.drawable.filter_btn_back);
                if (i == currentPage.filterIndex) {
                    selectedFilterButton = figureButton;
                    figureButton.setSelected(true);
                } else {
                    figureButton.setAlpha(0.6f);
                }
                switch (filters[i]) {
                case 1:
                    figureButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.doc_filter_text_with_image));
                    label.setText(textImageFilterText);
                    break;
                case 2:
                    figureButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.doc_filter_text));
                    label.setText(textFilterText);
                    break;
                default:
                    figureButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.doc_filter_none));
                    label.setText(noneFilterText);
                    break;
                }

                // Down selects and re-extracts, up or cancel closes the panel, and other events
                // are left unconsumed.
                figureButton.setOnTouchListener((view, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Ignored when this filter is already chosen or an extraction is running.
                        if (currentPage.filterIndex != view.getId() && !extracting) {
                            extracting = true;
                            try {
                                selectedFilterButton.setSelected(false);
                                selectedFilterButton.setAlpha(0.6f);
                                selectedFilterButton = view;
                                view.setSelected(true);
                                selectedFilterButton.setAlpha(1.0f);

                                currentPage.filterIndex = view.getId();
                                extractDocumentEx(nativeObject, currentPage.contour, (currentPage.photoRotation + currentPage.orientation) % 4, filters[currentPage.filterIndex]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            extracting = false;
                        }
                        return true;
                    }
                    if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
                        return false;
                    }
                    hideFilterPanel();
                    return true;
                });

                FrameLayout labeledButton = new FrameLayout(this);
                labeledButton.setRotation(angle);
                FrameLayout.LayoutParams figureParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                figureParams.gravity = Gravity.CENTER;
                labeledButton.addView(figureButton, figureParams);
                FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                labelParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                labelParams.bottomMargin = dpToPx(this, 8);
                labeledButton.addView(label, labelParams);

                filterButtons.add(labeledButton);

                FrameLayout wrapper = new FrameLayout(this);
                FrameLayout.LayoutParams wrapParams1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                wrapParams1.gravity = Gravity.CENTER;
                wrapper.addView(labeledButton, wrapParams1);
                LinearLayout.LayoutParams wrapParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                wrapParams2.weight = 1f;
                wrapParams2.gravity = Gravity.CENTER;
                filterPanel.addView(wrapper, wrapParams2);
            }
        }
    }

    /**
     * Clears the panel and its button list, then resets the filter button tint; filterButton and
     * filterLabel must still exist.
     */
    public final void hideFilterPanel() {
        if (filterPanel != null) {
            filterButtons.clear();
            selectedFilterButton = null;
            filterPanel.removeAllViews();
            bottomContainer.removeView(filterPanel);
            filterPanel = null;
            filterButton.setColorFilter(Color.WHITE);
            filterLabel.setTextColor(Color.WHITE);
        }
    }

    /**
     * Toolbar 68 dp thick along the edge chosen by orientation and deviceRotation; some rotations
     * add a 48 dp margin, the top bar's height.
     */
    public final FrameLayout.LayoutParams buildToolbarParams() {
        final int paddingSize = dpToPx(this, 68);
        final int widthSize = dpToPx(this, 48);
        final FrameLayout.LayoutParams rowParams;
        switch (orientation) {
        case 1:
            rowParams = new FrameLayout.LayoutParams(paddingSize, ViewGroup.LayoutParams.MATCH_PARENT);
            switch (deviceRotation) {
            case 90:
                rowParams.gravity = Gravity.TOP | Gravity.RIGHT;
                rowParams.topMargin = widthSize;
                break;
            case 180:
                rowParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                break;
            case 270:
                rowParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                rowParams.bottomMargin = widthSize;
                break;
            default:
                rowParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                break;
            }
            break;

        case 2:
            rowParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, paddingSize);
            switch (deviceRotation) {
            case 90:
                rowParams.gravity = Gravity.TOP | Gravity.LEFT;
                rowParams.leftMargin = widthSize;
                break;
            case 180:
                rowParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
            case 270:
                rowParams.gravity = Gravity.TOP | Gravity.RIGHT;
                rowParams.rightMargin = widthSize;
                break;
            default:
                rowParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            }
            break;

        case 3:
            rowParams = new FrameLayout.LayoutParams(paddingSize, ViewGroup.LayoutParams.MATCH_PARENT);
            switch (deviceRotation) {
            case 90:
                rowParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                rowParams.bottomMargin = widthSize;
                break;
            case 180:
                rowParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                break;
            case 270:
                rowParams.gravity = Gravity.TOP | Gravity.LEFT;
                rowParams.topMargin = widthSize;
                break;
            default:
                rowParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                break;
            }
            break;

        default:
            rowParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, paddingSize);
            switch (deviceRotation) {
            case 90:
                rowParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                rowParams.rightMargin = widthSize;
                break;
            case 180:
                rowParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            case 270:
                rowParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                rowParams.leftMargin = widthSize;
                break;
            default:
                rowParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
            }
            break;
        }

        return rowParams;
    }

    /**
     * Adds the filter button; toolbarRow must exist. Weight 1 shares the row equally with the
     * other buttons, and the layout turns like the rotators.
     */
    public final void ensureFilterButton() {
        if (filterButton == null) {
            filterLayout = new LinearLayout(this);
            filterLayout.setOrientation(LinearLayout.VERTICAL);
            filterLayout.setClipChildren(false);
            filterLayout.setGravity(Gravity.CENTER_HORIZONTAL);

            filterButton = new ImageButton(this);
            filterButton.setBackgroundColor(Color.TRANSPARENT);
            filterButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.doc_filter));
            filterButton.setColorFilter(Color.WHITE);
            filterButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            filterButton.setOnClickListener(v -> {
                if (filterPanel != null) {
                    hideFilterPanel();
                } else {
                    showFilterPanel();
                }
            });
            final int side = dpToPx(this, 48);
            filterLayout.addView(filterButton, new LinearLayout.LayoutParams(side, side));

            filterLabel = new TextView(this);
            filterLabel.setTextColor(Color.WHITE);
            filterLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            filterLabel.setText(filtersText);
            filterLayout.addView(filterLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            final FrameLayout wrapper = new FrameLayout(this);
            final FrameLayout.LayoutParams wrapParams = new FrameLayout.LayoutParams(dpToPx(this, 68), ViewGroup.LayoutParams.WRAP_CONTENT);
            wrapParams.gravity = Gravity.CENTER;
            wrapper.addView(filterLayout, wrapParams);
            final LinearLayout.LayoutParams params;
            if (toolbarRow.getOrientation() == LinearLayout.VERTICAL) {
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            params.weight = 1f;
            params.gravity = Gravity.CENTER;
            toolbarRow.addView(wrapper, params);

            filterLayout.setRotation(normalizeAngle(deviceRotation - orientation * 90));
        }
    }

    /**
     * Rotate button showing the icon for the page's orientation, shared and turned like the filter
     * button.
     */
    public final void ensureRotateButton() {
        if (rotateLayout == null) {
            rotateLayout = new LinearLayout(this);
            rotateLayout.setOrientation(LinearLayout.VERTICAL);
            rotateLayout.setClipChildren(false);
            rotateLayout.setGravity(Gravity.CENTER_HORIZONTAL);

            rotateButton = new ImageButton(this);
            rotateButton.setBackgroundColor(Color.TRANSPARENT);
            rotateButton.setImageDrawable(AppCompatResources.getDrawable(this, rotateIconIds[currentPage.orientation]));
            rotateButton.setScaleType(ImageView.ScaleType.CENTER);
            rotateButton.setOnClickListener(this::rotateDocument);
            final int side = dpToPx(this, 48);
            rotateLayout.addView(rotateButton, new LinearLayout.LayoutParams(side, side));

            final TextView label = new TextView(this);
            label.setTextColor(Color.WHITE);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            label.setText(rotateText);
            rotateLayout.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            final FrameLayout wrapper = new FrameLayout(this);
            final FrameLayout.LayoutParams wrapParams = new FrameLayout.LayoutParams(dpToPx(this, 68), ViewGroup.LayoutParams.WRAP_CONTENT);
            wrapParams.gravity = Gravity.CENTER;
            wrapper.addView(rotateLayout, wrapParams);
            final LinearLayout.LayoutParams params;
            if (toolbarRow.getOrientation() == LinearLayout.VERTICAL) {
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            params.weight = 1f;
            params.gravity = Gravity.CENTER;
            toolbarRow.addView(wrapper, params);

            rotateLayout.setRotation(normalizeAngle(deviceRotation - orientation * 90));
        }
    }

    /**
     * Crop button that opens crop mode.
     */
    public final void ensureCropButton() {
        if (cropButton == null) {
            cropLayout = new LinearLayout(this);
            cropLayout.setOrientation(LinearLayout.VERTICAL);
            cropLayout.setClipChildren(false);
            cropLayout.setGravity(Gravity.CENTER_HORIZONTAL);

            cropButton = new ImageButton(this);
            cropButton.setBackgroundColor(Color.TRANSPARENT);
            cropButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.recogn_crop));
            cropButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            cropButton.setOnClickListener(v -> setMode(4));
            final int side = dpToPx(this, 48);
            cropLayout.addView(cropButton, new LinearLayout.LayoutParams(side, side));

            final TextView label = new TextView(this);
            label.setTextColor(Color.WHITE);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            label.setText(cropText);
            cropLayout.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            final FrameLayout wrapper = new FrameLayout(this);
            final FrameLayout.LayoutParams wrapParams = new FrameLayout.LayoutParams(dpToPx(this, 68), ViewGroup.LayoutParams.WRAP_CONTENT);
            wrapParams.gravity = Gravity.CENTER;
            wrapper.addView(cropLayout, wrapParams);
            final LinearLayout.LayoutParams params;
            if (toolbarRow.getOrientation() == LinearLayout.VERTICAL) {
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            params.weight = 1f;
            params.gravity = Gravity.CENTER;
            toolbarRow.addView(wrapper, params);

            cropLayout.setRotation(normalizeAngle(deviceRotation - orientation * 90));
        }
    }

    /**
     * Shows the extracted document for a captured page, the photo for a scanned one, else nothing.
     * Clearing first matters because ImageView's setImageURI skips a URI equal to the current one,
     * which would keep the old file on screen. URIs are cached on the page.
     */
    public final void updateThumbnail() {
        if (pageThumbnail != null) {
            pageThumbnail.setImageBitmap(null);
            final Gallery.Item page = currentPage;
            if (page.mDocIsCaptured) {
                assert !page.isPlaceholder;
                if (page.resultUri == null) {
                    page.resultUri = Uri.parse(page.getDocPath());
                }
                pageThumbnail.setImageURI(page.resultUri);
            } else if (page.isScanned) {
                assert !page.isPlaceholder;
                if (page.sourceUri == null) {
                    page.sourceUri = Uri.parse(page.getPhotoPath());
                }
                pageThumbnail.setImageURI(page.sourceUri);
            }
        }
    }

    /**
     * Stores the shot and starts native processing; while the strip is shown it runs on the
     * background handler, with the fly-out posted to the UI thread. isScanned records whether the
     * JPEG was written, so null data gives false.
     */
    public final void processPhotoData(byte[] data) {
        if (pageList != null) {
            runOnUiThread(this::animatePageToThumb);
        }
        final Gallery.Item page = currentPage;
        assert !page.isPlaceholder;
        page.isScanned = data != null && FileUtils.writeBytes(page.getPhotoPath(), data);
        // photoRotation is mapped 1 to 0, 2 to 3, 3 to 2, and anything else to 1. The filter type
        // is filters indexed by the page's filterIndex field.
        processPhoto(nativeObject, page.basePath, photoRotation == 1 ? 0 : photoRotation == 2 ? 3 : photoRotation == 3 ? 2 : 1, page.orientation, filters[page.filterIndex]);
    }

    /**
     * Writes a thumbnail from sourcePath sized to the adapter's maximum, and only after a
     * successful write refreshes the cell on the UI thread, so it may be called off that thread.
     */
    public final void notifyPageChanged(String thumbPath, String sourcePath, int position) {
        if (FileUtils.writeBytes(thumbPath, FileUtils.makeThumbnail(sourcePath, SmallGalleryAdapter.maxWidth, SmallGalleryAdapter.maxHeight))) {
            runOnUiThread(() -> pageAdapter.notifyItemChanged(position));
        }
    }

    /**
     * In camera mode the strip gets 60 dp padding at the end where buildCountParams puts the count
     * button; in other modes none. The fading edge, 30 dp, lies on the scroll axis.
     */
    public final void updateRecyclerPadding() {
        final int padding = mode == 1 ? dpToPx(this, 60) : 0;

        switch (orientation) {
        case 1:
            if (deviceRotation == 180) {
                pageList.setPadding(0, 0, 0, padding);
            } else {
                pageList.setPadding(0, padding, 0, 0);
            }
            pageList.setVerticalFadingEdgeEnabled(true);
            break;

        case 2:
            if (deviceRotation == 0) {
                pageList.setPadding(padding, 0, 0, 0);
            } else {
                pageList.setPadding(0, 0, padding, 0);
            }
            pageList.setHorizontalFadingEdgeEnabled(true);
            break;

        case 3:
            if (deviceRotation != 180) {
                pageList.setPadding(0, 0, 0, padding);
            } else {
                pageList.setPadding(0, padding, 0, 0);
            }
            pageList.setVerticalFadingEdgeEnabled(true);
            break;

        default:
            if (deviceRotation == 180) {
                pageList.setPadding(padding, 0, 0, 0);
            } else {
                pageList.setPadding(0, 0, padding, 0);
            }
            pageList.setHorizontalFadingEdgeEnabled(true);
            break;
        }

        pageList.setFadingEdgeLength(dpToPx(this, 30));
    }

    /**
     * Strip 64 dp thick, 64 dp from its edge in the gallery and 5 dp otherwise; certain rotations
     * add a 48 dp side margin, some in the gallery only.
     */
    public final FrameLayout.LayoutParams buildRecyclerParams() {
        final int size64px = dpToPx(this, 64);
        final FrameLayout.LayoutParams params;
        if ((this.orientation & 1) != 0) {
            params = new FrameLayout.LayoutParams(size64px, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size64px);
        }
        final int margin;
        if (mode == 3) {
            margin = 64;
        } else {
            margin = 5;
        }
        final int edgeMargin = dpToPx(this, margin);
        final int sideMargin = dpToPx(this, 48);
        switch (orientation) {
        case 1:
            switch (deviceRotation) {
            case 90:
                params.gravity = Gravity.TOP | Gravity.RIGHT;
                params.rightMargin = edgeMargin;
                if (mode == 3) {
                    params.topMargin = sideMargin;
                }
                break;
            case 180:
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.leftMargin = edgeMargin;
                break;
            case 270:
                params.gravity = Gravity.TOP | Gravity.RIGHT;
                params.rightMargin = edgeMargin;
                params.bottomMargin = sideMargin;
                break;
            default:
                params.gravity = Gravity.TOP | Gravity.RIGHT;
                params.rightMargin = edgeMargin;
                break;
            }
            break;

        case 2:
            switch (deviceRotation) {
            case 90:
                params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                params.bottomMargin = edgeMargin;
                params.leftMargin = sideMargin;
                break;
            case 180:
                params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                params.bottomMargin = edgeMargin;
                break;
            case 270:
                params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                params.bottomMargin = edgeMargin;
                if (mode == 3) {
                    params.rightMargin = sideMargin;
                }
                break;
            default:
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.topMargin = edgeMargin;
                break;
            }
            break;

        case 3:
            switch (deviceRotation) {
            case 90:
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.leftMargin = edgeMargin;
                if (mode == 3) {
                    params.bottomMargin = sideMargin;
                }
                break;
            case 180:
                params.gravity = Gravity.TOP | Gravity.RIGHT;
                params.rightMargin = edgeMargin;
                break;
            case 270:
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.leftMargin = edgeMargin;
                params.topMargin = sideMargin;
                break;
            default:
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.leftMargin = edgeMargin;
                break;
            }
            break;

        default:
            switch (deviceRotation) {
            case 90:
                params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                params.bottomMargin = edgeMargin;
                if (mode == 3) {
                    params.rightMargin = sideMargin;
                }
                break;
            case 180:
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.topMargin = edgeMargin;
                break;
            case 270:
                params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                params.bottomMargin = edgeMargin;
                params.leftMargin = sideMargin;
                break;
            default:
                params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                params.bottomMargin = edgeMargin;
                break;
            }
            break;
        }

        return params;
    }

    /**
     * Builds the strip once with the scroll axis and order for the current orientation, then sets
     * up selection for the mode.
     */
    public final void ensurePageList() {
        if (pageList == null) {
            final boolean landscape = (orientation & 1) != 0;
            pageList = new RecyclerView(this);
            final LinearLayoutManager lm = new LinearLayoutManager(this);
            lm.setOrientation(landscape ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL);
            // Same reverse table as rotateViews.
            final boolean reverse = (orientation == 0 && deviceRotation == 180)
                || (orientation == 1 && deviceRotation != 180)
                || (orientation == 2 && deviceRotation == 0)
                || (orientation == 3 && deviceRotation == 180);
            lm.setReverseLayout(reverse);

            pageList.setLayoutManager(lm);
            pageList.setHasFixedSize(true);
            pageList.setItemAnimator(null);
            pageList.setAdapter(pageAdapter);

            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.RECTANGLE);
            background.setColor(Color.BLACK);

            GradientDrawable border = new GradientDrawable();
            border.setShape(GradientDrawable.RECTANGLE);
            border.setColor(-13224389);
            border.setCornerRadius(dpToPx(this, 5));

            pageList.setBackground(new LayerDrawable(new Drawable[] {
                background, border
            }));

            updateRecyclerPadding();
            rootLayout.addView(pageList, buildRecyclerParams());
            pageAdapter.notifyDataSetChanged();
            // In the gallery, a plusItem placeholder is appended at the end and selection is
            // enabled on currentPage. Elsewhere, selection is turned off and any selected item is
            // cleared.
            if (mode == 3) {
                plusItem = new Gallery.Item(0, pageAdapter.cacheDir, true, rotateIndex);
                final SmallGalleryAdapter adapter = pageAdapter;
                // plusCount counts only placeholder items, so onDestroy can leave them out.
                if (plusItem.isPlaceholder) {
                    adapter.plusCount++;
                }
                adapter.items.add(plusItem);
                final int last = adapter.items.size() - 1;
                adapter.notifyItemInserted(last);
                adapter.notifyItemChanged(last);
                pageList.scrollToPosition(last);

                pageAdapter.selectionListener = this::selectPage;
                if (!pageAdapter.selectionEnabled) {
                    pageAdapter.selectionEnabled = true;
                }
                int pos = pageAdapter.items.indexOf(currentPage);
                pageAdapter.selectItem(pos);
                pageList.scrollToPosition(pos);
            } else {
                pageList.scrollToPosition(currentPage != null ? pageAdapter.items.indexOf(currentPage) : pageAdapter.items.size() - 1);

                final SmallGalleryAdapter adapter = pageAdapter;
                if (adapter.selectionEnabled) {
                    adapter.selectionEnabled = false;
                    if (adapter.selectedPosition != -1) {
                        adapter.items.get(adapter.selectedPosition).isSelected = false;
                        adapter.notifyItemChanged(adapter.selectedPosition);
                        adapter.selectedPosition = -1;
                    }
                }
            }
            // Existing cells turn now; adapter.rotation applies to cells bound later.
            int rotation = normalizeAngle(deviceRotation - orientation * 90);
            for (int i = 0; i < pageList.getChildCount(); ++i) {
                pageList.getChildAt(i).setRotation(rotation);
            }
            pageAdapter.rotation = rotation;
        }
    }

    /**
     * Count button, 64 dp, 5 dp from the edge in the same corners as buildLightParams. During a
     * series it spans 5 to 69 dp along that edge and the light button starts at 74 dp.
     */
    public final FrameLayout.LayoutParams buildCountParams() {
        final int buttonSize = dpToPx(this, 64);
        final FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        final int margin = dpToPx(this, 5);
        switch (orientation) {
        case 1:
            if (deviceRotation != 180) {
                buttonParams.gravity = Gravity.TOP | Gravity.RIGHT;
                buttonParams.rightMargin = margin;
            } else {
                buttonParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                buttonParams.leftMargin = margin;
            }
            break;

        case 2:
            if (deviceRotation != 90 && deviceRotation != 180 && deviceRotation != 270) {
                buttonParams.gravity = Gravity.TOP | Gravity.LEFT;
                buttonParams.topMargin = margin;
            } else {
                buttonParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                buttonParams.bottomMargin = margin;
            }
            break;

        case 3:
            if (deviceRotation == 180) {
                buttonParams.gravity = Gravity.TOP | Gravity.RIGHT;
                buttonParams.rightMargin = margin;
            } else {
                buttonParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                buttonParams.leftMargin = margin;
            }
            break;

        default:
            if (deviceRotation == 180) {
                buttonParams.gravity = Gravity.TOP | Gravity.LEFT;
                buttonParams.topMargin = margin;
            } else {
                buttonParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                buttonParams.bottomMargin = margin;
            }
            break;
        }

        return buttonParams;
    }

    /**
     * Finish button with a badge showing the item count; onBackToPostprocess handles taps. The
     * layout is hidden when there are no items.
     */
    public final void ensureCountButton() {
        if (countLayout == null) {
            countLayout = new FrameLayout(this);
            final ImageButton finishButton = new ImageButton(this);
            finishButton.setBackgroundColor(Color.TRANSPARENT);
            finishButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.recogn_finish_serie));
            finishButton.setOnClickListener(this::onBackToPostprocess);
            finishButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            finishButton.setPadding(0, 0, 0, 0);
            final int buttonSize = dpToPx(this, 46);
            final FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
            buttonParams.gravity = Gravity.CENTER;
            countLayout.addView(finishButton, buttonParams);

            countText = new TextView(this);
            final int horizontalPadding = dpToPx(this, 5);
            final int verticalPadding = dpToPx(this, 2);
            countText.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            countText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
            countText.setTextColor(Color.BLACK);
            countText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            countText.setFocusable(false);
            countText.setFocusableInTouchMode(false);
            final GradientDrawable badge = new GradientDrawable();
            badge.setColor(Color.WHITE);
            badge.setShape(GradientDrawable.OVAL);
            countText.setBackground(badge);
            final FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            badgeParams.gravity = Gravity.TOP | Gravity.RIGHT;
            final int badgeMargin = dpToPx(this, 5);
            badgeParams.topMargin = badgeMargin;
            badgeParams.rightMargin = badgeMargin;
            countLayout.addView(countText, badgeParams);
            rootLayout.addView(countLayout, buildCountParams());

            final int size = pageAdapter.items.size();
            if (countText != null) {
                countText.setText(Integer.toString(size));
                final int requestedVisibility = size > 0 ? View.VISIBLE : View.GONE;
                // Visibility is set only when it changes, after clearing any animation and
                // resetting the rotation.
                if (requestedVisibility != countLayout.getVisibility()) {
                    countLayout.clearAnimation();
                    countLayout.setRotation(normalizeAngle(deviceRotation - orientation * 90));
                    countLayout.setVisibility(requestedVisibility);
                }
            }
            countLayout.setRotation(normalizeAngle(deviceRotation - orientation * 90));
        }
    }

    /**
     * 64 dp complete bar across the bottom at 0 and 180 degrees, down the right edge at 90 and the
     * left at 270.
     */
    public final FrameLayout.LayoutParams buildCompleteParams() {
        final boolean portrait = deviceRotation == 0 || deviceRotation == 180;
        final int dpValue64 = dpToPx(this, 64);
        final FrameLayout.LayoutParams controlsParams;
        if (portrait) {
            controlsParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpValue64);
        } else {
            controlsParams = new FrameLayout.LayoutParams(dpValue64, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        switch (deviceRotation) {
        case 90:
            controlsParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            break;

        case 270:
            controlsParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            break;

        default:
            controlsParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            break;
        }
        return controlsParams;
    }

    /**
     * The label is hidden at 90 and 270 degrees.
     */
    public final void ensureCompleteButton() {
        if (completeView == null) {
            completeView = LayoutInflater.from(this).inflate(R.layout.recogn_btn_complete, null);
            final boolean portrait = deviceRotation == 0 || deviceRotation == 180;
            final TextView text = completeView.findViewById(R.id.btnCompleteText);
            text.setText(completeText);
            text.setVisibility(portrait ? View.VISIBLE : View.GONE);
            completeView.findViewById(R.id.btnComplete).setOnClickListener(this::onCompleteClick);
            contentRotator.addView(completeView, buildCompleteParams());
        }
    }

    public final void ensureMoreButton(FrameLayout parent) {
        if (moreButton != null) {
            return;
        }
        moreButton = new ImageButton(this);
        moreButton.setBackgroundColor(Color.TRANSPARENT);
        moreButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.recogn_btn_more));
        moreButton.setOnClickListener(v -> showMenu());
        FrameLayout.LayoutParams moreParams = new FrameLayout.LayoutParams(dpToPx(this, 48), ViewGroup.LayoutParams.WRAP_CONTENT);
        final int dpValue10 = dpToPx(this, 10);
        moreParams.setMargins(dpValue10, 0, dpValue10, 0);
        moreParams.gravity = Gravity.TOP | Gravity.RIGHT;
        parent.addView(moreButton, moreParams);
    }

    /**
     * Gallery menu over a dimmed layer; a tap on the layer closes it. Edit, rescan, remove,
     * reorder and cancel are wired here, and rescan and remove ask for confirmation first.
     */
    public final void showMenu() {
        if (menuView == null) {
            menuView = new FrameLayout(this);
            menuView.setBackgroundColor(0x66000000);
            menuView.setClickable(true);
            menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideMenu();
                }
            });

            LayoutInflater.from(this).inflate(R.layout.recogn_menu, menuView);
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            contentRotator.addView(menuView, params);

            Button editButton = menuView.findViewById(R.id.recognMenuEdit);
            editButton.setText(editText);
            editButton.setTextColor(accentColor);
            editButton.setOnClickListener(this::onEditClick);

            Button rescanButton = menuView.findViewById(R.id.recognMenuRescan);
            rescanButton.setText(rescanText);
            rescanButton.setTextColor(accentColor);
            rescanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideMenu();
                    // Stored in the field so rotateViews can refit it; each close path nulls it.
                    dialog = new AlertDialog.Builder(CaptureActivity.this).setMessage(rescanPageText).setPositiveButton(yesText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            CaptureActivity.this.dialog = null;
                            reshooting = true;
                            setMode(1);
                        }
                    }).setNegativeButton(noText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            CaptureActivity.this.dialog = null;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            CaptureActivity.this.dialog = null;
                        }
                    }).create();
                    // Once shown, the buttons take their colors and fitDialog records the size
                    // with measure set, then turns the dialog to the current angle.
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            final Button positiveButton = CaptureActivity.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            positiveButton.setTextColor(accentColor);
                            final Button negativeButton = CaptureActivity.this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                            negativeButton.setTextColor(accentColor);

                            fitDialog(CaptureActivity.this.dialog, normalizeAngle(deviceRotation - orientation * 90), true);
                        }
                    });

                    dialog.show();
                }
            });

            Button deleteButton = menuView.findViewById(R.id.recognMenuRemove);
            deleteButton.setText(removeText);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideMenu();
                    dialog = new AlertDialog.Builder(CaptureActivity.this).setMessage(removePageText).setPositiveButton(yesText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeCurrentPage(dialog, which);
                        }
                    }).setNegativeButton(noText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            CaptureActivity.this.dialog = null;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            CaptureActivity.this.dialog = null;
                        }
                    }).create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            final Button positiveButton = CaptureActivity.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            positiveButton.setTextColor(accentColor);
                            final Button negativeButton = CaptureActivity.this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                            // The delete dialog's negative button is red, unlike the rescan
                            // dialog's.
                            negativeButton.setTextColor(Color.RED);

                            fitDialog(CaptureActivity.this.dialog, normalizeAngle(deviceRotation - orientation * 90), true);
                        }
                    });

                    dialog.show();
                }
            });

            final Button orderButton = menuView.findViewById(R.id.recognMenuChangeOrder);
            orderButton.setText(changeOrderText);
            orderButton.setTextColor(accentColor);
            // Reordering is offered only with more than two items, that is, at least two pages
            // besides plusItem.
            if (pageAdapter.items.size() > 2) {
                orderButton.setVisibility(View.VISIBLE);
                orderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setMode(5);
                    }
                });
            } else {
                orderButton.setVisibility(View.GONE);
            }

            Button cancelButton = menuView.findViewById(R.id.recognMenuCancel);
            cancelButton.setText(cancelText);
            cancelButton.setTextColor(accentColor);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideMenu();
                }
            });
        }
    }

    public final void hideMenu() {
        if (menuView != null) {
            menuView.setOnClickListener(null);
            contentRotator.removeView(menuView);
            menuView = null;
        }
    }

    /**
     * Publishes the instance, goes fullscreen without a title (window features must be requested
     * before setContentView), reads the settings, restores saved toggles, and enters camera mode
     * without opening the camera, which onResume does.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CaptureActivity.instance = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final Bundle extras = getIntent().getExtras();
        assert extras != null;
        nativeObject = extras.getLong("NATIVE_OBJECT");
        statusMessage = extras.getString("STATUS_MESSAGE");
        returnAllPages = extras.getBoolean("RETURN_ALL_PAGES");
        checkingQuality = extras.getInt("CHECKING_QUALITY");
        filters = extras.getIntArray("POSTPROCESSING_FILTERS");
        captureSeries = extras.getBoolean("CAPTURE_SERIES");
        allowAutoCapture = extras.getBoolean("ALLOW_AUTO_CAPTURE");

        requiredMessage = extras.getString("REQUIRED_MESSAGE_TEXT");
        filtersText = extras.getString("FILTERS_BTN_TEXT");
        rotateText = extras.getString("ROTATE_BTN_TEXT");
        cropText = extras.getString("CROP_BTN_TEXT");
        captureOnText = extras.getString("CAPTURE_IS_ON_TEXT");
        captureOffText = extras.getString("CAPTURE_IS_OFF_TEXT");
        reshootText = extras.getString("RESHOOT_TEXT");
        doneText = extras.getString("DONE_TEXT");
        cancelText = extras.getString("CANCEL_TEXT");
        saveText = extras.getString("SAVE_TEXT");
        noneFilterText = extras.getString("NONE_FILTER_TEXT");
        textFilterText = extras.getString("TEXT_FILTER_TEXT");
        textImageFilterText = extras.getString("TEXT_WITH_IMAGE_FILTER_TEXT");
        completeText = extras.getString("COMPLETE_TEXT");
        imageOfText = extras.getString("IMAGE_OF_TEXT");
        editText = extras.getString("EDIT_TEXT");
        rescanText = extras.getString("RESCAN_BTN_TEXT");
        removeText = extras.getString("REMOVE_BTN_TEXT");
        changeOrderText = extras.getString("CHANGE_ORDER_TEXT");
        yesText = extras.getString("YES_TEXT");
        noText = extras.getString("NO_TEXT");
        rescanPageText = extras.getString("RESCAN_PAGE_TEXT");
        removePageText = extras.getString("REMOVE_PAGE_TEXT");
        accentColor = extras.getInt("ACCENT_COLOR");

        // Saved toggles: auto-shot defaults off, light on, rotation index 0.
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        autoShotOn = preferences.getBoolean("recogn_autocapture", false);
        lightOn = preferences.getBoolean("recogn_light", true);
        rotateIndex = preferences.getInt("recogn_rotate_idx", 0);

        pageAdapter = new SmallGalleryAdapter(this);
        orientationListener = new OrientationTracker(this, this);
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);
        setContentView(rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        cameraController = new CameraController(this);
        currentPage = null;
        lastMessageTime = System.currentTimeMillis();
        setMode(1);

        // Background thread only in a series, the one case where the strip exists in camera mode
        // and onPhotoTaken posts to it.
        if (handler == null && captureSeries) {
            handlerThread = new HandlerThread("HandlerThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
    }

    /**
     * Orientation tracking runs while the screen is started.
     */
    @Override
    public final void onStart() {
        super.onStart();
        if (orientationListener != null) {
            orientationListener.enable();
        }
    }

    /**
     * Camera opened before super.onResume, in camera mode only; a flash adds the light button and
     * restores the torch.
     */
    @Override
    public final void onResume() {
        if (mode == 1) {
            cameraController.startCamera(orientation, cameraPreview);
            if (cameraController.hasFlash()) {
                ensureLightButton();
                cameraController.setTorch(lightOn);
            }
        }
        super.onResume();
    }

    /**
     * Torch off, then preview stopped and camera released, as setMode does when leaving the
     * camera.
     */
    @Override
    public final void onPause() {
        if (mode == 1) {
            if (cameraController.hasFlash()) {
                cameraController.setTorch(false);
            }
            final CameraController controller = cameraController;
            if (controller.camera != null) {
                controller.camera.setPreviewCallback(null);
                controller.camera.stopPreview();
                controller.camera.release();
            }

            controller.camera = null;
            controller.lastJpeg = null;
        }
        super.onPause();
    }

    @Override
    public final void onStop() {
        if (orientationListener != null) {
            orientationListener.disable();
        }
        super.onStop();
    }

    /**
     * Stops the background thread, detaches listeners and leftover views, then, if still the
     * registered screen, saves toggles and reports pages once.
     */
    @Override
    public final void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
            handlerThread.quit();
            handlerThread = null;
        }

        if (orientationListener != null) {
            orientationListener.disable();
        }

        orientationListener = null;
        getContentResolver().unregisterContentObserver(observer);
        hideMessage();
        if (capturedImage != null) {
            overlayLayout.removeView(capturedImage);
            capturedImage = null;
        }
        // A screen that is no longer instance neither saves preferences nor reports pages.
        if (instance == this) {
            final SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
            editor.putBoolean("recogn_autocapture", autoShotOn);
            editor.putBoolean("recogn_light", lightOn);
            editor.putInt("recogn_rotate_idx", rotateIndex);
            editor.commit();

            if (nativeObject != 0) {
                // Array of real pages, sized items minus plusCount: three pages plus plusItem with
                // plusCount 1 give 3. plusCount must equal the number of placeholders for the fill
                // below to match the size.
                final Gallery.Item[] pages = new Gallery.Item[pageAdapter.items.size() - pageAdapter.plusCount];

                int index = 0;
                for (Gallery.Item page : pageAdapter.items) {
                    if (!page.isPlaceholder) {
                        pages[index++] = page;
                    }
                }

                NativeOnScanCompletion(nativeObject, returnAllPages, pages);
                nativeObject = 0;
            }
            CaptureActivity.instance = null;
        }
        super.onDestroy();
    }

    /**
     * Back by mode. Edit: single shot resets the page and reopens the camera; a new series page
     * resets only if cropped; an edit from the gallery is undone and falls through to the gallery.
     * Gallery closes the menu or returns to the camera. Crop returns to edit, reorder to the
     * gallery. Camera: ignored while busy; a rescan returns to the gallery, otherwise all pages
     * are deleted and the screen closes.
     */
    @Override
    public final void onBackPressed() {
        if (mode == 2) {
            if (!captureSeries) {
                currentPage.reset();
                setMode(1);
                return;
            }
            if (!pendingEdits) {
                if (currentPage.isCropped) {
                    currentPage.reset();
                }
                setMode(1);
                return;
            }
            // Undoes an edit begun from the gallery. Each of the three files is deleted, and the
            // temp copy made by onEditClick is renamed back when it exists. The page fields are
            // then restored from editBackup.
            final Gallery.Item page = currentPage;
            if (!page.isPlaceholder) {
                String pageState = page.getStatePath();
                String tempState = Gallery.Item.addTempSuffix(pageState);
                FileUtils.deleteFile(pageState);
                final File stateFile = new File(tempState);
                if (stateFile.exists()) {
                    stateFile.renameTo(new File(pageState));
                }
                String pageIdle = page.getIdlePath();
                String tempIdle = Gallery.Item.addTempSuffix(pageIdle);
                FileUtils.deleteFile(pageIdle);
                final File idleFile = new File(tempIdle);
                if (idleFile.exists()) {
                    idleFile.renameTo(new File(pageIdle));
                }
                String pageDoc = page.getDocPath();
                String tempDoc = Gallery.Item.addTempSuffix(pageDoc);
                FileUtils.deleteFile(pageDoc);
                final File docFile = new File(tempDoc);
                if (docFile.exists()) {
                    docFile.renameTo(new File(pageDoc));
                }
                page.copyFrom(editBackup);
            }
        } else if (mode == 3) {
            if (menuView != null) {
                hideMenu();
                return;
            }
            currentPage = null;
            setMode(1);
            return;
        } else if (mode == 4) {
            setMode(2);
            return;
        } else if (mode != 5) {
            if (mode == 1) {
                final boolean cameraIdle = !cameraController.takingPicture && !cameraController.focusing;
                if (cameraIdle && !processing) {
                    if (reshooting) {
                        reshooting = false;
                        onVisualContextBreak(nativeObject);
                        setMode(3);
                        return;
                    }
                    final SmallGalleryAdapter adapter = pageAdapter;
                    adapter.plusCount = 0;
                    for (Gallery.Item item : adapter.items) {
                        item.removeAllFiles();
                    }
                    adapter.items.clear();
                    super.onBackPressed();
                }
            }
            return;
        }
        setMode(3);
    }

    /**
     * Takes the JPEG bytes of a shot. A null currentPage gets a new page with the next page
     * number, appended to the strip; otherwise that page is reset for reuse. With the strip shown,
     * processing runs on the background handler, else on the caller's thread.
     */
    public final void onPhotoTaken(byte[] data) {
        processing = true;
        // Single shot turns the torch off once a shot is taken.
        if (!captureSeries && cameraController.hasFlash()) {
            cameraController.setTorch(false);
        }
        if (currentPage == null) {
            final SmallGalleryAdapter adapter = pageAdapter;
            adapter.pageNumber = adapter.pageNumber + 1;
            currentPage = new Gallery.Item(adapter.pageNumber, adapter.cacheDir, false, rotateIndex);
            if (currentPage.isPlaceholder) {
                pageAdapter.plusCount++;
            }
            pageAdapter.items.add(currentPage);
            int last = pageAdapter.items.size() - 1;
            pageAdapter.notifyItemInserted(last);
            pageAdapter.notifyItemChanged(last);
            if (pageList != null) {
                pageList.scrollToPosition(last);
            }
        } else {
            currentPage.reset();
            pageAdapter.notifyItemChanged(pageAdapter.items.indexOf(currentPage));
        }

        if (pageList != null) {
            handler.post(() -> processPhotoData(data));
        } else {
            processPhotoData(data);
        }
    }

    /**
     * Stores a shot's result on currentPage and picks the next step.
     */
    public final void onRecognitionResult(float[] contour, int photoRotation, boolean mDocIsCaptured, long mTips,
                                          float mGeneralizedQuality, float mPerspectiveDistortionQuality,
                                          float mWhitePaperQuality, float mTextContrastQuality,
                                          float mBorderQuality, String recognizedText, String instruction) {
        // An empty contour is stored as null, so crop mode asks getContourForPhoto for one.
        currentPage.contour = contour != null && contour.length > 0 ? contour : null;
        currentPage.photoRotation = photoRotation;
        currentPage.mDocIsCaptured = mDocIsCaptured;
        currentPage.mTips = mTips;
        currentPage.mGeneralizedQuality = mGeneralizedQuality;
        currentPage.mPerspectiveDistortionQuality = mPerspectiveDistortionQuality;
        currentPage.mWhitePaperQuality = mWhitePaperQuality;
        currentPage.mTextContrastQuality = mTextContrastQuality;
        currentPage.mBorderQuality = mBorderQuality;
        currentPage.recognizedText = recognizedText;

        setHintText(instruction);

        // Quality rules for a page not yet processed. Cropped: checkingQuality 1 below 4, or 0
        // below 7. Rotated: 3 below 4, or any value but 4 below 7. Quality 5 with rule 0 flags
        // both, with rule 1 only rotated; rule 4 never flags rotated.
        currentPage.isCropped = !currentPage.isProcessed &&
                (checkingQuality == 1 && currentPage.mGeneralizedQuality < 4f
                 || checkingQuality == 0 && currentPage.mGeneralizedQuality < 7f);

        currentPage.isRotated = !currentPage.isProcessed &&
                (checkingQuality == 3 && currentPage.mGeneralizedQuality < 4f
                 || checkingQuality != 4 && currentPage.mGeneralizedQuality < 7f);

        processing = false;
        // Single shot opens edit, with a 3 s message when the page is flagged cropped.
        if (!captureSeries) {
            onVisualContextBreak(nativeObject);
            setMode(2);
            if (currentPage.isCropped) {
                showMessage(requiredMessage, 3000L, -420548882);
            }
        } else {
            // A series reports each page now unless all pages are to be returned at the end.
            if (!returnAllPages) {
                NativePageRecognitionResult(nativeObject,
                    currentPage.getScanningResult(), currentPage.mID, currentPage.mDocIsCaptured,
                    currentPage.isProcessed,
                    currentPage.mGeneralizedQuality,
                    currentPage.mPerspectiveDistortionQuality,
                    currentPage.mWhitePaperQuality,
                    currentPage.mTextContrastQuality,
                    currentPage.mBorderQuality,
                    currentPage.mTips);
            }
            savePageForPostprocessing(nativeObject);

            final String resultPath = currentPage.getThumbPath();
            final String scanningResult = currentPage.getScanningResult();
            final int pageIndex = pageAdapter.items.indexOf(currentPage);
            // A rescan refreshes the page's cell and returns to the gallery.
            if (reshooting) {
                notifyPageChanged(resultPath, scanningResult, pageIndex);
                pageAdapter.notifyItemChanged(pageIndex);

                reshooting = false;
                onVisualContextBreak(nativeObject);
                setMode(3);
            } else {
                // Otherwise the next shot appends a new page; the count badge is updated, and the
                // preview restart and thumbnail run on the background handler when a result path
                // exists.
                currentPage = null;

                final int size = pageAdapter.items.size();
                if (countText != null) {
                    countText.setText(Integer.toString(size));
                    final int requestedVisibility;
                    if (size > 0) {
                        requestedVisibility = View.VISIBLE;
                    } else {
                        requestedVisibility = View.GONE;
                    }
                    if (requestedVisibility != countLayout.getVisibility()) {
                        countLayout.clearAnimation();
                        countLayout.setRotation(normalizeAngle(deviceRotation - orientation * 90));
                        countLayout.setVisibility(requestedVisibility);
                    }
                }

                if (scanningResult != null) {
                    handler.post(() -> startPreview(resultPath, scanningResult, pageIndex));
                }
            }
        }
    }

    /**
     * White in camera mode, yellow otherwise; pre-filled with the recognized text for rotated
     * pages.
     */
    public final void ensureShotHint(RotatableFrameLayout parent) {
        if (shotHint == null) {
            shotHint = new TextView(this);
            shotHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            shotHint.setTextColor(mode == 1 ? Color.WHITE : Color.YELLOW);
            shotHint.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            if (currentPage != null && currentPage.isRotated) {
                setShotHint(currentPage.recognizedText);
            }

            parent.addView(shotHint, buildShotHintParams());
        }
    }

    /**
     * Fits and turns a dialog. At 90 or 270 degrees the content gets 5/6 of the shorter display
     * side as width and the measured height, the window is sized crosswise, and the content is
     * shifted to stay centred; other angles restore the measured size.
     */
    public final void fitDialog(AlertDialog dialog, int rotation, boolean measure) {
        final Point realSize = new Point();
        final Display display = getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
            } catch (Throwable throwable) {
            }
        } else {
            try {
                final Method rawWidth = Display.class.getMethod("getRawWidth");
                final Method rawHeight = Display.class.getMethod("getRawHeight");
                rawWidth.setAccessible(true);
                rawHeight.setAccessible(true);
                realSize.x = (Integer) rawWidth.invoke(display);
                realSize.y = (Integer) rawHeight.invoke(display);
            } catch (Throwable throwable) {
                realSize.x = display.getWidth();
                realSize.y = display.getHeight();
            }
        }
        // Shorter side of the real display size.
        final int minWidth = Math.min(realSize.x, realSize.y);

        final Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        final View windowContent = dialog.findViewById(android.R.id.content);

        // Measured when first shown and reused on later rotations.
        if (measure) {
            dialogWidth = windowContent.getWidth();
            dialogHeight = windowContent.getHeight();
        }
        int newWidth;
        int newHeight;

        final int translateX;
        final int translateY;
        // Only 90 and 270 swap the layout; 0 and 180 keep the measured size, though setRotation
        // below still turns the content.
        switch (rotation / 90) {
        case 1:
        case 3:
            // With a 1080 px shorter side, (1080 × 5) / 6 = 900. With height 400, translateX is
            // (400 − 900) / 2 − 2 dp = −250 px − 2 dp and translateY is 250; the window is 400 px
            // + 30 dp by 1000 px.
            newWidth = (int) ((minWidth * 5) / 6 + 0.5);
            newHeight = dialogHeight;

            translateX = (newHeight - newWidth) / 2 - dpToPx(this, 2);
            translateY = (newWidth - newHeight) / 2;

            window.setLayout(newHeight + dpToPx(this, 30), newWidth + 100);
            break;

        default:
            newWidth = dialogWidth;
            newHeight = dialogHeight;
            translateX = 0;
            translateY = 0;

            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            break;
        }

        windowContent.getLayoutParams().width = newWidth;
        windowContent.getLayoutParams().height = newHeight;
        windowContent.setLayoutParams(windowContent.getLayoutParams());
        windowContent.setRotation(rotation);
        windowContent.setTranslationX(translateX);
        windowContent.setTranslationY(translateY);
    }
}
