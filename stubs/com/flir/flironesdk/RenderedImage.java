/*
 * Stand-in for the FLIR One SDK's RenderedImage: one image a FrameProcessor made from a frame.
 * The simulated camera has no visible-light sensor, so its visible and blended images are grey
 * pictures of the thermal counts.
 */
package com.flir.flironesdk;

import android.graphics.Bitmap;

public class RenderedImage {
    public enum ImageType {
        ThermalLinearFlux14BitImage,
        VisibleAlignedRGBA8888Image,
        BlendedMSXRGBA8888Image
    }

    public enum Palette {
        Arctic,
        Iron,
        Lava,
        Gray,
        Rainbow,
        Contrast,
        Wheel
    }

    private final ImageType type;
    private final Frame frame;

    RenderedImage(ImageType type, Frame frame) {
        this.type = type;
        this.frame = frame;
    }

    public ImageType imageType() {
        return type;
    }

    public Frame getFrame() {
        return frame;
    }

    public int width() {
        return frame.width;
    }

    public int height() {
        return frame.height;
    }

    /**
     * The thermal image's counts as little-endian 16-bit values.
     */
    public byte[] pixelData() {
        return frame.countBytes();
    }

    public Bitmap getBitmap() {
        return frame.toGreyBitmap();
    }
}
