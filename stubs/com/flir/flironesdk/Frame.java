/*
 * Stand-in for the FLIR One SDK's Frame: one frame of 16-bit thermal counts from the camera.
 */
package com.flir.flironesdk;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Frame {
    private final short[] counts;
    final int width;
    final int height;

    Frame(short[] counts, int width, int height) {
        this.counts = counts;
        this.width = width;
        this.height = height;
    }

    /** The counts as little-endian 16-bit values, row by row. */
    byte[] countBytes() {
        ByteBuffer bytes = ByteBuffer.allocate(counts.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(counts);
        return bytes.array();
    }

    /** A grey picture of the counts, stretched from the coldest (black) to the hottest (white). */
    Bitmap toGreyBitmap() {
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (short c : counts) {
            min = Math.min(min, c & 0xFFFF);
            max = Math.max(max, c & 0xFFFF);
        }
        int span = Math.max(max - min, 1);
        int[] pixels = new int[counts.length];
        for (int i = 0; i < counts.length; i++) {
            int grey = ((counts[i] & 0xFFFF) - min) * 255 / span;
            pixels[i] = 0xFF000000 | grey << 16 | grey << 8 | grey;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Writes the frame as a JPEG picture.
     *
     * @throws IOException when the file can't be written
     */
    public void save(File file, FrameProcessor frameProcessor) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            if (!toGreyBitmap().compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                throw new IOException("JPEG encoding failed for " + file);
            }
        }
    }
}
