/*
 * CameraScreenTest drives the camera screen through the AppTest helpers, each test starting with
 * the static state a fresh process has. Most tests start the simulated camera and wait for frames
 * before checking what the screen shows. Timing checks advance the main looper's clock with idle,
 * while streaming checks also need wall-clock time for the camera's worker threads. Calibration
 * tests put camera resource text into the SDK's FrameProcessor static before the simulated camera
 * starts.
 */
package georg.com.thermal_camera;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.flir.flironesdk.Device;
import com.flir.flironesdk.FrameProcessor;

import georg.com.thermal_camera.SplashScreen.SplashScreen;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CameraScreenTest extends AppTest {

    @Test
    public void job01_startRemovesLiteViewsAsksPermissionsAndShowsSplash() {
        start();
        // These views are absent after start, while percentLayout remains.
        assertNull(activity.findViewById(R.id.noiseFilter));
        assertNull(activity.findViewById(R.id.gallery));
        assertNull(activity.findViewById(R.id.tuneText));
        assertNotNull(activity.findViewById(R.id.percentLayout));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // containsAll lets the request hold further permissions besides these two.
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)));
        // The splash screen is the next activity the camera screen starts.
        Intent splash = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
    }

    @Test
    public void job03_noCameraScreenAfter200msAndAgainAfterDisconnect() throws Exception {
        start();
        // At 150 ms of looper time the notice is still hidden, and by 250 ms it shows, so its
        // delay lies between the two.
        idle(150);
        assertEquals(View.GONE, visibility(R.id.noCameraView));
        idle(100);
        assertEquals(View.VISIBLE, visibility(R.id.noCameraView));

        click(R.id.camera_simulator);
        // idle(0) runs the tasks already posted without moving the clock.
        idle(0);
        assertEquals(View.GONE, visibility(R.id.noCameraView));
        activity.onDeviceDisconnected(null);
        // After a disconnect the notice returns once the same delay has passed.
        idle(250);
        assertEquals(View.VISIBLE, visibility(R.id.noCameraView));
    }

    @Test
    public void job04_simulatedCameraConnectsAndStreams() throws Exception {
        startStreaming();
        assertEquals(View.GONE, visibility(R.id.noCameraView));
        Bitmap first = image(R.id.flirOneDualView2);
        // A different bitmap object means a second frame arrived. Each frame is 80 by 60 pixels.
        waitFor(() -> image(R.id.flirOneDualView2) != first);
        assertEquals(80, image(R.id.flirOneDualView2).getWidth());
        assertEquals(60, image(R.id.flirOneDualView2).getHeight());
    }

    @Test
    public void job06_minAndMaxShowTheScenesColdestAndHottest() throws Exception {
        startStreaming();
        // The recording holds a 15 °C corner and a warm spot of about 40 °C.
        assertEquals(15f, degrees(text(R.id.minTextVal)), 1f);
        assertEquals(40f, degrees(text(R.id.maxTextVal)), 2f);
        assertTrue(text(R.id.maxTextVal).endsWith("°C"));
    }

    @Test
    public void job11_finderTogglesMovesRecentresAndReads() throws Exception {
        startStreaming();
        View finder = activity.findViewById(R.id.finder);
        View container = activity.findViewById(R.id.percentLayout);
        // The reading is waited for because it arrives after the first frame.
        waitFor(() -> text(R.id.finder_tmp_view).endsWith("°C"));
        // Centre of the recording: about 20 to 24 °C unless the warm spot passes.
        assertTrue(degrees(text(R.id.finder_tmp_view)) > 15);

        click(R.id.finder_button);
        // Toggling uses INVISIBLE rather than GONE, so the finder keeps its place in the layout.
        assertEquals(View.INVISIBLE, finder.getVisibility());
        click(R.id.finder_button);
        assertEquals(View.VISIBLE, finder.getVisibility());

        // The image lies 50 px below the top of the screen; the finger moves in screen coordinates.
        ((View) container.getParent()).setPadding(0, 50, 0, 0);
        idle(20);
        View screen = activity.getWindow().getDecorView();
        int[] at = new int[2];
        finder.getLocationOnScreen(at);
        long t = SystemClock.uptimeMillis();
        // The down lands 5 px inside the finder's top-left corner, so the finder takes the touch.
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40, 80, 0));
        idle(20);
        assertEquals(40 - finder.getWidth() / 2, finder.getX(), 1);
        assertEquals(30 - finder.getHeight() / 2, finder.getY(), 1);

        // The finder tells a double press by the wall clock.
        Thread.sleep(600);
        t = SystemClock.uptimeMillis();
        finder.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 30, 0));
        assertEquals(40 - finder.getWidth() / 2, finder.getX(), 1);
        // The two downs are dispatched back to back in wall-clock time, so this counts as a double
        // press and centres the finder horizontally in the container. A single down, checked just
        // above, leaves the finder where it was.
        finder.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 40, 30, 0));
        assertEquals(container.getWidth() / 2 - finder.getWidth() / 2, finder.getX(), 1);

        // Off the image there is no reading.
        finder.setX(container.getWidth() * 2);
        waitFor(() -> text(R.id.finder_tmp_view).equals("NaN"));
    }

    @Test
    public void job13_switchBetweenDualAndMsxView() {
        start();
        click(R.id.switch_view);
        assertEquals(View.VISIBLE, visibility(R.id.flirOneMSXView));
        // getMode reads the static mode, which AppTest resets to dual view before each test.
        assertEquals(MainActivity.MODE_MSX, MainActivity.getMode());
        click(R.id.switch_view);
        assertEquals(View.GONE, visibility(R.id.flirOneMSXView));
    }

    @Test
    public void job15_tuningShowsTheSpinnerWhileItRuns() throws Exception {
        startStreaming();
        click(R.id.tuningTrigger);
        idle(0);
        assertEquals(View.VISIBLE, visibility(R.id.tuningSpinnerView));
        // 1100 ms of looper time is enough for tuning to end and the spinner to hide.
        idle(1100);
        assertEquals(View.GONE, visibility(R.id.tuningSpinnerView));
    }

    @Test
    public void job16_batteryIconAndTextFollowTheDevice() throws Exception {
        // The preference is written before start so the activity sees it as it comes up. It makes
        // the text show the percentage, here with a trailing space.
        prefs().edit().putBoolean("setting_battery_percent", true).commit();
        startStreaming();
        // The simulated camera reports a full battery, not charging.
        assertEquals(R.drawable.ic_battery_full_black_30dp, drawableRes(R.id.battery_icon));
        assertEquals("100% ", text(R.id.battery_error_text));

        // A heat fault replaces the percentage with an error text and switches to the
        // unknown-battery icon.
        activity.onBatteryChargingStateReceived(Device.BatteryChargingState.FAULT_HEAT);
        idle(0);
        assertEquals(activity.getString(R.string.error_heat), text(R.id.battery_error_text));
        assertEquals(R.drawable.ic_battery_unknown_black_24dp, drawableRes(R.id.battery_icon));

        // The percentage is sent before the charging state, and the icon checked next reflects
        // both: 30 % while charging.
        activity.onBatteryPercentageReceived((byte) 30);
        activity.onBatteryChargingStateReceived(Device.BatteryChargingState.CHARGING);
        idle(0);
        assertEquals(R.drawable.ic_battery_charging_30_black_30dp, drawableRes(R.id.battery_icon));
        assertEquals("30% ", text(R.id.battery_error_text));
    }

    @Test
    public void job20_optionsPanelOpensAndAnyTouchClosesIt() {
        start();
        click(R.id.smallOptionsView);
        assertEquals(View.VISIBLE, visibility(R.id.bigOptionsView));
        assertEquals(View.INVISIBLE, visibility(R.id.smallOptionsView));

        long t = SystemClock.uptimeMillis();
        // A down anywhere on the screen, here at (100, 100), closes the panel. 600 ms lets that
        // finish before the check.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        idle(600);
        assertEquals(View.INVISIBLE, visibility(R.id.bigOptionsView));
        assertEquals(View.VISIBLE, visibility(R.id.smallOptionsView));
    }

    @Test
    public void job21_calibrationReadFromTheCameraFiles() throws Exception {
        // Two lines of camera resource text, one holding B and one holding J1.
        String rsc = "x.calib.extRBF.ds120C_weRB_apNOA_fiNOF_le.B double 1500.5\n"
                + "x.calib.extRBF.ds120C_weRB_apNOA_fiNOF_le.J1 double 0.5\n";
        setStatic(FrameProcessor.class, "cameraFiles", new byte[][]{rsc.getBytes(StandardCharsets.UTF_8)});
        start();
        click(R.id.camera_simulator);
        idle(0);
        // B equals the value on the B line. R2 and R1 are checked against exact values.
        assertEquals(1500.5f, activity.getCalibD().B, 0);
        assertEquals(2f, activity.getCalibD().R2, 0);
        assertEquals(18453.355f, activity.getCalibD().R1, 0);
    }

    @Test
    public void job21_withoutCameraFilesTheDefaultsStay() throws Exception {
        start();
        click(R.id.camera_simulator);
        idle(0);
        // With no camera files, B and R2 keep these starting values.
        assertEquals(1460.6f, activity.getCalibD().B, 0);
        assertEquals(0.013993904f, activity.getCalibD().R2, 0);
    }

    @Test
    public void job24_messageShowsForItsTimeThenHides() {
        start();
        activity.showCustomToast("Hello", 1000);
        idle(0);
        assertEquals(View.VISIBLE, visibility(R.id.message));
        assertEquals("Hello", text(R.id.messageText));
        // Exactly 1000 ms of looper time is enough for the message to hide.
        idle(1000);
        assertEquals(View.GONE, visibility(R.id.message));
    }
}
