/*
 * Removes optional views from the main activity layout and optional entries from the settings
 * screen, passing each view id or preference key to LayoutHiderMethods. The two static methods
 * share no state, so either can run alone once its view or screen exists.
 */
package georg.com;

import android.preference.PreferenceScreen;
import android.view.View;

import georg.com.flironetest_01.R;
import georg.com.thermal_camera.Handlers.LayoutHiderMethods;
import georg.com.thermal_camera.Preferences.SettingsFragment;

/**
 * For Lite app. hides certain features such as images and UI views etc.
 */
public class LayoutHider {
    public static void do_main_activity(View main){
        LayoutHiderMethods.removeView(main, R.id.noiseFilter);
        LayoutHiderMethods.removeView(main, R.id.gallery);
        LayoutHiderMethods.removeView(main,R.id.tuneText);
    }
    /**
     * Entries are named by the key constants held in SettingsFragment, so renaming one of those
     * keys changes what is removed here.
     */
    public static void do_preference(PreferenceScreen screen) {
        LayoutHiderMethods.removePreference(screen, SettingsFragment.setting_bicupic);
        LayoutHiderMethods.removePreference(screen, SettingsFragment.setting_formats_screen);
        LayoutHiderMethods.removePreference(screen, SettingsFragment.setting_hide_real);
        LayoutHiderMethods.removePreference(screen, SettingsFragment.setting_sharpening);
        LayoutHiderMethods.removePreference(screen, SettingsFragment.settings_show_connect_screen);
        LayoutHiderMethods.removePreference(screen, SettingsFragment.setting_category_nd_filter);
    }
}
