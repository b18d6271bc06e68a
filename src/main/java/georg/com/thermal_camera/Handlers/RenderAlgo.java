package georg.com.thermal_camera.Handlers;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import georg.com.thermal_camera.Common.CalibrationData;
import georg.com.thermal_camera.Common.Variables;
import georg.com.thermal_camera.MainActivity;
import georg.com.thermal_camera.Preferences.SettingsFragment;
import georg.com.thermal_camera.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.video.Video;

public class RenderAlgo {

    private static final double scale = 2;
    private static final double alpha = 0.35;
    private static final double maxDist = 8;

    private static Mat prevImg_x08 = null;
    private static Mat single_prevImg_x08 = null;

    private static int sr_count = 0;

    private static int min = 0;
    private static int max = 0;

    private static final Mat kernel_soft;
    static {
        // Every entry is -0.25 except the centre, which is set to 3, so the weights sum to 8 *
        // -0.25 + 3 = 1 and flat areas keep their brightness.
        Mat general = new Mat(3, 3, CvType.CV_32FC1);
        general.put(0,0,-1,-1,-1, -1,-1,-1, -1,-1,-1);
        kernel_soft = new Mat(3,3,CvType.CV_32FC1);
        Core.multiply(general, new Scalar(0.25), kernel_soft);
        kernel_soft.put(1,1, new double[] {3});
    }

    private static final Mat kernel_med;
    static {
        // Same layout with -0.5 around a centre of 5: 8 * -0.5 + 5 = 1, a stronger sharpen that
        // still keeps mean brightness.
        Mat general = new Mat(3, 3, CvType.CV_32FC1);
        general.put(0,0,-1,-1,-1, -1,-1,-1, -1,-1,-1);
        kernel_med = new Mat(3,3,CvType.CV_32FC1);
        Core.multiply(general, new Scalar(0.5), kernel_med);
        kernel_med.put(1,1, new double[] {5});
    }

    /**
     * Performs image stabilization and temporal noise reduction.
     * @param frame_x08 Frame in 8 bit format
     * @param activity Main activity
     * @param correction Gamma correction
     * @param w
     *      image width without multiplied by the scale value
     * @param h
     *      image height without multiplied by the scale value
     * @return a bitmap ready for rendering
     */
    private static Bitmap performSR(Mat frame_x08, MainActivity activity, double correction, int w, int h) {
        // Both history buffers are created once at the scaled size of the first frame, so the
        // first call registers against an all-black image.
        if(prevImg_x08 == null) {
            prevImg_x08 = new Mat((int)(h * scale), (int)(w * scale), CvType.CV_8UC1, new Scalar(0));
        }

        if(single_prevImg_x08 == null) {
            single_prevImg_x08 = new Mat((int)(h * scale), (int)(w * scale), CvType.CV_8UC1, new Scalar(0));
        }

        Mat img_x08 = new Mat();
        Imgproc.resize(frame_x08, img_x08, new Size(0, 0), scale, scale, Imgproc.INTER_LINEAR);

        Mat frame_wrap_x08 = new Mat();
        img_x08.copyTo(frame_wrap_x08);

        boolean good_SR = false;

        // With fullAffine false, OpenCV limits M to rotation, uniform scale and translation, and
        // returns an empty Mat when no estimate is found.
        Mat M = Video.estimateRigidTransform(prevImg_x08, img_x08, false);

        if(!M.empty()){
            double da = Math.atan2(M.get(1,0)[0], M.get(0,0)[0]) * 57.324840764331206;
            // The history is reused only for small motion: the summed x and y shift must be under
            // maxDist scaled pixels, the scale taken from the second row must be within 0.005 of
            // 1, and the angle from the first column must stay under 1 in absolute value.
            if(Math.abs(M.get(0,2)[0])+Math.abs(M.get(1,2)[0]) < maxDist && Math.abs(Math.sqrt(Math.pow(M.get(1,0)[0],2)+Math.pow(M.get(1,1)[0],2))-1)<0.005 && Math.abs(da) < 1){
                Scalar ColorScalar = new Scalar(128);

                // The border is replicated so the edges of the shifted history are not filled with
                // a constant value.
                Imgproc.warpAffine(prevImg_x08, frame_wrap_x08, M, img_x08.size(), Imgproc.INTER_LINEAR, Core.BORDER_REPLICATE, ColorScalar);

                good_SR = true;
                sr_count++;
            }
        }

        // Without an accepted registration the blend below just returns the current frame, since
        // both inputs are the same image.
        if(!good_SR){
            img_x08.copyTo(frame_wrap_x08);
            sr_count = 0; // If no registration is possible, restart the SR
        }

        Mat finalImg_x08 = new Mat();

        // The output is 65% warped history and 35% current frame.
        Core.addWeighted(frame_wrap_x08, (1-alpha), img_x08, alpha, 0, finalImg_x08);

        // The blended result becomes the next history, so the noise filter is recursive; older
        // frames fade by a factor of 0.65 per frame.
        finalImg_x08.copyTo(prevImg_x08);
        img_x08.copyTo(single_prevImg_x08);

        Mat sharpImg_x08 = new Mat();

        Mat kernel;

        if(PreferenceManager.getDefaultSharedPreferences(activity).getString(SettingsFragment.setting_sharpening, "0").equals("1")) {
            kernel = kernel_med;
        } else {
            kernel = kernel_soft;
        }

        Imgproc.filter2D(finalImg_x08, sharpImg_x08, -1 , kernel );
        frame_x08.release();
        img_x08.release();
        frame_wrap_x08.release();
        M.release();
        finalImg_x08.release();

        // The size passed on is the upscaled one; for example w = 80 gives 160 with scale 2.
        return performNormal(sharpImg_x08, activity, correction, (int) (w*scale), (int) (h*scale));
    }

    /**
     * Works like a filter for native calculations.
     *
     * This method will provide an ready for use Bitmap which has
     * the raw data from the one-dim array palette colored.
     *
     * @param frame_x08 frame scaled down to 8 bit.
     *                 We have this because the temperature is wider than 8 bit.
     * @param correction Gamme correction. Useful to improve the contrast in the image
     * @param w
     *      image width
     * @param h
     *      image height
     * @return a bitmap with all calculations performed.
     */
    private static Bitmap performNormal(Mat frame_x08, MainActivity activity, double correction, int w, int h) {
        int[] palette = MainActivity.getPalette();
        Mat pal_x08 = new Mat(palette.length, 1, CvType.CV_8UC3, new Scalar(0));

        for(int i = 0; i < palette.length; i++) {
            // Gamma remap of the palette position: with 256 entries and correction 2, i = 128
            // gives (0.5)^2 * 256 = 64. The result is clamped to a valid index.
            int index = (short) Variables.range(Math.pow(i / (float) palette.length, correction) * palette.length, 0, palette.length - 1);
            int c = palette[index];
            pal_x08.put(i, 0, (c & 0x00FF0000) >> 16, (c & 0x0000FF00) >> 8, (c & 0x000000FF));
        }
        // Core.LUT on 8-bit input needs exactly 256 table entries, whatever the palette length.
        Imgproc.resize(pal_x08, pal_x08, new Size(1,256));
        // The clone is taken before the overlay markers are written, so the palette handed to the
        // activity never shows them.
        activity.setBitmapPalette(pal_x08.clone());

        if(activity.minOverlayEnabled) {
            // Pixels mapped to 0, the bottom of the range, are drawn as (0, 0, 255) and pixels
            // mapped to 255 as (255, 0, 0).
            pal_x08.put(0,0, 0, 0, 255);
        }
        if(activity.maxOverlayEnabled) {
            pal_x08.put(255,0, 255, 0, 0);
        }

        Mat img_lut_x08 = new Mat();

        // The gray frame is expanded to three channels so the LUT output has three channels like
        // the palette. This overwrites and later releases the caller's Mat.
        Imgproc.cvtColor(frame_x08, frame_x08, Imgproc.COLOR_GRAY2RGB);
        Core.LUT(frame_x08, pal_x08, img_lut_x08);
        // w and h must match the Mat size, otherwise matToBitmap fails.
        Bitmap ret = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(img_lut_x08, ret);
        img_lut_x08.release();
        frame_x08.release();
        pal_x08.release();

        return ret;
    }

    private static int getSr_count() {
        return sr_count;
    }

    /**
     * This will perform the application's main calculations
     * on the raw data of the thermal camera itself. So the
     * raw data will be the basis and no bitmaps.
     *
     * A seperate Thread will do the temperature calculation for
     * the center pointer.
     *
     * @param activity main application
     * @param in raw data already casted from short to byte
     * @param width image width
     * @param height image height
     *
     * @return A bitmap which includes the renderable image.
     */
    public static Bitmap colorPixels(final MainActivity activity, final byte[] in, final int width, final int height) {
        // Convert the byte array from the camera to a short (16-bit) array
        final short[] shortPixels = new short[width * height];
        // in must hold at least width * height * 2 bytes, little-endian; fewer bytes make the get
        // throw.
        ByteBuffer.wrap(in).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortPixels);

        Mat rawData_x10 = new Mat(height, width, CvType.CV_16UC1);
        rawData_x10.put(0, 0, shortPixels);

        // Minimum and maximum values with their pixel locations
        final Core.MinMaxLocResult minMaxLoc = Core.minMaxLoc(rawData_x10);

        // The finder and pointer work runs off the render path; it only reads shortPixels and
        // minMaxLoc, which are not changed afterwards.
        new Thread(new Runnable() {
            @Override public void run() {
                calcFinder(activity, shortPixels, width, height);
                calcMinMaxPointer(activity, minMaxLoc.minLoc, minMaxLoc.maxLoc, width, height);
            }
        }).start();

        // While locked, min and max keep the raw values of an earlier frame, starting at 0.
        if(!MainActivity.isLocked()) {
            min = (int) minMaxLoc.minVal;
            max = (int) minMaxLoc.maxVal;
        }

        float realMinKTmp = calcAD2T(activity.getCalibD(), min);
        float realMaxKTmp = calcAD2T(activity.getCalibD(), max);

        // The span is widened to at least 5 K around its midpoint: 300.0 K and 302.0 K become
        // 298.5 K to 303.5 K.
        if(Math.abs(realMaxKTmp - realMinKTmp) < 5) {
            min = calcT2AD(activity.getCalibD(),((realMaxKTmp - realMinKTmp) / 2) + realMinKTmp - 2.5f);
            max = calcT2AD(activity.getCalibD(), ((realMaxKTmp - realMinKTmp) / 2) + realMinKTmp + 2.5f);
        }

        // An overlay temperature above 0 replaces the computed bound; 0 or less means it is not
        // set.
        if(activity.getMinOverlayT() > 0) {
            min = calcT2AD(activity.getCalibD(), activity.getMinOverlayT());
        }

        if(activity.getMaxOverlayT() > 0) {
            max = calcT2AD(activity.getCalibD(), activity.getMaxOverlayT());
        }

        final float realMinK, realMaxK;
        // Overlay bounds are shown as set, not after the int truncation of calcT2AD.
        if(activity.getMinOverlayT() > 0) {
            realMinK = activity.getMinOverlayT();
        } else {
            realMinK = calcAD2T(activity.getCalibD(), min);
        }
        if(activity.getMaxOverlayT() > 0) {
            realMaxK = activity.getMaxOverlayT();
        } else {
            realMaxK = calcAD2T(activity.getCalibD(), max);
        }

        int range = Math.abs(max - min);

        // Setting the text views
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setMinMaxTempValue(activity, realMinK, realMaxK, MainActivity.getCurrentUnit());
            }
        });

        final Bitmap ret;

        // Only dual view mode produces a bitmap; any other mode returns null.
        if(MainActivity.getMode() == MainActivity.MODE_DUAL_VIEW) {

            // The gamma value is mapped into 0.001..0.999 so the log below is never 0. A gamma
            // value of 0.5 gives exactly 0.5 here and a correction of 1, which is linear.
            double correction = Math.log(0.5) / Math.log(TouchHandler.getGammaVal() * 0.998 + 0.001);

            Mat frame_x10 = new Mat();

            // Subtracting min on an unsigned 16-bit Mat saturates at 0, so pixels below a locked
            // or overlay minimum clip to the bottom colour.
            Core.add(rawData_x10, new Scalar(-min), frame_x10);

            // divide by zero stops here
            if(range == 0) {
                range = 1;
            }
            // With range 1000, a pixel 500 above min becomes 128; pixels at max give 256, which
            // the 8-bit conversion saturates to 255.
            Core.multiply(frame_x10, new Scalar(256.0 / range), frame_x10);
            Mat frame_x08 = new Mat();

            frame_x10.convertTo(frame_x08, CvType.CV_8UC1);
            frame_x10.release();

            if(!MainActivity.isNoiseRedOn()) {
                ret = performNormal(frame_x08, activity, correction, width, height);
            } else {
                ret = performSR(frame_x08, activity, correction, width, height);
            }
        } else {
            ret = null;
        }
        rawData_x10.release();

        activity.runOnUiThread(new Runnable(){
            public void run(){
                ImageView noiseFilterS = (ImageView) activity.findViewById(R.id.noiseFilter);
                // The indicator turns green after more than 3 consecutive accepted registrations
                // and red otherwise; it is left alone while noise reduction is off.
                if(RenderAlgo.getSr_count() > 3 && (noiseFilterS != null) && MainActivity.isNoiseRedOn()) {
                    noiseFilterS.setColorFilter(Color.rgb(0, 255, 0));
                } else if((noiseFilterS != null) && MainActivity.isNoiseRedOn()) {
                    noiseFilterS.setColorFilter(Color.rgb(255, 0, 0));
                }
            }
        });

        return ret;
    }

    /**
     * This will perform A/D to temperature calculation. Raw data minus some
     * calibration data is needed for such a calculation.
     *
     * @param calibD the calibration data class with all needed calibration data
     * @param AD the A/D raw data which need to be converted
     * @return absolute temperature in kelvin
     */
    private static float calcAD2T(CalibrationData calibD, int AD) {
        // Raw signal expected from the reflected surroundings at ReflectionTmp.
        float RAWref = (calibD.R1 / (calibD.R2 * ((float) Math.exp(calibD.B / calibD.ReflectionTmp) - calibD.F))) + Math.abs(calibD.O);

        // The reflected share (1 - Emissivity) is removed and the rest scaled up by the
        // emissivity; an emissivity of 0 divides by zero.
        float RAWobj = (AD - ((1 - calibD.Emissivity) * RAWref)) / calibD.Emissivity;
        float tempK   = calibD.B / ((float) Math.log(((calibD.R1 / (calibD.R2 * (RAWobj - Math.abs(calibD.O)))) + calibD.F)));
        if(calibD.ND_on) {
            // calcT2AD multiplies by the same factor, so both directions stay matched.
            tempK /= (float) Math.pow(calibD.tau, 1F / 4F);
        }

        return tempK;
    }

    /**
     * This will perform Temperature to A/D. This is kinda the opposite
     * behaviour of A/D to Temperature
     *
     * @param calibD the calibration data class with all needed calibration data
     * @param T the absolute temperature in kelvin
     * @return the raw value on which the camera sensor would be triggered.
     */
    private static int calcT2AD(CalibrationData calibD, float T) {
        float tempK = T;

        if(calibD.ND_on) {
            tempK *= (float) Math.pow(calibD.tau, 1F / 4F);
        }

        float RAWref = (calibD.R1 / (calibD.R2 * ((float) Math.exp(calibD.B / calibD.ReflectionTmp) - calibD.F))) + Math.abs(calibD.O);
        float RAWobj = (calibD.R1 / (calibD.R2 * ((float) Math.exp(calibD.B / tempK) - calibD.F))) + Math.abs(calibD.O);

        // The weighted sum is truncated to int, so a round trip through calcAD2T can lose a
        // fraction of a count.
        return (int) ((calibD.Emissivity * RAWobj) + ((1 - calibD.Emissivity) * RAWref));
    }

    /**
     * Calculation for the finder cross. This will perform a interruption which
     * shows the current temperature point of the finder cross.
     *
     * @param  activity main activity
     * @param in raw data in short format
     * @param width width where in might be
     * @param height height where in might be
     */
    private static void calcFinder(MainActivity activity, short[] in, int width, int height) {
        View mView = activity.findViewById(R.id.percentLayout);
        if(mView == null) {
            Log.e(MainActivity.ERROR_LAYOUT, "Percent layout for finderCalculation couldn't be found");
        } else {
            String text;
            if(TouchHandler.getFinderView() != null) {

                // Calculate center point
                float pX = TouchHandler.getFinderView().getX() + TouchHandler.getFinderView().getWidth() / 2;
                float pY = TouchHandler.getFinderView().getY() + TouchHandler.getFinderView().getHeight() / 2;

                // Map the screen point back onto the unrotated image
                float[] p = rotatePointInv(pX, pY, activity);
                // The finder centre becomes a fraction of the layout size; values outside 0..1 lie
                // off the image.
                pX = p[0] / mView.getWidth();
                pY = p[1] / mView.getHeight();

                if((pX <= 1F && pX >= 0F) && (pY <= 1F && pY >= 0F)) { // Calc finderpoint
                    // Row-major index: width 80, height 60 and a point at 0.5, 0.5 gives 40 + 30 *
                    // 80 = 2440.
                    int pos = (int) (width * pX + ((int) (height * pY)) * width);
                    pos = Variables.range(pos, 0, in.length - 1);

                    float tmp = calcAD2T(activity.getCalibD(), in[pos]);
                    text = String.format("%.1f " + MainActivity.getCurrentUnit().getUnit(), MainActivity.getCurrentUnit().calcValue(tmp));
                } else { // Don't calc the finder point, because it lies not on the bitmap
                    text = "NaN";
                }
            } else { // No finderview, so no text will be set
                // Without a finder view the previous text is left as it is.
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ((TextView) activity.findViewById(R.id.finder_tmp_view)).setText(text);
                    } catch(NullPointerException e) {
                        Log.e(MainActivity.ERROR_LAYOUT, "Error finding the finder temperature view.", e);
                    }
                }
            });
        }
    }

    /**
     * Rotates a given point depnding on screen rotation and layout issues.
     * The rotated values will be the actual Position where the pointer point
     * must be inserted. Relative location.
     *
     * @param X pseudo point X coordinate
     * @param Y pseudo point Y coordinate
     * @param activity Main activity
     * @return the real-world point
     */
    private static float[] rotatePoint(float X, float Y, MainActivity activity) {
        View view = activity.findViewById(R.id.percentLayout);
        View v = activity.findViewById(R.id.flirOneDualView2);
        int rot = activity.getPrefRotation() + (int) v.getRotation();

        float[] point = {X, Y};

        switch(rot) {
            case 90:
            case 270:
                // Quarter turns swap the axes; the 0.75 factor is undone by the 4/3 in
                // rotatePointInv.
                point[0] = view.getWidth() * (1 - (Y / view.getHeight()));
                point[1] = (X - 0.5f * view.getWidth()) * 0.75f + view.getHeight() / 2;
                break;
            default:
                break;
        }

        // Rotations of 180 or more mirror both axes. This happens after the swap here and before
        // it in rotatePointInv, so the two functions undo each other.
        if(rot >= 180) {
            point = new float[] {view.getWidth() - point[0], view.getHeight() - point[1]};
        }

        return point;
    }

    private static float[] rotatePointInv(float X, float Y, MainActivity activity) {
        View view = activity.findViewById(R.id.percentLayout);
        View v = activity.findViewById(R.id.flirOneDualView2);
        int rot = activity.getPrefRotation() + (int) v.getRotation();

        float[] point = {0, 0};

        if(rot >= 180) {
            X = view.getWidth() - X;
            Y = view.getHeight() - Y;
        }

        switch(rot) {
            case 90:
            case 270:
                point[0] = (Y - (view.getHeight() / 2.0f)) * 4F / 3F + 0.5f * view.getWidth();
                point[1] = (1 - (X / view.getWidth())) * view.getHeight();
                break;
            default:
                point = new float[] {X, Y};
                break;
        }

        return point;
    }

    /**
     * Positioning the views for min and max temperatures.
     * Either min or max or both can be hidden.
     * Unhiding will be done, if view if not null.
     *
     * The views are updated on the UI thread.
     *
     * @param activity main activity
     * @param min minimum Point. Use size and width. Order matters
     * @param max maximum Point. Use size and height. Order matters
     * @param w width for relative distance calculation
     * @param h height for relative distance calculation
     */
    private static void calcMinMaxPointer(final MainActivity activity, final Point min, final Point max, final int w, final int h) {
        final View mView = activity.findViewById(R.id.percentLayout);
        final View minView = activity.findViewById(R.id.minPointer);
        final View maxView = activity.findViewById(R.id.maxPointer);
        activity.runOnUiThread(new Runnable() {
            public void run() {

                if(mView != null && minView != null && maxView != null) {
                    if(min != null && max != null) {
                        // When min and max share one location the image has no spread, so both
                        // pointers are hidden.
                        if((min.x != max.x || min.y != max.y) && MainActivity.getMode() == MainActivity.MODE_DUAL_VIEW) {
                            if(activity.isEnableMin()) {
                                double pX = mView.getWidth() * (min.x / (float) w);
                                double pY = mView.getHeight() * (min.y / (float) h);

                                float[] p = RenderAlgo.rotatePoint((float) pX, (float) pY, activity);

                                minView.setVisibility(View.VISIBLE);
                                // X is centred on the pointer view, while Y puts its top edge on
                                // the point.
                                minView.setX((int) (p[0] + mView.getX() - minView.getWidth() / 2));
                                minView.setY((int) (p[1] + mView.getY()));
                            } else {
                                minView.setVisibility(View.GONE);
                            }

                            if(activity.isEnableMax()) {
                                double pX = mView.getWidth() * (max.x / (float) w);
                                double pY = mView.getHeight() * (max.y / (float) h);

                                float[] p = RenderAlgo.rotatePoint((float) pX, (float) pY, activity);
                                maxView.setVisibility(View.VISIBLE);
                                maxView.setX((int) (p[0] + mView.getX() - maxView.getWidth() / 2));
                                maxView.setY((int) (p[1] + mView.getY()));
                            } else {
                                maxView.setVisibility(View.GONE);
                            }
                        } else {
                            minView.setVisibility(View.GONE);
                            maxView.setVisibility(View.GONE);
                        }
                    } else {
                        Log.e(MainActivity.ERROR_LAYOUT, "Min or Max position was null");
                    }
                } else {
                    Log.e(MainActivity.ERROR_LAYOUT, "A view under calcMinMaxPointer could not found!!");
                }
            }
        });
    }

    /**
     * Set the text value for the minimum and maximum temperature.
     * If variables will be null, errors will be logged and an toast will be printed
     *
     * @param activity mainactivity
     * @param min minimum temperature in degree kelvin
     * @param max maximuim temperature in degree kelvin
     * @param u temperature unit
     */
    private static void setMinMaxTempValue(MainActivity activity, float min, float max, Variables.Units u) {
        // Must run on the UI thread, since it sets text and may show a Toast.
        TextView minT = (TextView) activity.findViewById(R.id.minTextVal);
        TextView maxT = (TextView) activity.findViewById(R.id.maxTextVal);
        if(minT != null && maxT != null) {
            minT.setText(String.format("%.1f " + u.getUnit(), u.calcValue(min)));
            maxT.setText(String.format("%.1f " + u.getUnit(), u.calcValue(max)));
        } else {
            Log.e(MainActivity.ERROR_LAYOUT, "Error finding min and max views.");
            Toast.makeText(activity, "A fatal error happened. Please restart the app.", Toast.LENGTH_LONG).show();
        }
    }
}
