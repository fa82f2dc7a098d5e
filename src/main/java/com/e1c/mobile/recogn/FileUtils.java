/*
 * Static file and bitmap helpers used by the gallery adapters. They cover a freshly emptied temp
 * directory, recursive deletion, writing JPEG or raw bytes, decoding an image shrunk to fit a box,
 * JPEG thumbnails, and single-file delete and copy. Failures come back as false or null, or are
 * swallowed, instead of being thrown.
 */
package com.e1c.mobile.recogn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class FileUtils {
    // shared buffer used by copyFile
    public static final byte[] copyBuffer = new byte[1024];
    /**
     * Prefers app-specific external storage and falls back to internal storage. Any existing
     * recogn_tmp is wiped first, so every call returns an empty directory. Returns null when
     * context is null or mkdirs fails.
     */
    public static String getTempDirectory(Context context) {
        if (context != null) {
            File dir = context.getExternalFilesDir(null);
            if (dir == null)
                dir = context.getFilesDir();
            dir = new File(dir, "recogn_tmp");
            deleteRecursively(dir);
            if (dir.mkdirs())
                return dir.getAbsolutePath();
        }
        return null;
    }
    /**
     * Deletes children before their parent, because File.delete refuses a non-empty directory. The
     * result of each delete is ignored.
     */
    public static void deleteRecursively(File dir) {
        if (dir.exists()) {
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File f : files)
                        deleteRecursively(f);
                }
            }
            dir.delete();
        }
    }
    public static boolean saveBitmap(String path, Bitmap bitmap) {
        if (bitmap != null) {
            File file = new File(path);
            FileOutputStream fos = null;
            try {
                // An existing file is overwritten, since FileOutputStream truncates it. The method
                // returns true only when compress reports success, and finally closes the stream
                // on every path.
                if (file.exists() || file.createNewFile()) {
                    fos = new FileOutputStream(file);
                    if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)) {
                        return true;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e3) { }
                }
            }
        }
        return false;
    }
    public static boolean writeBytes(String path, byte[] bytes) {
        if (bytes != null) {
            File file = new File(path);
            FileOutputStream fos = null;
            try {
                // Same create-or-overwrite rule as saveBitmap. True means write finished without
                // an IOException.
                if (file.exists() || file.createNewFile()) {
                    fos = new FileOutputStream(file);
                    fos.write(bytes);
                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e3) { }
                }
            }
        }
        return false;
    }
    public static Bitmap decodeScaledBitmap(String filePath, int width, int height) {
        Bitmap bitmap = null;
        try (FileInputStream stream = new FileInputStream(filePath)) {
            FileDescriptor fd = stream.getFD();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            // This first pass reads only the dimensions, without allocating pixels. An outWidth or
            // outHeight of -1 means the file can't be decoded as an image.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fd, null, opts);
            if (opts.mCancel || opts.outWidth == -1 || opts.outHeight == -1) {
                return null;
            }
            // even subsampling factor, then an exact scale below
            opts.inSampleSize = Math.max(opts.outWidth / width, opts.outHeight / height);
            // Rounding down to an even factor, with a 200x300 box: a 4000x3000 image gives
            // max(20,10)=20; a 500x400 image gives max(2,1)=2; a 300x300 image gives 1, which
            // becomes 0, and BitmapFactory treats 0 like 1.
            opts.inSampleSize = (opts.inSampleSize / 2) * 2;
            opts.inJustDecodeBounds = false;
            opts.inDither = false;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeFileDescriptor(fd, null, opts);
        } catch (IOException ie) {
        }
        if (bitmap != null) {
            // The smaller ratio fits both sides inside the box. For example, a 200x150 bitmap in a
            // 100x100 box gives min(0.5, 0.67)=0.5, so the result is 100x75. Images smaller than
            // the box are scaled up.
            float minScale = Math.min(((float) width) / ((float) bitmap.getWidth()), ((float) height) / ((float) bitmap.getHeight()));
            Matrix matrix = new Matrix();
            matrix.setScale(minScale, minScale);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        }
        return null;
    }
    /**
     * JPEG bytes, at quality 90 as saveBitmap writes, of the image scaled to fit width by height.
     * Null when the image can't be read.
     */
    public static byte[] makeThumbnail(String path, int width, int height) {
        Bitmap bitmap = decodeScaledBitmap(path, width, height);
        if (bitmap == null)
            return null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        return stream.toByteArray();
    }
    public static void deleteFile(String fileName) {
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
    }
    public static void copyFile(String oldFile, String newFile) {
        try (InputStream in = new FileInputStream(oldFile);
             OutputStream out = new FileOutputStream(newFile)) {
            int read;
            // read returns up to 1024 bytes, or -1 at end, and only that many bytes are written.
            while ((read = in.read(copyBuffer)) != -1) {
                out.write(copyBuffer, 0, read);
            }
            out.flush();
        } catch (Exception ex) {
            // copy failures are ignored
        }
    }
}
