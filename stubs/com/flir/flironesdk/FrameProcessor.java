/*
 * Stand-in for the FLIR One SDK's FrameProcessor: makes the requested images from each frame and
 * hands them to its delegate. Its GL renderer is not rebuilt: it only clears the surface, and the
 * MSX settings (distance, emissivity, palette, lock) have nothing to act on.
 */
package com.flir.flironesdk;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FrameProcessor implements GLSurfaceView.Renderer {
    public interface Delegate {
        void onFrameProcessed(RenderedImage renderedImage);
    }

    public enum QueuingOption {
        /** A frame still waiting is dropped for the newer one. */
        CLEAR_QUEUED
    }

    /**
     * The files a connected camera hands over, its calibration rsc text first. The simulated
     * camera has none, so this stays null.
     */
    private static byte[][] cameraFiles;

    private final Delegate delegate;
    private final EnumSet<RenderedImage.ImageType> imageTypes;
    private final boolean glOutput;
    private final AtomicReference<Frame> waiting = new AtomicReference<>();
    private RenderedImage.ImageType glOutputMode;

    public FrameProcessor(Context context, Delegate delegate, EnumSet<RenderedImage.ImageType> imageTypes) {
        this(context, delegate, imageTypes, false);
    }

    /**
     * @param glOutput whether a GL view draws one of the image types (see setGLOutputMode)
     */
    public FrameProcessor(Context context, Delegate delegate, EnumSet<RenderedImage.ImageType> imageTypes,
                          boolean glOutput) {
        this.delegate = delegate;
        this.imageTypes = imageTypes;
        this.glOutput = glOutput;
    }

    /** The image type kept for the GL renderer instead of being handed to the delegate. */
    public void setGLOutputMode(RenderedImage.ImageType type) {
        glOutputMode = type;
    }

    public void setMSXDistance(float metres) {
    }

    public void setEmissivity(float emissivity) {
    }

    public void setImagePalette(RenderedImage.Palette palette) {
    }

    public void setPaletteLocked(boolean locked) {
    }

    public void processFrame(Frame frame, QueuingOption option) {
        waiting.set(frame);
        synchronized (this) {
            Frame next = waiting.getAndSet(null);
            if (next == null) {
                return;
            }
            for (RenderedImage.ImageType type : imageTypes) {
                // The GL output type is drawn by the renderer, not handed on.
                if (!glOutput || type != glOutputMode) {
                    delegate.onFrameProcessed(new RenderedImage(type, next));
                }
            }
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
