/*
 * Opens PreferenceActivity with Robolectric and drives its SettingsFragment as a user would,
 * tapping list rows and pressing dialog buttons. Each test then checks the stored shared
 * preferences, the summaries or the intents that were started. Some tests start the main activity
 * afterwards to see stored values take effect. The settings controller is kept in a field so that
 * closeSettings can pause, stop and destroy it after each test that opened it.
 */
package georg.com.thermal_camera;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;

import georg.com.thermal_camera.Common.Variables;
import georg.com.thermal_camera.Preferences.PreferenceActivity;
import georg.com.thermal_camera.Preferences.SettingsFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {
    /**
     * Null until openSettings runs, so closeSettings tears down only a screen that was opened.
     */
    private ActivityController<PreferenceActivity> settings;

    @After
    public void closeSettings() {
        if (settings != null) {
            settings.pause().stop().destroy();
        }
    }

    private PreferenceFragment openSettings() {
        // setup() runs create, start and resume; idle then runs queued work so the fragment is
        // attached before it is looked up in android.R.id.content.
        settings = Robolectric.buildActivity(PreferenceActivity.class).setup();
        idle(0);
        return (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference's row in the settings list. */
    private static void tap(PreferenceFragment fragment, String key) {
        Preference pref = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Rows are matched by identity against the adapter items, because the preference's
        // position in the list is not known in advance.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == pref) {
                list.performItemClick(null, i, i);
                idle(0);
                return;
            }
        }
        // Reached only when no row holds the preference.
        fail(key + " is not on the screen");
    }

    /** Types the value into the preference's dialog and presses OK. */
    private static void enter(PreferenceFragment fragment, String key, String value) {
        tap(fragment, key);
        // The tap opened the preference's edit dialog, the latest one Robolectric has seen. The
        // text goes into the preference's own EditText before OK, so the positive button reads it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditTextPreference) fragment.findPreference(key)).getEditText().setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private static void tapItem(ListView list, int position) {
        // A real row view is passed so that the list's choice mode toggles the checked state as a
        // user tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static Set<String> units(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    @Test
    public void job17_settingsScreenOpensWithLiteEntriesAndItsLinks() {
        start();
        // Clears earlier started intents so that the next one read comes from the options button.
        shadowOf(activity).clearNextStartedActivities();
        click(R.id.options);
        assertEquals(PreferenceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        PreferenceFragment fragment = openSettings();
        assertTrue(fragment instanceof SettingsFragment);
        // None of these keys may exist on this settings screen.
        for (String key : new String[]{"setting_bicupic", "setting_format_screen", "setting_hide_real",
                "setting_sharpening", "settings_show_connect_screen", "setting_category_nd_filter"}) {
            assertNull(key, fragment.findPreference(key));
        }
        assertEquals("3.0.0 - 22 | release", fragment.findPreference("version").getSummary());
        // The emissivity summary is the stored value with a percent sign: entering 80 stores "80"
        // and changes the summary to 80%.
        assertEquals("95%", fragment.findPreference("setting_default_emissivity").getSummary());
        enter(fragment, "setting_default_emissivity", "80");
        assertEquals("80", prefs().getString("setting_default_emissivity", ""));
        assertEquals("80%", fragment.findPreference("setting_default_emissivity").getSummary());

        tap(fragment, "feedback");
        // Each link row starts an intent from the settings activity: feedback a mailto address,
        // manual and privacy policy a view action, rate us a market link.
        assertEquals("mailto", shadowOf(settings.get()).getNextStartedActivity().getData().getScheme());
        tap(fragment, "manual");
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings.get()).getNextStartedActivity().getAction());
        tap(fragment, "privacy_policy");
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings.get()).getNextStartedActivity().getAction());
        tap(fragment, "rate_us");
        assertEquals("market", shadowOf(settings.get()).getNextStartedActivity().getData().getScheme());
        tap(fragment, "share");
        // Share starts a chooser, so the ACTION_SEND intent is read from the chooser's
        // EXTRA_INTENT extra.
        Intent share = shadowOf(settings.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.share_text)));
    }

    @Test
    public void numberFieldsRefuseOutOfRangeAndNonNumbers() {
        PreferenceFragment fragment = openSettings();
        // Above the bound and below it (a negative value) alike.
        for (String outOfRange : new String[]{"150", "-5"}) {
            // A rejected value shows the range message and leaves the default 95 stored.
            enter(fragment, "setting_default_emissivity", outOfRange);
            assertEquals("Your value must be between: 0 % and 100 %",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertEquals("95", prefs().getString("setting_default_emissivity", ""));
        }

        // Non-numeric text for the ambient temperature leaves 298 stored and the 298K summary.
        enter(fragment, "setting_default_ambient_temp", "warm");
        assertEquals("298", prefs().getString("setting_default_ambient_temp", ""));
        assertEquals("298K", fragment.findPreference("setting_default_ambient_temp").getSummary());
        // A number followed by letters is no number.
        enter(fragment, "setting_default_emissivity", "90abc");
        assertEquals("95", prefs().getString("setting_default_emissivity", ""));
        // Without an upper bound any size is taken.
        enter(fragment, "setting_default_obj_distance", "1000");
        assertEquals("1000m", fragment.findPreference("setting_default_obj_distance").getSummary());
    }

    @Test
    public void job10_favouriteUnitsChosenInSettingsAreWhatTheUnitButtonCycles() {
        PreferenceFragment fragment = openSettings();
        // The favourites start as C and K; ticking F and pressing OK adds it to the stored set.
        tap(fragment, "setting_fav_units");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        tapItem(dialog.getListView(), Variables.Units.F.ordinal());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(units("C", "K", "F"), prefs().getStringSet("setting_fav_units", null));

        // The main activity is started only now, so it reads the new favourites.
        start();
        Set<String> shown = new HashSet<>();
        String first = text(R.id.unit_button);
        // Three clicks pass through all three favourites and end on the first unit again, so the
        // cycle length equals the number of favourites.
        for (int i = 0; i < 3; i++) {
            click(R.id.unit_button);
            shown.add(text(R.id.unit_button));
        }
        assertEquals(units("°C", "K", "°F"), shown);
        assertEquals(first, text(R.id.unit_button));
    }

    @Test
    public void lastCheckedUnitStaysCheckedAndOnlyOkStores() {
        PreferenceFragment fragment = openSettings();
        tap(fragment, "setting_fav_units");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Unticking C and then K: the last tick is refused, so K stays checked and one item
        // remains.
        tapItem(list, Variables.Units.C.ordinal());
        tapItem(list, Variables.Units.K.ordinal());
        assertTrue(list.isItemChecked(Variables.Units.K.ordinal()));
        assertEquals(1, list.getCheckedItemCount());
        // Cancel drops the dialog's changes, so the stored set is still C and K.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(units("C", "K"), prefs().getStringSet("setting_fav_units", null));

        tap(fragment, "setting_fav_units");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Unticking only C and pressing OK stores K alone.
        tapItem(dialog.getListView(), Variables.Units.C.ordinal());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(units("K"), prefs().getStringSet("setting_fav_units", null));
    }

    @Test
    public void job18_settingsTakeEffectWhenTheCameraConnects() throws Exception {
        // The values are written before the camera connects, and commit makes them visible to the
        // activity started next.
        prefs().edit().putString("setting_default_emissivity", "50")
                .putString("setting_default_ambient_temp", "300")
                .putString("setting_default_obj_distance", "2")
                .putString("setting_rotation", "90")
                .putBoolean("settings_show_connect_screen", false)
                .commit();
        startStreaming();
        // Emissivity is stored as a percentage string, so 50 becomes 0.5; the ambient temperature
        // and the distance are used as given.
        assertEquals(0.5f, activity.getCalibD().Emissivity, 1e-6f);
        assertEquals(300f, activity.getCalibD().ReflectionTmp, 0);
        assertEquals(2f, activity.getCalibD().Distance, 0);
        assertEquals("Camera Detected", text(R.id.messageText));
        // Waiting 300 ms gives the no-camera view time to be hidden.
        idle(300);
        assertEquals(View.GONE, visibility(R.id.noCameraView));
        Bitmap rotated = image(R.id.flirOneDualView2);
        // With rotation 90 the thermal image's sides are swapped, giving 60 wide by 80 high.
        assertEquals(60, rotated.getWidth());
        assertEquals(80, rotated.getHeight());
    }

    @Test
    public void job19_flirToolsShortcutShownWhenInstalledAndLaunchesIt() {
        prefs().edit().putBoolean("setting_save_flir_tools", true).commit();
        // Registers the viewer package with an icon drawable and a launcher activity, so the
        // package manager can resolve both the shortcut icon and the launch intent.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo viewer = new PackageInfo();
        viewer.packageName = "com.flir.viewer";
        viewer.applicationInfo = new ApplicationInfo();
        viewer.applicationInfo.packageName = viewer.packageName;
        viewer.applicationInfo.icon = 1;
        packages.installPackage(viewer);
        packages.addDrawableResolution(viewer.packageName, 1, new BitmapDrawable(
                RuntimeEnvironment.getApplication().getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        ComponentName main = new ComponentName(viewer.packageName, "com.flir.viewer.Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);

        start();
        assertEquals(View.VISIBLE, visibility(R.id.flir_direct_view));
        shadowOf(activity).clearNextStartedActivities();
        click(R.id.flir_direct_view);
        // The click launches the viewer's launcher activity.
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void flirToolsNotInstalledIsReported() {
        prefs().edit().putBoolean("setting_save_flir_tools", true).commit();
        start();
        // With the setting on and no viewer installed, start reports this in a toast and hides the
        // shortcut. Calling the click handler directly still shows the not-installed toast.
        assertEquals(activity.getString(R.string.missing_flir_tools), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(R.id.flir_direct_view));
        activity.onClickFlirDirect(activity.findViewById(R.id.flir_direct_view));
        assertEquals("Flir Tools app is not installed", ShadowToast.getTextOfLatestToast());
    }
}
