/*
 * AppStart runs one scripted session of MainActivity under Robolectric with native graphics, so
 * the decor view can be drawn into a real bitmap. It grants whatever permissions the activity
 * asked for and advances the main looper past the no-camera delay. It then starts the simulated
 * camera and alternates wall-clock sleeps with looper idling so that frames arrive, and finally
 * prints the text views and saves the picture.
 */
package georg.com.thermal_camera;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, in its host Robolectric (not part of the plain test run):
 * mvn test -Dtest=AppStart
 * It does only what the host and the user do: starts the camera screen from the launcher intent,
 * answers the permission request with Allow, taps the simulated-camera button, lets the camera
 * stream, then prints the readings on the screen and writes a picture of it to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() carries the activity through create, start, resume and making it visible, so it
        // has asked for permissions by the time this returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity activity = controller.get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Null when the activity asked for nothing.
        if (request != null) {
            // The shadow application is granted the permissions first, so later permission checks
            // agree with the result delivered next.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            // Each requested permission gets PERMISSION_GRANTED, in the same order as the request.
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            System.out.println("Allowed: " + String.join(", ", request.requestedPermissions));
        }

        // 300 ms of looper time lies past the no-camera screen's delay, which the camera-screen
        // tests put between 150 and 250 ms; so the next line reports whether that screen appeared.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        View simulator = activity.findViewById(R.id.camera_simulator);
        System.out.println("No-camera screen shown: " + (activity.findViewById(R.id.noCameraView).getVisibility() == View.VISIBLE));
        simulator.performClick();

        // The camera's worker threads need real time, so the 3 s is wall-clock time. Each 50 ms
        // sleep lets them produce frames, and each idle runs what they posted on the main looper.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        System.out.println("min:    " + text(activity, R.id.minTextVal));
        System.out.println("max:    " + text(activity, R.id.maxTextVal));
        System.out.println("finder: " + text(activity, R.id.finder_tmp_view));

        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the process's working directory.
        File file = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
        // Takes the activity down in lifecycle order so its camera work stops before the test
        // ends.
        controller.pause().stop().destroy();
    }

    private static String text(MainActivity activity, int id) {
        // The cast fails if the id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
