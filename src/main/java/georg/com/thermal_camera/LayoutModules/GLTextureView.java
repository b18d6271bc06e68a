/*
 * GLTextureView is a TextureView whose SurfaceTexture callbacks start and stop a private GLThread.
 * Setters on the view store configuration in fields that the thread reads when it waits, draws or
 * sets up EGL. The thread sleeps on its own monitor until a render request, a size change, a
 * resume or a finish wakes it. It then snapshots that state under the lock, creates EGL when none
 * exists, and calls the renderer's created, changed and draw callbacks before swapping buffers. A
 * pause with no preserved context tears EGL down, and the next frame builds it anew.
 */
package georg.com.thermal_camera.LayoutModules;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

/**
 * A TextureView that draws with a GLSurfaceView.Renderer on its own GL thread, so it can be moved,
 * rotated and faded like any other view. The thread starts once the SurfaceTexture is available
 * and ends when it is destroyed or the view is detached. The renderer gets no GL10 object (EGL14
 * has none): it draws through GLES20.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * Serves both as the GL thread's name and as the log tag.
     */
    private static final String TAG = "GLTextureView";

    /**
     * Must be set before the SurfaceTexture becomes available: with null,
     * onSurfaceTextureAvailable starts no thread, and setting it later does not start one.
     */
    private GLSurfaceView.Renderer renderer;
    /**
     * Read only in createEgl, so a change takes effect the next time EGL is built. Values of 3 or
     * more ask for the ES3 renderable bit; 2 asks for EGL_OPENGL_ES2_BIT.
     */
    private int eglContextClientVersion = 2;
    /**
     * Checked on each pass of the thread's wait loop while it is paused.
     */
    private boolean preserveEGLContextOnPause = false;
    /**
     * Read by the GL thread in its wait condition. In continuous mode an unpaused thread never
     * waits, so it draws frames back to back.
     */
    private volatile int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private volatile int debugFlags = 0;
    /**
     * View-side copy of the pause state, so that a thread created after onPause starts paused.
     */
    private boolean paused = false;
    /**
     * Null while no surface exists. Callers copy it to a local first, because stopGLThread may
     * clear it from another thread.
     */
    private volatile GLThread glThread;

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registering itself makes the SurfaceTexture callbacks below drive the thread's whole
        // life.
        setSurfaceTextureListener(this);
    }

    public void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    public void setEGLContextClientVersion(int version) {
        eglContextClientVersion = version;
    }

    /**
     * Whether the EGL context is kept through onPause; otherwise it is released and made anew.
     */
    public void setPreserveEGLContextOnPause(boolean preserve) {
        preserveEGLContextOnPause = preserve;
    }

    /**
     * GLSurfaceView.RENDERMODE_WHEN_DIRTY draws on requestRender only,
     * RENDERMODE_CONTINUOUSLY draws without pause.
     */
    public void setRenderMode(int mode) {
        renderMode = mode;
        // Waking the thread matters when switching to continuous mode: a thread asleep in
        // WHEN_DIRTY would otherwise stay asleep until some other request came.
        requestRender();
    }

    /**
     * With GLSurfaceView.DEBUG_CHECK_GL_ERROR a GL error after a frame is logged.
     */
    public void setDebugFlags(int flags) {
        debugFlags = flags;
    }

    /**
     * Asks for one frame; may be called from any thread.
     */
    public void requestRender() {
        GLThread thread = glThread;
        if (thread != null) {
            thread.requestRender();
        }
    }

    public void onPause() {
        paused = true;
        GLThread thread = glThread;
        if (thread != null) {
            // With preserveEGLContextOnPause false, the woken thread releases EGL before it sleeps
            // again.
            thread.setPaused(true);
        }
    }

    public void onResume() {
        paused = false;
        GLThread thread = glThread;
        if (thread != null) {
            // setPaused(false) also raises renderRequested, so one frame is drawn even in
            // WHEN_DIRTY mode.
            thread.setPaused(false);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (renderer != null) {
            // The initial size is passed in, and sizeChanged starts true, so the first frame calls
            // onSurfaceChanged with these dimensions.
            glThread = new GLThread(surface, width, height, paused);
            glThread.start();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        GLThread thread = glThread;
        if (thread != null) {
            // The thread calls onSurfaceChanged with the new size before its next frame.
            thread.setSize(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // stopGLThread joins the thread first, so nothing draws into the SurfaceTexture once true
        // tells TextureView it may release it.
        stopGLThread();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    protected void onDetachedFromWindow() {
        // The thread is stopped before the superclass detaches.
        stopGLThread();
        super.onDetachedFromWindow();
    }

    private void stopGLThread() {
        GLThread thread = glThread;
        // The field is cleared before finish, so requestRender, setSize and setPaused called from
        // now on no longer reach a thread that is ending.
        glThread = null;
        if (thread != null) {
            thread.finish();
        }
    }

    /**
     * Its flags and size are guarded by its own monitor. The EGL handles are touched only from run
     * and the methods it calls, so they need no lock.
     */
    private class GLThread extends Thread {
        private final SurfaceTexture surfaceTexture;
        private int width;
        private int height;
        /**
         * Both flags start true, so the first pass draws at once and reports the size.
         */
        private boolean sizeChanged = true;
        private boolean renderRequested = true;
        private boolean paused;
        private boolean done = false;
        private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
        private EGLContext context = EGL14.EGL_NO_CONTEXT;
        private EGLSurface surface = EGL14.EGL_NO_SURFACE;

        GLThread(SurfaceTexture surfaceTexture, int width, int height, boolean paused) {
            super(TAG);
            this.surfaceTexture = surfaceTexture;
            this.width = width;
            this.height = height;
            this.paused = paused;
        }

        synchronized void requestRender() {
            renderRequested = true;
            notifyAll();
        }

        synchronized void setSize(int width, int height) {
            this.width = width;
            this.height = height;
            sizeChanged = true;
            renderRequested = true;
            notifyAll();
        }

        synchronized void setPaused(boolean paused) {
            this.paused = paused;
            // Drawing again after a pause shows the current state at once.
            renderRequested |= !paused;
            notifyAll();
        }

        /**
         * Blocks until run returns. If the caller is interrupted while joining, the interrupt flag
         * is restored and finish returns without waiting further.
         */
        void finish() {
            synchronized (this) {
                done = true;
                notifyAll();
            }
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {
            try {
                while (true) {
                    boolean changed;
                    int w, h;
                    synchronized (this) {
                        // The thread waits unless it is done, or it is unpaused with a pending
                        // request or in continuous mode. For example, in WHEN_DIRTY with
                        // renderRequested false it waits; once unpaused in continuous mode it
                        // passes straight through.
                        while (!done && (paused || !(renderRequested
                                || renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY))) {
                            if (paused && !preserveEGLContextOnPause) {
                                // Releasing again on a later wakeup costs nothing: releaseEgl
                                // returns at once when there is no display.
                                releaseEgl();
                            }
                            // An interrupt here ends the loop through the catch below.
                            wait();
                        }
                        if (done) {
                            return;
                        }
                        // The state is copied under the lock so the renderer can draw without
                        // holding the monitor, and other threads can post requests meanwhile.
                        renderRequested = false;
                        changed = sizeChanged;
                        sizeChanged = false;
                        w = width;
                        h = height;
                    }
                    // There is no context on the first pass and after a pause released it. A fresh
                    // context gets onSurfaceCreated and then onSurfaceChanged, even if the size is
                    // unchanged.
                    if (context == EGL14.EGL_NO_CONTEXT) {
                        if (!createEgl()) {
                            // Ending the thread here still leaves any half-built EGL handles to
                            // the finally block.
                            return;
                        }
                        renderer.onSurfaceCreated(null, null);
                        changed = true;
                    }
                    if (changed) {
                        renderer.onSurfaceChanged(null, w, h);
                    }
                    renderer.onDrawFrame(null);
                    if ((debugFlags & GLSurfaceView.DEBUG_CHECK_GL_ERROR) != 0) {
                        // Only one error code is fetched and logged per frame.
                        int error = GLES20.glGetError();
                        if (error != GLES20.GL_NO_ERROR) {
                            Log.e(TAG, "GL error after a frame: 0x" + Integer.toHexString(error));
                        }
                    }
                    // Presents the frame to the SurfaceTexture. The result of the swap is not
                    // checked.
                    EGL14.eglSwapBuffers(display, surface);
                }
            } catch (InterruptedException e) {
                // the thread ends
            } finally {
                // Runs on every exit: finish, failed setup, interrupt or an exception from the
                // renderer.
                releaseEgl();
            }
        }

        private boolean createEgl() {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // eglInitialize writes the major version into slot 0 and the minor into slot 1 of the
            // same array.
            if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
                Log.e(TAG, "No EGL display");
                return false;
            }
            int renderable = eglContextClientVersion >= 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT;
            // Asks for 8 bits for each of red, green, blue and alpha. The list must end with
            // EGL_NONE.
            int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, renderable, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // At most one config is requested, and count reports how many came back; zero means
            // none matched.
            if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
                Log.e(TAG, "No EGL config for OpenGL ES " + eglContextClientVersion);
                return false;
            }
            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, eglContextClientVersion, EGL14.EGL_NONE}, 0);
            surface = EGL14.eglCreateWindowSurface(display, configs[0], surfaceTexture, new int[]{EGL14.EGL_NONE}, 0);
            // Any failure returns false with the handles as they stand; releaseEgl in run's
            // finally destroys whatever was created.
            if (context == EGL14.EGL_NO_CONTEXT || surface == EGL14.EGL_NO_SURFACE
                    || !EGL14.eglMakeCurrent(display, surface, surface, context)) {
                Log.e(TAG, "EGL setup failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
                return false;
            }
            return true;
        }

        private void releaseEgl() {
            if (display == EGL14.EGL_NO_DISPLAY) {
                return;
            }
            // The context is unbound before the surface and the context are destroyed. The handles
            // are then reset so that the next frame rebuilds EGL.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (surface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(display, surface);
            }
            if (context != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(display, context);
            }
            EGL14.eglTerminate(display);
            display = EGL14.EGL_NO_DISPLAY;
            context = EGL14.EGL_NO_CONTEXT;
            surface = EGL14.EGL_NO_SURFACE;
        }
    }
}
