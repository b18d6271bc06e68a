/*
 * Runs the thermal camera screen. It finds a real or simulated device through the FLIR One SDK
 * delegates and sends each incoming frame to two FrameProcessors, each on a new thread. The
 * results are shown in two places: a 14-bit thermal image coloured by RenderAlgo and a
 * visible-light image go into image views, and a blended MSX image is drawn in a GL texture view.
 * onResume reloads state from SharedPreferences in a fixed order: loadInstance, then initUnit,
 * then initLayout, then loadPalette. The unit, palette, overlay and noise choices are written back
 * as the user changes them. Mode, lock, unit, palette, noise flag and pause_img are static and
 * reached by other classes through static getters. Snapshots are requested by setting flags that
 * onFrameProcessed clears when the matching image type arrives.
 */
package georg.com.thermal_camera;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flir.flironesdk.Device;
import com.flir.flironesdk.FlirUsbDevice;
import com.flir.flironesdk.Frame;
import com.flir.flironesdk.FrameProcessor;
import com.flir.flironesdk.RenderedImage;
import com.flir.flironesdk.SimulatedDevice;

import georg.com.LayoutHider;
import georg.com.thermal_camera.Common.CalibrationData;
import georg.com.thermal_camera.Common.FileScanners;
import georg.com.thermal_camera.Common.Variables;
import georg.com.thermal_camera.Gallery.Gallery;
import georg.com.thermal_camera.Handlers.RenderAlgo;
import georg.com.thermal_camera.Handlers.SaveHandler;
import georg.com.thermal_camera.Handlers.TouchHandler;
import georg.com.thermal_camera.LayoutModules.BatteryView;
import georg.com.thermal_camera.LayoutModules.ChooserDialog;
import georg.com.thermal_camera.LayoutModules.GLTextureView;
import georg.com.thermal_camera.LayoutModules.WrongABISupport;
import georg.com.thermal_camera.Preferences.PreferenceActivity;
import georg.com.thermal_camera.Preferences.SettingsFragment;
import georg.com.thermal_camera.SplashScreen.SplashScreen;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;

/**
 * Acts as the SDK delegate for device discovery, frame streaming, processed images and battery
 * updates, and as the listener for ChooserDialog selections.
 */
public class MainActivity extends AppCompatActivity implements Device.Delegate,
        Device.StreamDelegate,
        FrameProcessor.Delegate,
        ChooserDialog.ChooserListener,
        Device.PowerUpdateDelegate {
    //======Important values used project wide !!!

    /**
     * Thermal and visual image shown as separate views.
     */
    public static final int MODE_DUAL_VIEW = 2;
    /**
     * Blended MSX image shown in the OpenGL view.
     */
    public static final int MODE_MSX = 1;
    /**
     * Shared log tag for missing or broken layout views, also used by other classes because it is
     * public.
     */
    public static final String ERROR_LAYOUT = "LAYOUT FAILURE";
    /**
     * While true, onFrameReceived drops every incoming frame; buildMinMaxDialog sets it and the
     * dialog's dismiss listener clears it.
     */
    public static boolean pause_img = false;
    private static final String ERROR_OPTION = "PREFERENCE FAILURE";
    private static final int INERTIA = 20;
    /**
     * Request code used by both permission requests in this class, including the combined storage
     * and camera request in onPostCreate, so onRequestPermissionsResult handles them all in one
     * case and reads only the first grant result.
     */
    private static final int MY_PERMISSION_WRITE_EXTERNAL = 1;
    private static final int MY_PERMISSION_CAMERA = 2;
    /**
     * Starts in dual view; changeMode switches between the two MODE_ constants and nothing else
     * writes it.
     */
    private static int mode = MODE_DUAL_VIEW;
    /**
     * Palette lock state; changeLock(false) toggles it and pushes it to the visual FrameProcessor,
     * while changeLock(true) only redraws the icons for the current value.
     */
    private static boolean locked = false;
    private static Variables.ColorPalette currentPal = Variables.ColorPalette.Iron;
    private static Variables.Units currentUnit = Variables.Units.C;
    /**
     * Units that the unit button cycles through; initUnit replaces this default with the set
     * stored in preferences.
     */
    private static List<Variables.Units> favUnits = Arrays.asList(Variables.Units.C,
            Variables.Units.K,
            Variables.Units.F);
    /**
     * Palette colours in resource order, refilled by loadPalette and handed out by getPalette; it
     * stays null until a palette has been loaded.
     */
    private static int[] palette;
    /**
     * Direction of the latest reveal request (1 open, 0 close); volatile so the end listener of a
     * closing animation sees a reveal that started while it was running.
     */
    private static volatile int CDIR;
    private static boolean noiseRedOn = false;
    private static final RenderedImage.ImageType default_visible_type;
    private static boolean automaticTuning;

    static {
        System.loadLibrary("opencv_java3");
        default_visible_type = RenderedImage.ImageType.VisibleAlignedRGBA8888Image;
        automaticTuning = true;
    }


    //=====Activity Variables
    public SharedPreferences mSharedPref;
    /**
     * Calibration values filled from preferences in onDeviceConnected, toggled for the ND filter
     * by onClickND, and handed to other code through getCalibD.
     */
    private final CalibrationData calibD = new CalibrationData();
    /**
     * Public flags read by getMinOverlayT and getMaxOverlayT; when false those getters return -1
     * instead of the stored threshold.
     */
    public boolean minOverlayEnabled = false;
    public boolean maxOverlayEnabled = false;
    /**
     * Renders the MSX blend into the GL view and also delivers the visible aligned image to
     * onFrameProcessed.
     */
    private FrameProcessor frameProcessorVisualImage;
    /**
     * Requests only the 14-bit thermal flux image, which onFrameProcessed colours itself.
     */
    private FrameProcessor frameProcessorDualView;
    private TextView mUnitButton;
    /**
     * Written from SDK callbacks and read on the UI thread, hence volatile; null while no device
     * is connected.
     */
    private volatile Device flirOneDevice;
    /**
     * Set by onClickCameraSimulator; while true onResume reopens the simulator and getRotation
     * returns 0.
     */
    private boolean ENABLE_SIM;
    /**
     * While true, bitmap filtering is turned off on the thermal image drawable, giving hard pixel
     * edges when it is scaled.
     */
    private boolean ENABLE_NEAREST_NEIGHBOUR = false;
    /**
     * Rotation variable for the current presentation mode.
     */
    private int ROTATION = 0;
    /**
     * When true, the visible-light view is gone and visible frames are neither displayed nor saved
     * as originals.
     */
    private boolean HIDDEN = false;
    private View tuningSpin = null;
    private ImageView paletteView = null;
    /**
     * Threshold values in the stored form passed to calcValue for display; loadInstance defaults
     * both to 273.15.
     */
    private float minOverlayT = 0;
    private float maxOverlayT = 0;
    private boolean batteryPer = false;
    private boolean enableMin = false;
    private boolean enableMax = false;
    /**
     * Set by onClickSnap and cleared by onFrameProcessed when the next visible image arrives, so
     * one tap yields one save.
     */
    private boolean imageRequest = false;
    private boolean imageRequestLive = false; // separate flag for saving the real image, which arrives in its own callback
    /**
     * Device orientation snapped to 0, 90, 180 or 270 by the orientation listener; only 0 and 180
     * are applied to the image views.
     */
    private int hardwareRotation = 0;

    private View customToast;
    private Handler messageTimer;
    private Handler mHandler;
    private OrientationEventListener mOrientationListener;
    /**
     * Last charging state from the SDK, reapplied when a new battery percentage arrives so the
     * text under the icon refreshes.
     */
    private Device.BatteryChargingState lastState;

    public static int getMode() {
        return mode;
    }

    public static boolean isLocked() {
        return locked;
    }

    public static Variables.Units getCurrentUnit() {
        return currentUnit;
    }

    /**
     * Returns a new bitmap rotated clockwise by r degrees, or null for a null input; for example r
     * = 90 turns a 160x120 bitmap into 120x160.
     */
    public static Bitmap rotateBitmap(int r, Bitmap in) {
        Matrix matrix = new Matrix();
        matrix.postRotate(r);
        return in != null ? Bitmap.createBitmap(in, 0, 0, in.getWidth(), in.getHeight(), matrix, false) : null;
    }

    public static boolean isNoiseRedOn() {
        return noiseRedOn;
    }

    public static int[] getPalette() {
        return palette;
    }

    //==========NECESSARY ACTIVITY METHODS AND INITIALIZATION

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        LayoutHider.do_main_activity(findViewById(android.R.id.content));
        // With readAgain false, the XML defaults are written only if they have never been applied
        // before, so user changes are kept.
        PreferenceManager.setDefaultValues(this, R.xml.default_preferences, false);

        mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Override the color of the progressbar
        ProgressBar prog = (ProgressBar) findViewById(R.id.progressBar);
        // Tints the indeterminate spinner white; a missing view is only logged.
        if (prog != null) {
            prog.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryWhite), PorterDuff.Mode.SRC_ATOP);
        } else {
            Log.e(ERROR_LAYOUT, "Init prog with color error.");
        }
        // Setup spinner for tuningSpin indicator
        tuningSpin = findViewById(R.id.tuningSpinnerView);
        // The tuning spinner is shown at start only if a device is already known; afterwards
        // onTuningStateChanged controls it.
        if (flirOneDevice != null && tuningSpin != null) {
            tuningSpin.setVisibility(View.VISIBLE);
        }
        // Set up the frame processors

        try {
            // Constructing the processors loads the SDK's native code, which is why it sits inside
            // the UnsatisfiedLinkError catch.
            frameProcessorDualView = new FrameProcessor(this,
                    this,
                    EnumSet.of(RenderedImage.ImageType.ThermalLinearFlux14BitImage));
            // The trailing true makes this processor usable as a GL renderer, and setGLOutputMode
            // picks the MSX blend as the image it draws.
            frameProcessorVisualImage = new FrameProcessor(this,
                    this,
                    EnumSet.of(default_visible_type, RenderedImage.ImageType.BlendedMSXRGBA8888Image),
                    true);
            frameProcessorVisualImage.setGLOutputMode(RenderedImage.ImageType.BlendedMSXRGBA8888Image);
        } catch (UnsatisfiedLinkError e) {
            Intent i = new Intent(this, WrongABISupport.class);
            startActivity(i);
            finish();
            return;
        }
        //Setup the opengl view
        GLTextureView tV = (GLTextureView) findViewById(R.id.flirOneMSXView);
        // Keeps the GL context across pauses, uses OpenGL ES 2, and draws only when
        // onFrameReceived calls requestRender.
        tV.setPreserveEGLContextOnPause(true);
        tV.setEGLContextClientVersion(2);
        tV.setRenderer(frameProcessorVisualImage);
        tV.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        tV.setDebugFlags(GLSurfaceView.DEBUG_LOG_GL_CALLS | GLSurfaceView.DEBUG_CHECK_GL_ERROR);

        paletteView = (ImageView) findViewById(R.id.paletteView);

        mHandler = new Handler();

        // Starts outside simulator mode; onClickCameraSimulator is the only place that turns it
        // on.
        ENABLE_SIM = false;
        correctLayout();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // ask for missing permissions
        List<String> per = new ArrayList<>();
        // Missing permissions are gathered so that storage and camera are asked for in one system
        // dialog.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            per.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            per.add(Manifest.permission.CAMERA);
        }
        if (per.size() > 0) {
            ActivityCompat.requestPermissions(this,
                    per.toArray(new String[0]),
                    MY_PERMISSION_WRITE_EXTERNAL);
        }

        // Builds other than the pro flavour show the splash screen on every creation of this
        // activity.
        if (!BuildConfig.FLAVOR.equals("pro")) {
            startActivity(new Intent(getApplicationContext(), SplashScreen.class));
        }

    }

    private void correctLayout() {
        // add side margins on displays with a near square aspect ratio
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Adds 70dp side margins when the screen is close to square. Example: 1080x1920 gives
        // 0.5625 after min(ratio, 1/ratio), so no margin; 1536x2048 gives 0.75 > 0.65, so margins
        // are set.
        float ratio = ((float) size.y) / ((float) size.x);
        if (Math.min(ratio, 1 / ratio) > 0.65f) {
            View v = findViewById(R.id.percentLayout);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(dpToPx(70), 0, dpToPx(70), 0);
            v.requestLayout();
        }
    }

    /**
     * Converts dp to pixels.
     *
     * @param dp as integer
     * @return pixels as int
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Rounds dp times the display density; for example 70dp at density 2.0 becomes 140px.
        return Math.round(dp * (displayMetrics.density));
    }

    private void initUnit() {

        // Without preferences nothing can be restored, so the activity is finished and the process
        // killed.
        if (mSharedPref == null) {
            Log.e(ERROR_OPTION, "ERROR while using sharedPreferences!!");
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        // If the key was never stored, the favourites default to C and K; each stored name is
        // turned back into a Units constant with valueOf, and the cycling order follows the
        // returned set's iteration order.
        Set<String> unitFavSet = mSharedPref.getStringSet(SettingsFragment.setting_fav_units, new HashSet<String>() {{
            add(Variables.Units.C.name());
            add(Variables.Units.K.name());
        }});
        favUnits = new ArrayList<>();
        for (String unitFav : unitFavSet) {
            favUnits.add(Variables.Units.valueOf(unitFav));
        }
        // Guards against an empty stored set so onClickUnit never takes a modulo by zero.
        if (favUnits.isEmpty()) {
            favUnits = Arrays.asList(Variables.Units.C,
                    Variables.Units.K);
        }

        // Keeps the current unit inside the favourites, so onClickUnit's indexOf finds it and
        // cycling continues from a listed unit.
        if (!favUnits.contains(currentUnit)) {
            currentUnit = favUnits.get(0);
        }

        mUnitButton = (TextView) findViewById(R.id.unit_button);
        if (mUnitButton == null) {
            Log.e(ERROR_LAYOUT, "Unit_button couldn't be found.");
        }
        mUnitButton.setText(currentUnit.getUnit());

        // A long press opens a chooser over all Units, not just the favourites; CURRENT_ITEM is
        // the index in Units.values(), and the choice comes back through onItemSelected.
        mUnitButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ChooserDialog<Variables.Units> unitChooser = new ChooserDialog<>();
                unitChooser.generalClass = Variables.Units.class;
                unitChooser.CURRENT_ITEM = Arrays.asList(Variables.Units.values()).indexOf(currentUnit);
                unitChooser.show(getFragmentManager(), "units");
                return true;
            }
        });
    }

    /**
     * Initializes the most important parts of the layout
     */
    private void initLayout() {


        // Threshold dialogs and tuning-mode switching exist only in the pro flavour; otherwise
        // these views get no long-click listeners.
        if (BuildConfig.FLAVOR.equals("pro")) {
            try {
                //buttons
                findViewById(R.id.minVal_click_container).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Argument 1 selects the minimum threshold dialog and 2 the maximum one.
                        buildMinMaxDialog(1).show();
                        return true;
                    }
                });
                findViewById(R.id.maxVal_click_container).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        buildMinMaxDialog(2).show();
                        return true;
                    }
                });

                findViewById(R.id.tuningTrigger).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Flips between automatic and manual tuning; the toast picks choice 0 for
                        // automatic and 1 for manual, and the TypedArray is recycled after
                        // reading.
                        setAutomaticTuning(!automaticTuning);

                        final TypedArray choices = getResources().obtainTypedArray(R.array.action_auto_tune_choices);
                        Toast.makeText(MainActivity.this,
                                getString(R.string.action_auto_tune, choices.getString(automaticTuning ? 0 : 1)),
                                Toast.LENGTH_SHORT).show();
                        choices.recycle();

                        return true;
                    }
                });

            } catch (NullPointerException e) {
                Log.e(ERROR_LAYOUT, "Error while initializing long click listeners " +
                        "on min, max or tuning changer button.", e);
            }
        }
    }

    /**
     * Sets tuning to automatic or to manual.
     *
     * @param tune true if automatic tuning enabled
     */
    private void setAutomaticTuning(final boolean tune) {
        // With no device connected only the static flag changes; onDeviceConnected reapplies it to
        // the next device.
        if (flirOneDevice != null) {
            flirOneDevice.setAutomaticTuning(tune);
        }
        automaticTuning = tune;
        if (BuildConfig.FLAVOR.equals("pro")) {
            // Posted to the UI thread because this method is also called from the SDK's connection
            // callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView) findViewById(R.id.tuneText)).setText(tune ? "A" : "M");
                }
            });
        }
    }

    public float getMinOverlayT() {
        // -1 signals a disabled overlay; buildMinMaxDialog uses the same sentinel for a missing
        // bound.
        return minOverlayEnabled ? minOverlayT : -1;
    }

    public float getMaxOverlayT() {
        return maxOverlayEnabled ? maxOverlayT : -1;
    }

    /**
     * Builds the dialog for the minimum (i == 1) or maximum (i == 2) threshold, pausing frame
     * processing from the moment it is built until it is dismissed.
     */
    private AlertDialog buildMinMaxDialog(final int i) {
        MainActivity.pause_img = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        @SuppressLint("InflateParams") View v = getLayoutInflater().inflate(R.layout.min_max_dialog, null, false);
        final EditText text = (EditText) v.findViewById(R.id.dialog_value);
        final CheckedTextView checked = (CheckedTextView) v.findViewById(R.id.dialog_enabled);
        ((TextView) v.findViewById(R.id.dialog_unit)).setText(currentUnit.getUnit());
        // Bounds in stored form for range checking, with -1 meaning no bound on that side: the
        // minimum may not exceed an enabled maximum, and the maximum may not go below an enabled
        // minimum.
        float minT = -1;
        float maxT = -1;
        String msg = "";

        switch (i) {
            case 1:
                builder.setTitle(R.string.dialog_min_name);
                text.setText(String.format(Locale.ENGLISH, "%.2f", currentUnit.calcValue(minOverlayT)));
                checked.setChecked(minOverlayEnabled);
                minT = -1;
                maxT = maxOverlayEnabled ? maxOverlayT : -1;
                msg = "lower than \n" + currentUnit.calcValue(maxT) + " " + currentUnit.getUnit();
                break;
            case 2:
                builder.setTitle(R.string.dialog_max_name);
                text.setText(String.format(Locale.ENGLISH, "%.2f", currentUnit.calcValue(maxOverlayT)));
                checked.setChecked(maxOverlayEnabled);
                minT = minOverlayEnabled ? minOverlayT : -1;
                maxT = -1;
                msg = "higher than \n" + currentUnit.calcValue(minT) + " " + currentUnit.getUnit();
                break;
            default:
                msg = "!!!! This message shouldn't be shown. Please report the bug to to the developer through the feedback button in the settings.";
        }
        // Selects the whole prefilled value so typing replaces it, and limits the keyboard to
        // signed decimal numbers.
        text.setSelection(0, text.length());
        text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);

        checked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the CheckedTextView doesn't toggle itself on click
                checked.setChecked(!checked.isChecked());
            }
        });
        // The listener is left null here and attached in onShow, so that a press with invalid
        // input does not dismiss the dialog, as the default button handler would.
        builder.setPositiveButton(android.R.string.ok, null);
        // final copies used inside the button onClickListener
        final float minT2 = minT;
        final float maxT2 = maxT;
        final String msg2 = msg;

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button pos = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                pos.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Float.valueOf expects a dot as decimal separator, matching the
                            // ENGLISH-locale prefill; any unparsable text falls into the
                            // NumberFormatException branch.
                            float temp = Float.valueOf(((TextView) dialog.findViewById(R.id.dialog_value)).getText().toString());
                            // The typed value is in the display unit, so each bound is converted
                            // with calcValue before comparing; a bound of -1 skips that side.
                            if ((minT2 != -1 && temp < currentUnit.calcValue(minT2))
                                    || (maxT2 != -1 && temp > currentUnit.calcValue(maxT2))) {
                                buildNeutralDialog("Out of range", "Your value must be " + msg2);
                            } else {
                                boolean enabled = ((Checkable) dialog.findViewById(R.id.dialog_enabled)).isChecked();
                                // Converted with calcValue2K, the counterpart of the calcValue
                                // call used to prefill the field, so thresholds are stored
                                // independent of the display unit.
                                temp = currentUnit.calcValue2K(temp);
                                switch (i) {
                                    case 1:
                                        setMinOverlay(temp, enabled);
                                        break;
                                    case 2:
                                        setMaxOverlay(temp, enabled);
                                        break;
                                }
                                dialog.dismiss();
                            }
                        } catch (NumberFormatException e) {
                            buildNeutralDialog("Not a number", "The input must be a number.\n" + "Please try again.");
                        }
                    }
                });
            }
        });

        // The content view is set after create() but before show(), which AlertDialog accepts.
        dialog.setView(v);
        // Runs on every kind of dismissal, including back press or outside tap, so frame
        // processing always resumes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                MainActivity.pause_img = false; // Don't forget to resume rendering new images.
            }
        });
        return dialog;
    }

    /**
     * Posts to the UI thread, so it can be called from any thread, including the click handler
     * inside the threshold dialog.
     */
    public void buildNeutralDialog(final String title, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
                b.setTitle(title).setMessage(msg);
                b.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                b.create().show();
            }
        });
    }

    /**
     * Only the threshold value is persisted; the enabled flag stays in memory for this activity
     * instance.
     */
    private void setMinOverlay(float minOverlayT, boolean enabled) {
        this.minOverlayT = minOverlayT;
        this.minOverlayEnabled = enabled;
        mSharedPref.edit().putFloat(Variables.INSTANCE_SAVE_MIN_OVERLAY, this.minOverlayT).apply();
    }

    private void setMaxOverlay(float maxOverlayT, boolean enabled) {
        this.maxOverlayT = maxOverlayT;
        this.maxOverlayEnabled = enabled;
        mSharedPref.edit().putFloat(Variables.INSTANCE_SAVE_MAX_OVERLAY, this.maxOverlayT).apply();
    }

    /**
     * Loads all required parameters from sharedPreferences into the Activity variables
     */
    private void loadInstance() {
        // loadInstance runs before initUnit, so the fallback here uses the previous favourites
        // list (the static C, K, F list on a fresh process).
        try { // catch stored values that are no longer valid enum names
            currentUnit = Variables.Units.valueOf(mSharedPref.getString(Variables.INSTANCE_SAVE_UNIT, favUnits.get(0).name()));
        } catch (IllegalArgumentException e) {
            currentUnit = Variables.Units.C;
            // Set the unit back to default. Maybe the current value is just a remaining of a removed unit
            mSharedPref.edit().putString(Variables.INSTANCE_SAVE_UNIT, currentUnit.name()).apply();
        }

        // A stored palette name that no longer exists resets to Iron and is written back.
        try { // catch stored values that are no longer valid enum names
            currentPal = Variables.ColorPalette.valueOf(mSharedPref.getString(Variables.INSTANCE_SAVE_PAL, Variables.ColorPalette.Iron.name()));
        } catch (IllegalArgumentException e) {
            currentPal = Variables.ColorPalette.Iron;
            // Set the palette back to default. Maybe the current value is just a remaining of a removed palette
            mSharedPref.edit().putString(Variables.INSTANCE_SAVE_PAL, currentPal.name()).apply();
        } finally {
            // The finally block loads a palette whether the stored name was valid or the Iron
            // fallback was used.
            loadPalette(currentPal);
        }

        // Min and max markers can be turned on only in the pro flavour, whatever the stored value.
        enableMax = BuildConfig.FLAVOR.equals("pro") && mSharedPref.getBoolean(Variables.INSTANCE_SAVE_MAX, false);
        enableMin = BuildConfig.FLAVOR.equals("pro") && mSharedPref.getBoolean(Variables.INSTANCE_SAVE_MIN, false);

        try {
            // 273.15 is the default for both thresholds; a value stored as another type is removed
            // so later reads succeed.
            minOverlayT = mSharedPref.getFloat(Variables.INSTANCE_SAVE_MIN_OVERLAY, 273.15f);
            maxOverlayT = mSharedPref.getFloat(Variables.INSTANCE_SAVE_MAX_OVERLAY, 273.15f);
        } catch (ClassCastException e) {
            // stored values have the wrong type -> removing the values
            mSharedPref.edit().remove(Variables.INSTANCE_SAVE_MIN_OVERLAY).remove(Variables.INSTANCE_SAVE_MAX_OVERLAY).apply();
        }

        batteryPer = mSharedPref.getBoolean(SettingsFragment.setting_battery_percent, false);
        // The rotation preference is stored as a string such as "90" and parsed here.
        ROTATION = Integer.valueOf(mSharedPref.getString(SettingsFragment.setting_rotation, "0"));
        HIDDEN = BuildConfig.FLAVOR.equals("pro") && mSharedPref.getBoolean(SettingsFragment.setting_hide_real, false);
        try { // the view may not be available at this point
            findViewById(R.id.flirOneDualView1).setVisibility(HIDDEN ? View.GONE : View.VISIBLE);
        } catch (NullPointerException e) {
            Log.e(ERROR_LAYOUT, "Error setting the visibility of flirOneDualView1:", e);
        }
        // Nearest-neighbour display is the default; only the pro flavour with the bicubic setting
        // turns filtering on.
        ENABLE_NEAREST_NEIGHBOUR = !(BuildConfig.FLAVOR.equals("pro") && mSharedPref.getBoolean(SettingsFragment.setting_bicupic, false));

        ImageButton mView = ((ImageButton) findViewById(R.id.flir_direct_view));
        // When the save-for-viewer setting is on, a shortcut button shows the icon of the
        // com.flir.viewer package scaled to 30dp; if that package is not installed the button
        // keeps its previous visibility and a toast is shown.
        if (mSharedPref.getBoolean(SettingsFragment.setting_save_flir_tools, false) && mView != null) {
            try {
                ApplicationInfo app = getPackageManager().getApplicationInfo("com.flir.viewer", PackageManager.GET_META_DATA);
                Bitmap flirBit = ((BitmapDrawable) app.loadIcon(getPackageManager())).getBitmap();
                mView.setImageBitmap(Bitmap.createScaledBitmap(flirBit, dpToPx(30), dpToPx(30), false));
                mView.setVisibility(View.VISIBLE);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("FLIR TOOLS", "Flir Tools not found");
                Toast.makeText(getApplicationContext(), getString(R.string.missing_flir_tools), Toast.LENGTH_SHORT).show();
            }
        } else if (mView != null) {
            mView.setVisibility(View.GONE);
        } else {
            Log.e(ERROR_LAYOUT, "Error finding flir_direct_view in loadInstance");
        }

        // The noise filter is available only in the pro flavour; the icon is refreshed to match.
        noiseRedOn = BuildConfig.FLAVOR.equals("pro") && mSharedPref.getBoolean(Variables.INSTANCE_SAVE_NOISE_ON, false);
        setNoiseFilterView();

        // If the connect screen is disabled it is hidden here, and the connection callbacks show
        // short messages instead.
        if (!mSharedPref.getBoolean(SettingsFragment.settings_show_connect_screen, true)) {
            findViewById(R.id.noCameraView).setVisibility(View.GONE);
        }
    }

    private void initOrientation() {
        // ============Listeners and Animators
        mOrientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // The listener reports a negative value when the device lies flat and no
                // orientation is known; those readings are ignored.
                if (orientation < 0) {
                    return;
                }

                //======ORIENTATION CALCULATION=====
                // only react while auto-rotation is enabled in the system settings
                if (Settings.System.getInt(
                        getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 0) != 1) {
                    return;
                }

                // Readings are snapped into bands: within 20 degrees of 0 is portrait, 160 to 200
                // reverse portrait, 70 to 110 gives 90, 250 to 290 gives 270. Readings in the gaps
                // keep the previous value, so 345 maps to 0 while 30 changes nothing.
                if (orientation > 340 || orientation < 20) {
                    if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    MainActivity.this.hardwareRotation = 0;
                    Log.d("ROT", orientation + " | " + MainActivity.this.hardwareRotation);
                } else if (orientation > 160 && orientation < 200) {
                    if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    }
                    MainActivity.this.hardwareRotation = 180;
                    Log.d("ROT", orientation + " | " + MainActivity.this.hardwareRotation);
                } else if (orientation > 70 && orientation < 110) {
                    // The landscape bands only record the rotation; the requested screen
                    // orientation stays portrait or reverse portrait.
                    MainActivity.this.hardwareRotation = 90;
                    Log.d("ROT", orientation + " | " + MainActivity.this.hardwareRotation);

                } else if (orientation > 250 && orientation < 290) {
                    MainActivity.this.hardwareRotation = 270;
                    Log.d("ROT", orientation + " | " + MainActivity.this.hardwareRotation);
                }

                //===========Image Rotation==========

                ImageView thermalImg1 = (ImageView) findViewById(R.id.flirOneDualView2);
                ImageView thermalImg2 = (ImageView) findViewById(R.id.flirOneDualView1);
                GLTextureView msxImg = (GLTextureView) findViewById(R.id.flirOneMSXView);


                // Only 0 and 180 degree rotations are applied to the image views,
                // and images of a simulated device are never rotated.
                if (!(flirOneDevice instanceof SimulatedDevice) && hardwareRotation % 180 == 0) {
                    if (thermalImg1 != null) {
                        if (thermalImg1.getRotation() != MainActivity.this.hardwareRotation) {
                            thermalImg1.setRotation(MainActivity.this.hardwareRotation);
                        }
                    }
                    if (thermalImg2 != null) {
                        if (thermalImg2.getRotation() != MainActivity.this.hardwareRotation) {
                            thermalImg2.setRotation(MainActivity.this.hardwareRotation);
                        }
                    }
                    if (msxImg != null) {
                        if (msxImg.getRotation() != MainActivity.this.hardwareRotation) {
                            msxImg.setRotation(MainActivity.this.hardwareRotation);
                        }
                    }

                }
                // The image views are required for display, so a layout without them finishes the
                // activity and kills the process.
                if (thermalImg1 == null || thermalImg2 == null || msxImg == null) {
                    Log.e(ERROR_LAYOUT, "Layout Error finding the image bitmap views.");
                    MainActivity.this.finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        };
        // Devices without an orientation sensor never get callbacks, so hardwareRotation stays 0
        // there.
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        } else {
            mOrientationListener.disable();
        }
    }

    /**
     * @return user specified rotation in preferences
     */
    public int getPrefRotation() {
        return ROTATION;
    }

    /**
     * @param corrected if true, subtracts the rotation already applied to the image view from the hardware rotation
     * @return integer rotation value, 0 for a simulated device
     */
    public int getRotation(boolean corrected) {
        // Simulator frames are never rotated, matching the orientation listener, which skips the
        // views for a simulated device.
        if (ENABLE_SIM) {
            return 0;
        }
        Log.d("ROTATION", ROTATION + " | " + hardwareRotation + " | " + (corrected ? ((int) findViewById(R.id.flirOneDualView1).getRotation()) : 0));
        // Uncorrected, the preference and the hardware rotation are added: ROTATION 90 with
        // hardware 180 gives 270. Corrected, the view's applied rotation is subtracted: hardware
        // 180 with the view at 180 gives 0, hardware 90 with the view at 0 gives 90.
        return corrected ? hardwareRotation - ((int) findViewById(R.id.flirOneDualView1).getRotation()) : ROTATION + hardwareRotation;
    }

    /**
     * Same as getRotation(false)
     * @return integer rotation value
     */
    public int getRotation() {
        return getRotation(false);
    }

    private void deinitOrientation() {
        // Counterpart of initOrientation in onPause; onResume creates a new listener each time.
        mOrientationListener.disable();
        mOrientationListener = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        onWindowFocusChanged(true); // re-apply the fullscreen flags
        // Any touch on the activity collapses the big options panel back to the small button.
        revealAnimationOptions(findViewById(R.id.smallOptionsView), findViewById(R.id.bigOptionsView), 0);

        // The gesture detector exists only between TouchHandler.initGesture in onResume and
        // deinitGesture in onPause.
        if (TouchHandler.getGesture() != null) {
            TouchHandler.getGesture().onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onTuningStateChanged(Device.TuningState tuningState) {
        Log.d("TUNING", "Tuning change changed");

        // The SDK reports tuning from its own thread, so the spinner's visibility is changed on
        // the UI thread.
        if (tuningSpin != null) {

            if (tuningState == Device.TuningState.InProgress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tuningSpin.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tuningSpin.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    @Override
    public void onAutomaticTuningChanged(boolean b) {
    }

    private void triggerDeviceScreen() {
        // The no-camera screen appears after 200 ms; onDeviceConnected clears all of mHandler's
        // callbacks, so a connection within that window cancels it.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!mSharedPref.getBoolean(SettingsFragment.settings_show_connect_screen, true)) {
                                // Throwing here sends control to the catch, which shows a short
                                // message instead of the full-screen view when the connect screen
                                // is disabled.
                                throw new NullPointerException();
                            }
                            if (flirOneDevice == null) {
                                findViewById(R.id.noCameraView).setVisibility(View.VISIBLE);
                            }
                        } catch (NullPointerException e) {
                            Log.e(ERROR_LAYOUT, "Couldn't find noCameraView in onDeviceConnected", e);
                            showCustomToast("Camera Disconnected", 3 * 1000);
                        }
                    }
                });
            }
        }, 200);

    }

    @Override
    public void onDeviceConnected(Device device) {
        // Cancels a pending no-camera screen posted by triggerDeviceScreen.
        mHandler.removeCallbacksAndMessages(null);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                try {
                    // Same routing as in triggerDeviceScreen: with the connect screen disabled,
                    // the catch shows a message instead.
                    if (!mSharedPref.getBoolean(SettingsFragment.settings_show_connect_screen, true)) {
                        throw new NullPointerException();
                    }
                    findViewById(R.id.noCameraView).setVisibility(View.GONE);
                } catch (NullPointerException e) {
                    Log.e(ERROR_LAYOUT, "Couldn't find noCameraView in onDeviceConnected", e);
                    showCustomToast("Camera Detected", 3 * 1000);
                }

            }
        });

        // The device is stored before streaming starts, so the frame and battery callbacks find it
        // set.
        flirOneDevice = device;
        flirOneDevice.setPowerUpdateDelegate(MainActivity.this);
        flirOneDevice.startFrameStream(MainActivity.this);

        // A real device gets the remembered tuning mode; the simulator always runs with automatic
        // tuning off.
        if (!(flirOneDevice instanceof SimulatedDevice)) {
            ENABLE_SIM = false;
            setAutomaticTuning(automaticTuning);
        } else {
            setAutomaticTuning(false);
        }

        try {
            // A missing or unreadable calibration file leaves the built-in values in place and
            // tells the user with a toast.
            FileScanners.scanCalibRSC(this);
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this,
                            "Calib.rsc couldn't be found. Using standard imprecise values!",
                            Toast.LENGTH_LONG).show();
                }
            });
        }
        try {
            // Each setting is stripped of everything but digits and dots before parsing, so a
            // stored "95%" becomes "95" and then 0.95 after dividing by 100; the defaults come
            // from integer resources.
            calibD.Emissivity = Float.valueOf(mSharedPref
                    .getString(SettingsFragment.setting_default_emissivity,
                            "" + getResources().getInteger(R.integer.default_emissivity))
                    .replaceAll("[^\\d\\.]", "")) / 100f;

            calibD.ReflectionTmp = Float.valueOf(mSharedPref
                    .getString(SettingsFragment.setting_default_ambient_temp,
                            "" + getResources().getInteger(R.integer.default_ambient_temp))
                    .replaceAll("[^\\d\\.]", ""));

            calibD.Distance = Float.valueOf(mSharedPref
                    .getString(SettingsFragment.setting_default_obj_distance,
                            "" + getResources().getInteger(R.integer.default_obj_distance))
                    .replaceAll("[^\\d\\.]", ""));

            // Transmission is entered in percent and stored as a fraction, like emissivity.
            calibD.tau = Float.valueOf(mSharedPref
                    .getString(SettingsFragment.setting_default_nd_transmission,
                            "" + getResources().getInteger(R.integer.default_nd_transmission))
                    .replaceAll("[^\\d\\.]", "")) / 100f;

            // The ND filter is never on outside the pro flavour; the switch button is shown only
            // while it is on.
            if (!BuildConfig.FLAVOR.equals("pro")) {
                calibD.ND_on = false;
            } else {
                calibD.ND_on = mSharedPref
                        .getBoolean(SettingsFragment.setting_switch_nd_filter,
                                false);
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.switch_nd).setVisibility(calibD.ND_on ? View.VISIBLE : View.GONE);
                }
            });

        } catch (NumberFormatException e) {
            Log.e("NUMBER_ERROR", "Error while loading the user specific calibration data.", e);
        }
    }

    @Override
    public void onDeviceDisconnected(Device device) {
        // Drops the device so tuning and tuning-mode calls become no-ops, and schedules the
        // no-camera screen.
        flirOneDevice = null;
        triggerDeviceScreen();
    }

    @Override
    public void onBatteryPercentageReceived(final byte b) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ((BatteryView) findViewById(R.id.battery_icon)).setPercent(b);
                    // Reapplies the last charging state so that the text, which may include the
                    // percent, is redrawn with the new value.
                    onBatteryChargingStateReceived(lastState);
                } catch (NullPointerException nul) {
                    Log.e(ERROR_LAYOUT, "Failed getting the battery icon", nul);
                }
            }
        });
    }

    @Override
    public void onBatteryChargingStateReceived(final Device.BatteryChargingState batteryChargingState) {
        // The state is stored even when null, but the UI is updated only for a non-null state.
        lastState = batteryChargingState;
        if (lastState != null) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    TextView mText;
                    BatteryView mBat;

                    mText = ((TextView) findViewById(R.id.battery_error_text));
                    mBat = ((BatteryView) findViewById(R.id.battery_icon));

                    if (mBat != null) {
                        // A detached TextView stands in for a missing indicator so the switch
                        // below can call setText without further checks.
                        if (mText == null) {
                            mText = new TextView(getApplicationContext());
                            Log.e(ERROR_LAYOUT, "Failed getting the TextView indicator.");
                        }

                        // The fault states show an error icon and a message; the default case
                        // handles all remaining states and shows the battery as charging.
                        switch (batteryChargingState) {
                            case NO_CHARGING:
                                mBat.setError(false);
                                mBat.setCharging(false);
                                mText.setText(batteryPer ? mBat.getPercent() : "");
                                break;
                            case FAULT_BAD_CHARGER:
                                mBat.setError(true);
                                mText.setText(R.string.error_low_current);
                                break;
                            case FAULT_HEAT:
                                mBat.setError(true);
                                mText.setText(R.string.error_heat);
                                break;
                            case FAULT:
                                mBat.setError(true);
                                mText.setText(R.string.error_unexpected);
                                break;
                            case CHARGING_SMART_PHONE_FAULT_HEAT:
                                mBat.setError(true);
                                mText.setText(R.string.smartphone_only_heat);
                                break;
                            case CHARGING_SMART_PHONE_ONLY:
                                mBat.setError(false);
                                mText.setText(batteryPer ? mBat.getPercent() + ": " : getString(R.string.smartphone_only));
                                break;
                            case BAD:
                                mBat.setError(true);
                                mText.setText(R.string.error_unknown);
                                break;
                            default:
                                mBat.setError(false);
                                mBat.setCharging(true);
                                mText.setText(batteryPer ? mBat.getPercent() : "");
                        }
                    }
                }
            });
        }
    }

    /**
     * Delegate method is called, once an Image Frame from the Flir One is received
     * and starts the image rendering routine on different threads
     *
     * @param frame received from Flir One
     */
    @Override
    public void onFrameReceived(final Frame frame) {
        // Frames that arrive while paused are discarded rather than queued.
        if (!pause_img) {
            Log.d("MTuning", automaticTuning ? "True" : "False");
            // The MSX offset from the touch handler and the current emissivity are pushed to the
            // processor before each frame it renders.
            frameProcessorVisualImage.setMSXDistance((float) TouchHandler.getMsxOffset());
            frameProcessorVisualImage.setEmissivity(calibD.Emissivity);

            // Each processor gets its own new thread per frame; CLEAR_QUEUED drops frames still
            // waiting, so a slow processor skips frames instead of lagging behind.
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            frameProcessorDualView.processFrame(frame, FrameProcessor.QueuingOption.CLEAR_QUEUED);
                        }
                    }
            ).start();

            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            frameProcessorVisualImage.processFrame(frame, FrameProcessor.QueuingOption.CLEAR_QUEUED);
                            ((GLTextureView) findViewById(R.id.flirOneMSXView)).requestRender();
                        }
                    }
            ).start();
        }
    }

    //===========Respective Android-Lifecycle overrides

    @Override
    protected void onStart() {
        super.onStart();
        // When USB devices are supported, the no-camera screen is scheduled and then cancelled by
        // onDeviceConnected if a camera is found first.
        if (Device.getSupportedDeviceClasses(this).contains(FlirUsbDevice.class)) {
            triggerDeviceScreen();
        }

        // Starting discovery again while it is already running throws IllegalStateException, which
        // is ignored.
        try {
            // Start listening for a connected FLIR One Device.
            Device.startDiscovery(this, this);
        } catch (IllegalStateException e) {
            // it is fine if we already are in discovery mode
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            // Restart listening for a connected FLIR One Device.
            Device.startDiscovery(this, this);
        } catch (IllegalStateException e) {
            Log.e("PreviewActivity", "Somehow we've started discovery twice");
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Everything torn down in onPause is rebuilt here; loadInstance must come before initUnit
        // because initUnit checks the unit that loadInstance restores.
        initOrientation();
        TouchHandler.initGesture(this);

        // With init true, only the lock icons are redrawn for the current static state; the lock
        // is not toggled.
        changeLock(true);

        loadInstance();
        initUnit();
        initLayout();
        loadPalette(currentPal);

        ((GLTextureView) findViewById(R.id.flirOneMSXView)).onResume();

        // The stream stopped in onPause restarts for a device that is still known.
        if (flirOneDevice != null) {
            flirOneDevice.startFrameStream(this);
        }

        // The simulator is reopened on every resume while simulator mode is on, replacing any
        // earlier simulated device.
        if (ENABLE_SIM) {
            onClickCameraSimulator(null);
        }
    }

    @Override
    public void onFrameProcessed(final RenderedImage renderedImage) {
        // A snapshot waits for the next visible image. The flag is cleared before checking
        // permission, so a denied permission drops this shot, and the permission result toast asks
        // the user to shoot again.
        if (imageRequest) {
            if (renderedImage.imageType() == default_visible_type) {
                imageRequest = false;
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    SaveHandler.saveImgThread(this, renderedImage, frameProcessorVisualImage);
                } else {
                    //request permissions
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSION_WRITE_EXTERNAL);

                }
            }
        }

        // Visible images are shown only while the real view is not hidden; in the pro flavour a
        // pending live request also saves the unprocessed image as "-orig.png" next to the
        // snapshot path.
        if (renderedImage.imageType() == default_visible_type && !HIDDEN) {
            if (imageRequestLive && BuildConfig.FLAVOR.equals("pro")) {
                imageRequestLive = false;
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {

                    boolean saveOrig = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SettingsFragment.setting_format_real_color, true);

                    if (saveOrig && BuildConfig.FLAVOR.equals("pro")) {
                        SaveHandler.saveImgBitmap(this,
                                renderedImage.getBitmap(),
                                new File(SaveHandler.getPath(this) + "-orig.png"),
                                SaveHandler.TYPES.REALFOTO,
                                getRotation());
                    }
                }
            }


            // The view is updated on the UI thread; any failure there kills the process.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try  {
                        ((ImageView)findViewById(R.id.flirOneDualView1)).setImageBitmap(rotateBitmap(ROTATION,renderedImage.getBitmap()));
                    }
                    catch(Exception npe) {
                        Log.e(ERROR_LAYOUT,"This should not be triggered.",npe);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }

                }
            });

        } else if (renderedImage.imageType() == RenderedImage.ImageType.ThermalLinearFlux14BitImage) {
            // The thermal image is coloured on the calling thread, and only the finished bitmap is
            // handed to the UI thread.
            final Bitmap ownBmp = RenderAlgo.colorPixels(this, renderedImage.pixelData(), renderedImage.width(), renderedImage.height());

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // In MSX mode the thermal view is not updated, but filtering is still set
                        // on whatever drawable it holds.
                        if (MainActivity.getMode() == MODE_DUAL_VIEW) {
                            ((ImageView)findViewById(R.id.flirOneDualView2)).setImageBitmap(rotateBitmap(ROTATION,ownBmp));
                        }

                        ImageView v = ((ImageView)findViewById(R.id.flirOneDualView2));

                        Drawable d = v.getDrawable();
                        // Filtering is off while ENABLE_NEAREST_NEIGHBOUR is set, which it is
                        // unless the pro flavor has "setting_bicupic" enabled.
                        d.setFilterBitmap(!ENABLE_NEAREST_NEIGHBOUR);
                    }
                    catch (NullPointerException e) {
                        Log.e(ERROR_LAYOUT, "View flirOneDualView2 couldn't be found.",e);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
            });

        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Undoes the setup done in onResume; discovery restarts in onRestart or onStart.
        TouchHandler.deinitGesture();
        deinitOrientation();

        Device.stopDiscovery();
        ((GLTextureView) findViewById(R.id.flirOneMSXView)).onPause();

        // The device is kept, so onResume can restart its stream without a new connection.
        if (flirOneDevice != null) {
            flirOneDevice.stopFrameStream();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public CalibrationData getCalibD() {
        return calibD;
    }

    public boolean isEnableMax() {
        return enableMax;
    }

    public boolean isEnableMin() {
        return enableMin;
    }

    /**
     * Loads the palette into the bitmap view (android's imageview, not image view in this one)
     */
    private void loadPalette(Variables.ColorPalette pal) {
        // The palette resource is decoded by scanPal into ARGB values and drawn as a 1-pixel-wide
        // bitmap, one row per colour.
        int[] unscaledPal = FileScanners.scanPal(getResources().openRawResource(pal.getFileID()));

        Bitmap editBit = Bitmap.createBitmap(unscaledPal, 1, unscaledPal.length, Bitmap.Config.ARGB_8888);

        palette = new int[editBit.getWidth() * editBit.getHeight()];
        // Reads the pixels back, so the static palette holds the colours in resource order.
        editBit.getPixels(palette, 0, editBit.getWidth(), 0, 0, editBit.getWidth(), editBit.getHeight());

        // Reverses the colours for the palette view: with 256 entries, tmp[0] = palette[255] and
        // tmp[255] = palette[0].
        int[] tmp = new int[palette.length];

        int length = palette.length - 1;
        for (int i = 0; i < palette.length / 2; i++) {
            tmp[i] = palette[length - i];
            tmp[length - i] = palette[i];
        }
        // The SDK gets its own palette constant for the MSX image, and the choice is persisted.
        currentPal = pal;
        frameProcessorVisualImage.setImagePalette(currentPal.getFlirPal());

        mSharedPref.edit().putString(Variables.INSTANCE_SAVE_PAL, currentPal.name()).apply();

        // This method also runs on a worker thread from onItemSelected; setBitmapPalette posts the
        // view update to the UI thread.
        setBitmapPalette(tmp);
    }

    /**
     * Sets palette
     *
     * @param palette as array of ARGB colors
     */
    private void setBitmapPalette(int[] palette) {
        // Builds a 1-pixel-wide bitmap with one row per colour, stretched by the ImageView.
        final Bitmap rotateBmp = Bitmap.createBitmap(palette, 1, palette.length, Bitmap.Config.ARGB_8888);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (paletteView != null) {
                    paletteView.setImageBitmap(rotateBmp);
                } else {
                    Log.wtf(ERROR_LAYOUT, "Error while getting the palette view.");
                }
            }
        });

    }

    /**
     * Sets the palette view from an OpenCV mat, flipped vertically.
     *
     * @param pal openCV mat
     */
    public void setBitmapPalette(Mat pal) {
        // The target bitmap is fixed at 1x256, so only a 256-entry palette mat fits.
        final Bitmap bpal = Bitmap.createBitmap(1, 256, Bitmap.Config.ARGB_8888);

        // The flip is vertical and done in place, so the caller's mat is reversed too, and it is
        // released once drawn. matToBitmap needs the mat to be 1 column by 256 rows to match the
        // bitmap.
        Core.flip(pal, pal, 0);
        Utils.matToBitmap(pal, bpal);
        pal.release();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (paletteView != null) {
                    paletteView.setImageBitmap(bpal);
                } else {
                    Log.wtf(ERROR_LAYOUT, "Error while getting the palette view.");
                }
            }
        });
    }

    /**
     * Changes the current mode and adjust the layout with it / removes unnecessary layout items
     */
    private void changeMode() {
        // Toggles between the two modes; switching into MSX first centres the finder view in the
        // image container.
        switch (mode) {
            case MODE_MSX:
                mode = MODE_DUAL_VIEW;
                break;
            case MODE_DUAL_VIEW:
                View container = findViewById(R.id.percentLayout);

                if (container != null) {
                    // Example: a 1000x800 container with a 100x100 finder places it at x 450, y
                    // 350.
                    TouchHandler.getFinderView().setX(container.getWidth() / 2 - TouchHandler.getFinderView().getWidth() / 2);
                    TouchHandler.getFinderView().setY(container.getHeight() / 2 - TouchHandler.getFinderView().getHeight() / 2);
                } else {
                    Log.e(ERROR_LAYOUT, "Error while getting percent Layout : changeMode()");
                }
                mode = MODE_MSX;
                break;
            default:
                break;
        }
        // Resets alpha to fully opaque and shows the GL view only in MSX mode.
        findViewById(R.id.flirOneMSXView).setAlpha(1);
        findViewById(R.id.flirOneMSXView).setVisibility(mode == MODE_DUAL_VIEW ? View.GONE : View.VISIBLE);
    }

    /**
     * The <see cref="button:btnPaletteLockFull"> View.OnClickListener
     *
     * @param mView the View (the button), that is clicked
     */
    public void changeLock(View mView) {
        // Called from the layout's click binding and always toggles, unlike the init call in
        // onResume.
        changeLock(false);
    }

    private void changeLock(boolean init) {
        if (!init) {
            if (locked) {
                // The processor's lock is set to the new state before the flag flips, so the two
                // stay in step.
                frameProcessorVisualImage.setPaletteLocked(false); // unlock
            } else {
                frameProcessorVisualImage.setPaletteLocked(true); // lock
            }
            locked = !locked; // toggle the lock status
        }
        try {
            ImageView mPS = (ImageView) findViewById(R.id.lockPaletteSmall);
            if (mPS != null) {

                mPS.setImageResource(locked ? R.drawable.ic_palette_lock_small : R.drawable.ic_palette_unlock_small
                );
            }

            ImageView mPF = (ImageView) findViewById(R.id.lockPaletteFull);
            if (mPF != null) {
                mPF.setImageResource(locked ? R.drawable.ic_palette_lock_30dp : R.drawable.ic_palette_unlock_30dp
                );
            }
        } catch (Exception e) {
            Log.e(ERROR_LAYOUT, "Error while assigning the right [un]lock icons.");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        int uiOptions;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(8);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                View decorView = getWindow().getDecorView();

                // Immersive sticky mode hides the status and navigation bars; they reappear
                // briefly after an edge swipe and hide again on their own.
                uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN;
                decorView.setSystemUiVisibility(uiOptions);
            }
        } catch (NullPointerException e) {
            Log.wtf("OH MY FORD", "HIS FORDSHIP, NOW EVEN THE SYSTEM IS ON SOMA.", e);
        }

    }

    //=========================== View Listeners

    /**
     * The <see cref="button:btnMore"> View.OnClickListener
     *
     * @param mView the View (the button), that is clicked
     */
    public void onClickMore(View mView) {
        // Direction 1 expands the big options panel from the centre of the clicked button.
        revealAnimationOptions(mView, findViewById(R.id.bigOptionsView), 1);
    }

    /**
     * Starts a manual tuning of the connected camera.
     *
     * @param mView the View (the button), that is clicked
     */
    public void onClickTuning(View mView) {
        if (flirOneDevice != null) {
            // Manual tuning needs a connected device; without one the click does nothing.
            flirOneDevice.performTuning();
        }
    }

    public void onClickTuningInfo(View mView) {
        // Hides the clicked info view itself.
        mView.setVisibility(View.GONE);
    }

    /**
     * The <see cref="button:btnPaletteChooser"> View.OnClickListener
     *
     * @param mView the View (the button), that is clicked
     */
    public void onClickPaletteChooser(View mView) {
        // The chooser lists every palette with the current one preselected; the result comes back
        // through onItemSelected.
        ChooserDialog<Variables.ColorPalette> newFragment = new ChooserDialog<>();
        newFragment.generalClass = Variables.ColorPalette.class;
        newFragment.CURRENT_ITEM = Arrays.asList(Variables.ColorPalette.values()).indexOf(currentPal);

        newFragment.show(getFragmentManager(), "palettes");
    }

    /**
     * The <see cref="button:btnNoiseFilter"> View.OnClickListener
     *
     * @param mView the View (the button), that is clicked
     */
    public void onClickNoiseFilter(View mView) {
        // Only the pro flavour toggles the filter, persists it, and updates the icon.
        if (BuildConfig.FLAVOR.equals("pro")) {
            noiseRedOn = !noiseRedOn;
            mSharedPref.edit().putBoolean(Variables.INSTANCE_SAVE_NOISE_ON, noiseRedOn).apply();
            setNoiseFilterView();
        }
    }

    private void setNoiseFilterView() {
        // Picks the on or off icon and tints it white.
        int i = noiseRedOn ? R.drawable.ic_noise_on_black_30dp : R.drawable.ic_noise_off_black_30dp;
        ImageView nFS = (ImageView) findViewById(R.id.noiseFilter);
        if (nFS != null) {
            nFS.setImageResource(i);
            nFS.setColorFilter(Color.rgb(255, 255, 255));
        }
    }

    /**
     * The <see cref="button:btnOptions"> View.OnClickListener
     *
     * @param mView the View (the button), that is clicked
     */
    public void onClickOptions(View mView) {
        Intent mIntent = new Intent(this, PreferenceActivity.class);
        startActivity(mIntent);

    }

    /**
     * The <see cref="button:unit_button"> View.OnClickListener
     *
     * @param mView the View (the button), that is clicked
     */
    public void onClickUnit(View mView) {
        // switch to the next favourite unit, wrapping around at the end of the list
        int i = favUnits.indexOf(currentUnit);
        // Moves to the next favourite, wrapping around: with [C, K, F] and F current, index 2 + 1
        // = 3, and 3 % 3 = 0 selects C.
        setUnit(favUnits.get((i + 1) % favUnits.size()));
    }

    /**
     * The <see cref="button:btnMin"> View.OnClickListener
     *
     * @param mView the View (the button), that is clicked
     */
    public void onClickMin(View mView) {
        // Minimum markers can be toggled only outside MSX mode and only in the pro flavour; the
        // state is persisted.
        if (MainActivity.getMode() != MainActivity.MODE_MSX && BuildConfig.FLAVOR.equals("pro")) {
            enableMin = !enableMin;
            mSharedPref.edit().putBoolean(Variables.INSTANCE_SAVE_MIN, enableMin).apply();
        }
    }

    /**
     * The <see cref="button:btnMax"> View.OnClickListener
     *
     * @param mView the View (the button), that is clicked
     */
    public void onClickMax(View mView) {
        // Same rules as onClickMin, for the maximum marker.
        if (MainActivity.getMode() != MainActivity.MODE_MSX && BuildConfig.FLAVOR.equals("pro")) {
            enableMax = !enableMax;
            mSharedPref.edit().putBoolean(Variables.INSTANCE_SAVE_MAX, enableMax).apply();
        }
    }

    /**
     * The <see cref="button:btnSnap"> View.OnClickListener
     *
     * @param mView the View (the button), that is clicked
     */
    public void onClickSnap(View mView) {
        // Sets both flags: one for the processed snapshot and one for the live original, each
        // consumed by onFrameProcessed on the next visible image.
        imageRequest = true;
        imageRequestLive = true;
    }

    /**
     * The <see cref="button:btnSwitch"> View.OnClickListener
     *
     * @param mView the View (the button), that is clicked
     */
    public void onClickSwitch(View mView) {
        changeMode();
    }

    /**
     * The <see cref="button:nd_transm"> View.OnClickListener
     *
     * @param mView the View (the button), that is clicked
     */
    public void onClickND(View mView) {
        // Toggles the ND filter only in memory; the preference read in onDeviceConnected is not
        // changed.
        calibD.ND_on = !calibD.ND_on;
        if (mView instanceof ImageView) {
            ImageView iView = (ImageView) mView;
            iView.setImageResource(calibD.ND_on ? R.drawable.ic_nd_black_40dp : R.drawable.ic_no_nd_black_40dp);
        }
    }

    /**
     * The <see cref="button:flir_direct_view"> View.OnClickListener
     *
     * @param mView the View (the button), that is clicked
     */
    public void onClickFlirDirect(View mView) {
        // The launch intent is null when the com.flir.viewer package is not installed, which is
        // reported with a toast.
        Intent i = getPackageManager().getLaunchIntentForPackage("com.flir.viewer");

        if (i == null) {
            Toast.makeText(getApplicationContext(), "Flir Tools app is not installed", Toast.LENGTH_LONG).show();
            Log.e("Flir Tools", "Flir Tools App not installed");
        } else {
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(i);
        }
    }

    /**
     * The <see cref="button:btnFinder"> View.OnClickListener
     *
     * @param mView the View (the button), that is clicked
     */
    public void onClickFinder(View mView) {
        if (TouchHandler.getFinderView() != null) {
            // Returns the finder to its default place before toggling between visible and
            // invisible.
            TouchHandler.resetFinderView();

            if (TouchHandler.getFinderView().getVisibility() == View.VISIBLE) {
                TouchHandler.getFinderView().setVisibility(View.INVISIBLE);
            } else {
                TouchHandler.getFinderView().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens a simulated device playing the bundled sample frames.
     *
     * @param mView the View (the button), that is clicked
     */
    public void onClickCameraSimulator(View mView) {
        try {
            // Plays the bundled sample frames as a simulated device.
            flirOneDevice = new SimulatedDevice(this,
                    this, getResources().openRawResource(R.raw.sampleframes),
                    100);
        } catch (IOException e) {
            Log.e("_onResume: Simulated", "Sample Frames import failed.");
        } catch (Exception e) {
            Log.e("_onResume: Simulated", "Simulated Device couldn't be opened.");
        }
        // The flag keeps simulator mode through later resumes and makes getRotation return 0.
        ENABLE_SIM = true;
    }

    /**
     * Is called when the gallery button in the layout is clicked
     *
     * @param view the button
     */
    public
    @SuppressWarnings("unused")
    void onGalleryClick(View view) {
        // Opens the gallery of saved images.
        Intent intent = new Intent(this, Gallery.class);
        startActivity(intent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyEvent = event.getKeyCode();
        // With the volume setting on (the default), both volume keys take a snapshot; key-down and
        // key-up both arrive here, and setting the flags twice has no extra effect.
        if ((keyEvent == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyEvent == KeyEvent.KEYCODE_VOLUME_UP)
                && mSharedPref.getBoolean(SettingsFragment.setting_use_volume, true)) {
            onClickSnap(null);
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    //==========MISC METHODS

    /**
     * Sets the unit in the application and its name in the unit button
     *
     * @param u the unit to be set in the application
     */
    private void setUnit(Variables.Units u) {
        // Updates the button label and persists the unit; the unit does not need to be among the
        // favourites.
        currentUnit = u;
        mUnitButton.setText(u.getUnit());
        mSharedPref.edit()
                .putString(Variables.INSTANCE_SAVE_UNIT, currentUnit.name())
                .apply();
    }

    @Override
    public <T extends Enum<T>> void onItemSelected(final int item, final Class<T> enumClass) {

        // Tells the chooser results apart by enum simple name. The item is an index into
        // getEnumConstants, which matches the values() index used for CURRENT_ITEM. Palette
        // loading runs on a worker thread after resetting the gamma.
        if (enumClass.getSimpleName().equals("ColorPalette")) {
            TouchHandler.resetGammaVal();
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            loadPalette((Variables.ColorPalette) enumClass.getEnumConstants()[item]);
                        }
                    }
            ).start();
        } else if (enumClass.getSimpleName().equals("Units")) {
            setUnit((Variables.Units) enumClass.getEnumConstants()[item]);
        }
    }

    public void showCustomToast(final String text, final long time) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The message view and the timer Handler are fetched lazily on first use and then
                // reused.
                if (customToast == null) {
                    customToast = findViewById(R.id.message);
                }
                if (messageTimer == null) {
                    messageTimer = new Handler();
                }
                try {
                    final TextView customToastText = ((TextView) findViewById(R.id.messageText));
                    customToastText.setText(text);
                    customToast.setVisibility(View.VISIBLE);
                    // Cancels the pending hide of an earlier message, so the newest text stays for
                    // its full time: two 3000 ms messages 1 s apart hide 3 s after the second.
                    messageTimer.removeCallbacksAndMessages(null);
                    messageTimer.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    customToast.setVisibility(View.GONE);
                                    customToastText.setText("");
                                }
                            },
                            time
                    );
                } catch (NullPointerException e) {
                    Log.e(ERROR_LAYOUT, "Error during showing a custom toast.", e);
                }
            }
        });

    }

    private void revealAnimationOptions(@NonNull View sOView, @NonNull final View bOView, final int dir) {

        // dir 1 opens the big panel and dir 0 closes it. The circle is centred on the small
        // button's centre relative to the big panel, and the radius reaches the panel's
        // bottom-right corner.
        CDIR = dir;
        int[] realC = new int[2];
        int[] coreC = new int[2];

        sOView.getLocationInWindow(realC);
        bOView.getLocationInWindow(coreC);
        // centre of the small options view relative to the big options view
        int cx = (realC[0] - coreC[0]) + sOView.getWidth() / 2;
        int cy = (realC[1] - coreC[1]) + sOView.getHeight() / 2;
        // Example: small view at (900,100) sized 100x100, big panel at (0,0) sized 1000x800, gives
        // cx 950, cy 150 and a radius of hypot(50, 650), about 651.9.
        float finalRadius = (float) Math.hypot(bOView.getWidth() - cx, bOView.getHeight() - cy);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Animator anim;

            // The start radius (1 - dir) * r and end radius dir * r give 0 to r when opening and r
            // to 0 when closing.
            anim = ViewAnimationUtils.createCircularReveal(bOView,
                    cx,
                    cy,
                    (1 - dir) * finalRadius,
                    dir * finalRadius);
            // Opening shows the panel at once so the reveal is visible; closing hides it only in
            // the end listener, and only if no opening was requested meanwhile.
            if (dir == 1) {
                bOView.setVisibility(View.VISIBLE);
                sOView.setVisibility(View.INVISIBLE);
            } else if (dir == 0) {
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // hide only after the animation ended and no reveal was started meanwhile
                        if (CDIR == 0) {
                            bOView.setVisibility(View.INVISIBLE);
                            sOView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
            anim.setDuration(500);
            anim.start();

        } else {
            // Before Lollipop there is no circular reveal, so visibility is switched at once.
            switch (dir) {
                case 0:
                    bOView.setVisibility(View.INVISIBLE);
                    sOView.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    bOView.setVisibility(View.VISIBLE);
                    sOView.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Both permission requests use this code, so only the first result decides which message
        // appears.
        switch (requestCode) {
            case MY_PERMISSION_WRITE_EXTERNAL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showCustomToast(getString(R.string.saved_reshoot), 3 * 1000);
                } else {
                    showCustomToast(getString(R.string.saved_permission_denied), 3 * 1000);
                }
            }
            break;

        }
    }
}
