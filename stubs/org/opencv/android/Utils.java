/*
 * Stand-in for OpenCV's Android-only org.opencv.android.Utils, which the served OpenCV jar
 * lacks: only matToBitmap, for 8-bit RGB Mats of the bitmap's size.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {
    /** Copies an 8-bit, 3-channel RGB Mat into the bitmap's pixels, opaque. */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        if (mat.type() != CvType.CV_8UC3 || mat.cols() != bitmap.getWidth() || mat.rows() != bitmap.getHeight()) {
            throw new IllegalArgumentException("Needs an 8-bit RGB Mat of the bitmap's size");
        }
        byte[] rgb = new byte[mat.rows() * mat.cols() * 3];
        mat.get(0, 0, rgb);
        int[] pixels = new int[mat.rows() * mat.cols()];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFF000000 | (rgb[3 * i] & 0xFF) << 16 | (rgb[3 * i + 1] & 0xFF) << 8 | rgb[3 * i + 2] & 0xFF;
        }
        bitmap.setPixels(pixels, 0, mat.cols(), 0, 0, mat.cols(), mat.rows());
    }
}
