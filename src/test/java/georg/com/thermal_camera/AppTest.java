package georg.com.thermal_camera;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.flir.flironesdk.FrameProcessor;

import georg.com.thermal_camera.Common.Variables;
import georg.com.thermal_camera.Handlers.TouchHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the camera screen in Robolectric and drives it as a user would. The app keeps some
 * state in static fields, which outlive a test in Robolectric's shared class loader: they are
 * put back to the values a fresh process starts with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void freshProcess() throws Exception {
        setStatic(MainActivity.class, "mode", MainActivity.MODE_DUAL_VIEW);
        setStatic(MainActivity.class, "locked", false);
        setStatic(MainActivity.class, "currentUnit", Variables.Units.C);
        setStatic(MainActivity.class, "favUnits", Arrays.asList(Variables.Units.C, Variables.Units.K, Variables.Units.F));
        setStatic(TouchHandler.class, "gammaVal", 0.5f);
        setStatic(FrameProcessor.class, "cameraFiles", null);
        MainActivity.pause_img = false;
    }

    @After
    public void closeScreen() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    protected static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Starts the camera screen, taps the simulated-camera button and waits for the first images. */
    protected MainActivity startStreaming() throws Exception {
        start();
        click(R.id.camera_simulator);
        waitFor(() -> text(R.id.minTextVal).length() > 0 && image(R.id.flirOneDualView2) != null);
        return activity;
    }

    protected void click(int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected android.graphics.Bitmap image(int id) {
        ImageView view = activity.findViewById(id);
        return view.getDrawable() == null ? null
                : ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap();
    }

    protected int drawableRes(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    protected int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    protected static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Lets worker threads run and the main looper handle what they post, until done holds. */
    protected static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Lets the simulated camera stream for a while. */
    protected static void stream(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Reads a temperature text such as "14.9 °C". */
    protected static float degrees(String text) {
        return Float.parseFloat(text.substring(0, text.indexOf(' ')).replace(',', '.'));
    }
}
