package georg.com.thermal_camera.SplashScreen;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import georg.com.thermal_camera.R;

/**
 * Full-screen splash with the app's name, shown over the camera screen; it closes itself.
 */
public class SplashScreen extends AppCompatActivity {
    public static final int SPLASH_MILLIS = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, SPLASH_MILLIS);
    }
}
