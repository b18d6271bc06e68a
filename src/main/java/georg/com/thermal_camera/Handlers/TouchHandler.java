/*
 * Keeps the touch handling for the main activity in static state. initGesture stores the activity,
 * builds a GestureDetector around GestureListener and attaches a drag listener to the finder view;
 * deinitGesture clears all of these again. Vertical scrolling sets the gamma value in dual view
 * and the MSX offset in MSX mode, a double tap resets the value for the current mode, and other
 * code reads the results through getGammaVal and getMsxOffset. The setters and resetFinderView use
 * the stored activity, so initGesture must run before any gesture reaches them.
 */
package georg.com.thermal_camera.Handlers;

import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import georg.com.thermal_camera.BuildConfig;
import georg.com.thermal_camera.Common.Variables;
import georg.com.thermal_camera.MainActivity;
import georg.com.thermal_camera.R;

import java.util.Locale;

public class TouchHandler {
    /**
     * The longest gap, in milliseconds, between two ACTION_DOWN events on the finder that still
     * counts as a double press.
     */
    private static final int DOUBLE_PRESS_INTERVAL = 500;

    private static MainActivity activity;
    private static GestureDetector mGesture;
    private static GestureListener mGestureListener;
    /**
     * Kept between 0 and 1 by the scroll clamp; 0.5 is both the start value and the value a reset
     * restores.
     */
    private static float gammaVal = 0.5f;
    /**
     * Holds the cube root of the offset that is shown and returned. Scrolling keeps it between 0.4
     * and 1.5, so getMsxOffset returns values from 0.064 to 3.375.
     */
    private static double msxOffset = 1;
    private static View finderView = null;

    public static float getGammaVal() {
        return gammaVal;
    }

    private static void setGammaVal(float d) {
        gammaVal = d;

        activity.showCustomToast(String.format(Locale.ENGLISH, "Gamma %.2f", d), 1000);
    }

    public static void resetGammaVal() {
        setGammaVal(0.5f);
    }

    public static double getMsxOffset() {
        // Cubing gives finer steps near small offsets: 1 gives 1.0 m, and 1.5 gives 3.375 m.
        return Math.pow(msxOffset, 3);
    }

    private static void setMsxOffset(double d) {
        // In other flavors the call does nothing, including the toast.
        if (BuildConfig.FLAVOR.equals("pro")) {
            msxOffset = d;

            String st = String.format(Locale.ENGLISH, "MSX Offset %.2fm", getMsxOffset());

            // Only values near the top of the range, such as 1.5 giving 3.375, pass this limit, so
            // the maximum offset is shown as infinity.
            if (getMsxOffset() > 3.36f) {
                st = "MSX Offset ∞ m";
            }

            activity.showCustomToast(st, 1000);
        }
    }

    private static void resetMsxOffset() {
        setMsxOffset(1);
    }

    public static View getFinderView() {
        return finderView;
    }

    /*
    Helper class to handle touch events inside the ImageView
     */
    public static class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true makes the detector report the down event as handled, which it needs
            // in order to go on and report scrolls and double taps.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {

        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // Double tap restores the default for the setting the current mode adjusts: gamma in
            // dual view mode, MSX offset in MSX mode.
            if (MainActivity.getMode() == MainActivity.MODE_DUAL_VIEW) {
                resetGammaVal();
            } else if (MainActivity.getMode() == MainActivity.MODE_MSX) {
                resetMsxOffset();
            }

            return super.onDoubleTap(event);
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent event) {

        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            //event1 = the first ACTION_DOWN MotionEvent on the screen.
            //event2 = The event2 object has all of the state for the _current_ position of the users finger.
            Display mDisplay = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();

            mDisplay.getSize(size);

            int factor;

            if (MainActivity.getMode() == MainActivity.MODE_MSX) {
                factor = 1;
            } else {
                factor = 4;
            }

            // Small movements are ignored. The threshold is 0.1% of the screen height in MSX mode
            // and 0.4% otherwise, which on a 2000 px screen is 2 px and 8 px.
            if (Math.abs(distanceY) > size.y * 0.001f * factor) {
                if (MainActivity.getMode() == MainActivity.MODE_DUAL_VIEW) {
                    // A scroll over 85% of the screen height changes the value by 1. On a 2000 px
                    // screen, a 1700 px scroll covers the whole gamma range.
                    setGammaVal(Variables.range(gammaVal + (distanceY / (size.y * 0.85f)), 0, 1));
                } else if (MainActivity.getMode() == MainActivity.MODE_MSX) {
                    setMsxOffset(Variables.range(msxOffset + (distanceY / (size.y * 0.85f)), 0.4, 1.5));
                }
            }

            return true;
        }
    }

    public static GestureDetector getGesture() {
        return mGesture;
    }

    public static void initGesture(MainActivity calling) {
        mGestureListener = new GestureListener();
        mGesture = new GestureDetector(calling, mGestureListener);

        // activity must be set before the finder lookup, and before any callback runs, because
        // both depend on it.
        activity = calling;
        finderView = activity.findViewById(R.id.finder);

        // If there is no finder view in the layout, no drag listener is attached and the finder
        // cannot be moved.
        if (finderView != null) {
            finderView.setOnTouchListener(new View.OnTouchListener() {
                View container = null;
                long lastPressTime = 0;
                boolean mDoublePress = false;

                @Override
                public boolean onTouch(View me, MotionEvent ev) {
                    // The container is looked up once, on the first touch, and then reused.
                    if (container == null) {
                        container = activity.findViewById(R.id.percentLayout);
                    }

                    long pressTime = System.currentTimeMillis();

                    if (me.getVisibility() == View.VISIBLE) {
                        try {
                            if (MainActivity.getMode() == MainActivity.MODE_DUAL_VIEW) {
                                switch (ev.getActionMasked()) {
                                    case MotionEvent.ACTION_DOWN:
                                        // A second press within 500 ms recenters the finder and
                                        // sets mDoublePress, which blocks dragging until the next
                                        // single press. lastPressTime is not updated here, so a
                                        // third press still within 500 ms of the first press also
                                        // counts as a double press.
                                        if (pressTime - lastPressTime <= DOUBLE_PRESS_INTERVAL) {
                                            resetFinderView();

                                            mDoublePress = true;
                                        } else {
                                            lastPressTime = pressTime;
                                            mDoublePress = false;
                                        }
                                        break;
                                    case MotionEvent.ACTION_MOVE: {
                                        float nX, nY;

                                        // The finger position in the container: the finder's
                                        // own position plus the touch within it.
                                        nX = me.getX() + ev.getX();
                                        nY = me.getY() + ev.getY();

                                        // The finger position is clamped to the container. Because
                                        // the finder is then centered on that point, up to half of
                                        // it can lie outside the container.
                                        nX = Variables.range(nX, 0, container.getWidth());
                                        nY = Variables.range(nY, 0, container.getHeight());

                                        if (!mDoublePress) {
                                            // A duration of 0 moves the finder at once while still
                                            // going through the view animator.
                                            me.animate()
                                                    .x(nX - (me.getWidth() / 2))
                                                    .y(nY - (me.getHeight() / 2))
                                                    .setDuration(0).start();
                                        }
                                    }
                                    break;
                                    default:
                                        // Other actions, such as ACTION_UP, are not consumed.
                                        // Everything else returns true, even when the finder is
                                        // hidden or the mode is not dual view.
                                        return false;
                                }
                            }
                        } catch (NullPointerException e) {
                            // Reached when the container layout is missing and its size cannot be
                            // read.
                            Log.e(MainActivity.ERROR_LAYOUT, "Error getting the container layout", e);
                        }
                    }

                    return true;
                }
            });
        }
    }

    /**
     * Centers the finder in percentLayout using integer division. It needs initGesture to have set
     * activity and finderView first.
     */
    public static void resetFinderView() {
        View container = activity.findViewById(R.id.percentLayout);

        finderView.setX(container.getWidth() / 2 - finderView.getWidth() / 2);
        finderView.setY(container.getHeight() / 2 - finderView.getHeight() / 2);
    }

    /**
     * Drops the references to the activity and its views. initGesture must run again before
     * gestures or resetFinderView are used.
     */
    public static void deinitGesture() {
        mGestureListener = null;
        mGesture = null;
        finderView = null;
        activity = null;
    }
}
