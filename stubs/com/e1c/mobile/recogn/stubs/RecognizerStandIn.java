package com.e1c.mobile.recogn.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;

import com.e1c.mobile.recogn.CaptureActivity;
import com.e1c.mobile.recogn.FileUtils;
import com.e1c.mobile.recogn.Gallery;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native recognizer and for the host app's receivers behind CaptureActivity's
 * native methods, as a Robolectric shadow of CaptureActivity. The recognizer finds the document as
 * the box of the image's bright pixels, rates it from the image, cuts it out, turns and filters it,
 * and posts each answer to CaptureActivity's onResult callbacks on the main looper. A page's state
 * file keeps its contour, turn and filter. The host's receivers keep what they get and print a line
 * each.
 */
@Implements(CaptureActivity.class)
public class RecognizerStandIn extends ShadowActivity
{
    /** Luma above which a pixel counts as paper. */
    public static final int PAPER_LUMA = 160;

    /** Image paths of the page results that the host received, in order. */
    public static final List<String> pageResults = new ArrayList<>();
    /** The pages of the last scan completion, null before one. */
    public static Gallery.Item[] completedPages;

    private static float[] lastPreviewBox;
    private static String pagePath;
    private static float[] pageContour = new float[0];
    private static int pageTurns;
    private static int pageFilter;

    public static void reset()
    {
        pageResults.clear();
        completedPages = null;
        lastPreviewBox = null;
        pagePath = null;
    }

    @Implementation
    protected static void processPreview(long nativeObject, byte[] data, int width, int height)
    {
        Bitmap frame = BitmapFactory.decodeByteArray(data, 0, data.length);
        int[] lumas = lumas(frame);
        float[] box = findDocument(lumas, frame.getWidth());
        float[] quality = rate(lumas, frame.getWidth(), box);
        boolean focused = box != null && quality[4] >= 4 && lastPreviewBox != null
                && isClose(box, lastPreviewBox, frame.getWidth() / 30f);
        lastPreviewBox = box;
        float[] sight = {width * 0.1f, height * 0.1f, width * 0.9f, height * 0.1f,
                width * 0.9f, height * 0.9f, width * 0.1f, height * 0.9f};
        String instruction = box == null ? "Point the camera at a document"
                : focused ? "Hold still" : "Hold the camera steady";
        String message = box == null ? "Looking for a document" : "Document found";
        post(() -> CaptureActivity.onResultPreviewRecognition(box == null ? new float[0] : box,
                focused ? Color.GREEN : Color.YELLOW, sight, focused, instruction, message, quality[0]));
    }

    @Implementation
    protected static void processPhoto(long nativeObject, String srcPath, int photoRotation,
                                       int orientation, int filterType)
    {
        Bitmap photo = BitmapFactory.decodeFile(srcPath + "_photo.jpg");
        int[] lumas = lumas(photo);
        float[] box = findDocument(lumas, photo.getWidth());
        float[] quality = rate(lumas, photo.getWidth(), box);
        pagePath = srcPath;
        pageContour = box == null ? new float[0] : box;
        pageTurns = (photoRotation + orientation) % 4;
        pageFilter = filterType;
        FileUtils.saveBitmap(srcPath + "_idle.jpg", extract(photo, null, pageTurns, 0));
        if (box != null)
            FileUtils.saveBitmap(srcPath + "_doc.jpg", extract(photo, box, pageTurns, filterType));
        writeState();
        String text = box == null ? "No document found" : quality[0] < 7 ? "The page is hard to read" : "Page captured";
        post(() -> CaptureActivity.onResultShotRecognition(pageContour, photoRotation, box != null, tips(quality),
                quality[0], quality[1], quality[2], quality[3], quality[4], text,
                box == null ? "Crop the page by hand" : "Check the page"));
    }

    @Implementation
    protected static void extractDocumentEx(long nativeObject, float[] contour, int orientation, int filterType)
    {
        Bitmap photo = BitmapFactory.decodeFile(pagePath + "_photo.jpg");
        float[] quality = rate(lumas(photo), photo.getWidth(), contour);
        pageContour = contour.clone();
        pageTurns = orientation;
        pageFilter = filterType;
        FileUtils.saveBitmap(pagePath + "_doc.jpg", extract(photo, contour, orientation, filterType));
        post(() -> CaptureActivity.onResultExtractDocument(true, tips(quality), quality[0], quality[1],
                quality[2], quality[3], quality[4], "Page extracted"));
    }

    /**
     * The document found in the current page's photo, or the whole photo without one, scaled to
     * width by height.
     */
    @Implementation
    protected static float[] getContourForPhoto(long nativeObject, int width, int height)
    {
        Bitmap photo = BitmapFactory.decodeFile(pagePath + "_photo.jpg");
        float w = photo.getWidth(), h = photo.getHeight();
        float[] box = findDocument(lumas(photo), photo.getWidth());
        if (box == null)
            box = new float[] {0, 0, w, 0, w, h, 0, h};
        for (int i = 0; i < box.length; i += 2)
        {
            box[i] *= width / w;
            box[i + 1] *= height / h;
        }
        return box;
    }

    @Implementation
    protected static void savePageForPostprocessing(long nativeObject)
    {
        writeState();
    }

    @Implementation
    protected static void backToPagePostprocessing(long nativeObject, String srcPath)
    {
        pagePath = srcPath;
        try
        {
            String[] state = new String(Files.readAllBytes(Paths.get(srcPath + "_state.private")),
                    StandardCharsets.UTF_8).trim().split(" ");
            pageTurns = Integer.parseInt(state[0]);
            pageFilter = Integer.parseInt(state[1]);
            pageContour = new float[state.length - 2];
            for (int i = 0; i < pageContour.length; i++)
                pageContour[i] = Float.parseFloat(state[i + 2]);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("no state for page " + srcPath, e);
        }
    }

    @Implementation
    protected static void onVisualContextBreak(long nativeObject)
    {
        lastPreviewBox = null;
    }

    @Implementation
    protected static void NativePageRecognitionResult(long nativeObject, String imagePath, int pageNumber,
                                                      boolean mDocIsCaptured, boolean mIsProssed,
                                                      float mGeneralizedQuality,
                                                      float mPerspectiveDistortionQuality,
                                                      float mWhitePaperQuality, float mTextContrastQuality,
                                                      float mBorderQuality, long mTips)
    {
        pageResults.add(imagePath);
        System.out.println("host: page " + pageNumber + " " + imagePath + " captured=" + mDocIsCaptured
                + " quality=" + mGeneralizedQuality);
    }

    @Implementation
    protected static void NativeOnScanCompletion(long nativeObject, boolean allPages, Gallery.Item[] items)
    {
        completedPages = items;
        StringBuilder line = new StringBuilder("host: scan completed with " + items.length + " page(s):");
        for (Gallery.Item item : items)
            line.append(' ').append(item.getScanningResult());
        System.out.println(line);
    }

    private static void post(Runnable answer)
    {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private static void writeState()
    {
        StringBuilder state = new StringBuilder(pageTurns + " " + pageFilter);
        for (float value : pageContour)
            state.append(' ').append(value);
        FileUtils.writeBytes(pagePath + "_state.private", state.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static int luma(int color)
    {
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }

    /** The luma of each of the image's pixels, row by row. */
    private static int[] lumas(Bitmap image)
    {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = luma(pixels[i]);
        return pixels;
    }

    /**
     * The box of the paper-bright pixels as x,y pairs clockwise from the top left, or null when
     * they cover less than a twentieth of the image.
     */
    private static float[] findDocument(int[] lumas, int width)
    {
        int left = width, top = lumas.length / width, right = -1, bottom = -1, count = 0;
        for (int i = 0; i < lumas.length; i++)
        {
            if (lumas[i] > PAPER_LUMA)
            {
                int x = i % width, y = i / width;
                left = Math.min(left, x);
                right = Math.max(right, x + 1);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y + 1);
                count++;
            }
        }
        if (count * 20 < lumas.length)
            return null;
        return new float[] {left, top, right, top, right, bottom, left, bottom};
    }

    private static boolean isClose(float[] box, float[] other, float tolerance)
    {
        for (int i = 0; i < box.length; i++)
            if (Math.abs(box[i] - other[i]) > tolerance)
                return false;
        return true;
    }

    /**
     * Figures from 0 to 10: generalized (the lowest of the others), perspective (how much of the
     * box is paper), white paper (the box's brightness), text contrast (box against background) and
     * border (the box's share of the image, full from a half on). Without a box all are 0.
     */
    private static float[] rate(int[] lumas, int width, float[] box)
    {
        float[] quality = new float[5];
        if (box == null)
            return quality;
        float[] bounds = bounds(box, width, lumas.length / width);
        long inside = 0, insideSum = 0, paper = 0, outsideSum = 0;
        for (int i = 0; i < lumas.length; i++)
        {
            int x = i % width, y = i / width, luma = lumas[i];
            if (x >= bounds[0] && x < bounds[2] && y >= bounds[1] && y < bounds[3])
            {
                inside++;
                insideSum += luma;
                if (luma > PAPER_LUMA)
                    paper++;
            }
            else
            {
                outsideSum += luma;
            }
        }
        float insideMean = insideSum / (float) Math.max(1, inside);
        float outsideMean = outsideSum / (float) Math.max(1, lumas.length - inside);
        quality[1] = 10f * paper / Math.max(1, inside);
        quality[2] = insideMean / 25.5f;
        quality[3] = Math.max(0, insideMean - outsideMean) / 25.5f;
        quality[4] = Math.min(10, 20f * inside / lumas.length);
        quality[0] = Math.min(Math.min(quality[1], quality[2]), Math.min(quality[3], quality[4]));
        return quality;
    }

    /** One bit for each of perspective, white paper, text contrast and border under 4. */
    private static long tips(float[] quality)
    {
        long tips = 0;
        for (int i = 1; i < quality.length; i++)
            if (quality[i] < 4)
                tips |= 1L << (i - 1);
        return tips;
    }

    /** Left, top, right and bottom of the contour's points, kept within the image. */
    private static float[] bounds(float[] contour, int width, int height)
    {
        float[] bounds = {width, height, 0, 0};
        for (int i = 0; i < contour.length; i += 2)
        {
            bounds[0] = Math.min(bounds[0], contour[i]);
            bounds[1] = Math.min(bounds[1], contour[i + 1]);
            bounds[2] = Math.max(bounds[2], contour[i]);
            bounds[3] = Math.max(bounds[3], contour[i + 1]);
        }
        bounds[0] = Math.max(0, bounds[0]);
        bounds[1] = Math.max(0, bounds[1]);
        bounds[2] = Math.min(width, Math.max(bounds[2], bounds[0] + 1));
        bounds[3] = Math.min(height, Math.max(bounds[3], bounds[1] + 1));
        return bounds;
    }

    /**
     * The contour's box (the whole image for null) cut out of the photo, turned by quarter turns
     * clockwise and filtered: 1 grey, 2 black and white, anything else as it is.
     */
    private static Bitmap extract(Bitmap photo, float[] contour, int turns, int filter)
    {
        float[] bounds = contour == null ? new float[] {0, 0, photo.getWidth(), photo.getHeight()}
                : bounds(contour, photo.getWidth(), photo.getHeight());
        Matrix matrix = new Matrix();
        matrix.postRotate(90 * turns);
        Bitmap doc = Bitmap.createBitmap(photo, (int) bounds[0], (int) bounds[1],
                (int) (bounds[2] - bounds[0]), (int) (bounds[3] - bounds[1]), matrix, true);
        if (filter != 1 && filter != 2)
            return doc;
        int[] pixels = new int[doc.getWidth() * doc.getHeight()];
        doc.getPixels(pixels, 0, doc.getWidth(), 0, 0, doc.getWidth(), doc.getHeight());
        for (int i = 0; i < pixels.length; i++)
        {
            int luma = luma(pixels[i]);
            if (filter == 2)
                luma = luma > 128 ? 255 : 0;
            pixels[i] = Color.rgb(luma, luma, luma);
        }
        return Bitmap.createBitmap(pixels, doc.getWidth(), doc.getHeight(), Bitmap.Config.ARGB_8888);
    }
}
