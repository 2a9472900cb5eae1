/*
 * Downscales JPEG-bound images by power-of-two sampling during decode, either returning the bitmap
 * or overwriting the source file as a JPEG at quality 95, and converts a bitmap to an in-memory
 * JPEG stream.
 */
package com.lannono.kiyicloud.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ImageUtil {
    //原地修改图片
    public static void resizeImageInPlace(String path, int width, int height) throws Exception {
        // The bitmap is fully decoded before the FileOutputStream truncates the same path, so
        // reading the original and overwriting it in place works.
        Bitmap bitmap = resizeBitmap(path, width, height);
        FileOutputStream output = new FileOutputStream(path);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output);
        } finally {
            output.close();
        }
    }

    public static Bitmap resizeBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into options without allocating pixels; the
        // second decodes with the chosen sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Picks the largest power of two that keeps both halved dimensions at or above the request,
     * e.g. 4000x3000 asked for 1000x1000: halves 2000x1500 pass at 1, fail at 2 (750 < 1000), so 2
     * is returned and the result is 2000x1500.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int width, int height) {
        int originHeight = options.outHeight;
        int originWidth = options.outWidth;
        int inSampleSize = 1;
        if (originHeight > height || originWidth > width){
            int halfHeight = originHeight / 2;
            int halfWidth = originWidth / 2;
            while (halfHeight / inSampleSize >= height && halfWidth / inSampleSize >= width) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * The whole JPEG is held in memory; the returned stream reads from that byte array.
     */
    public static InputStream bitmap2JPEGInputStream(Bitmap bitmap) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output);
        byte[] array = output.toByteArray();
        ByteArrayInputStream input = new ByteArrayInputStream(array);
        return input;
    }
}
