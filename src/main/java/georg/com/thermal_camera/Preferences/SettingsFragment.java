/*
 * Builds the settings screen from the default_preferences XML and wires behaviour onto its entries
 * by key. Numeric text entries get a summary with their unit and a change listener that rejects
 * non-numbers and out-of-range values before they are saved. The ND transmission entry is enabled
 * only while its switch is on, both at load and on every toggle. The remaining entries get click
 * actions that open mail, web, store or share intents, or fixed summaries such as the version.
 */
package georg.com.thermal_camera.Preferences;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.Toast;

import georg.com.LayoutHider;
import georg.com.thermal_camera.BuildConfig;
import georg.com.thermal_camera.R;

public class SettingsFragment extends PreferenceFragment {

    // constants
    public static final String setting_formats_screen = "setting_format_screen";
    /**
     * Keys used with findPreference below. Entries looked up without a null check must exist under
     * these keys in the loaded XML.
     */
    public static final String setting_format_therm_1 = "setting_format_therm_1";
    public static final String setting_format_therm_2 = "setting_format_therm_2";
    public static final String setting_format_real_color = "setting_format_real_color";
    public static final String setting_rotation = "setting_rotation";
    public static final String setting_sharpening = "setting_sharpening";
    public static final String setting_bicupic = "setting_bicupic";
    public static final String setting_shoot_sound = "setting_shoot_sound";
    public static final String setting_hide_real = "setting_hide_real";
    public static final String settings_format_therm_1_hide_all = "settings_format_therm_1_hide_all";
    public static final String setting_use_volume = "setting_use_volume";
    public static final String setting_fav_units = "setting_fav_units";
    public static final String setting_save_flir_tools = "setting_save_flir_tools";
    public static final String setting_default_emissivity = "setting_default_emissivity";
    public static final String setting_default_ambient_temp = "setting_default_ambient_temp";
    public static final String setting_default_obj_distance = "setting_default_obj_distance";
    public static final String setting_default_nd_transmission = "setting_default_nd_transmission";
    public static final String setting_battery_percent = "setting_battery_percent";
    public static final String setting_flir_approved = "flir_approved";
    public static final String settings_show_connect_screen = "settings_show_connect_screen";
    public static final String setting_version = "version";
    public static final String setting_feedback = "feedback";
    public static final String setting_manual = "manual";
    public static final String setting_privacy_policy = "privacy_policy";
    public static final String setting_rate_us = "rate_us";
    public static final String setting_share = "share";


    /**
     * The stored boolean of this switch decides whether the ND transmission field is editable.
     */
    public static final String setting_switch_nd_filter = "setting_switch_nd_transmission";
    public static final String setting_category_nd_filter = "setting_category_nd_filter";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findPreference call, which only finds entries already added.
        addPreferencesFromResource(R.xml.default_preferences);

        LayoutHider.do_preference(getPreferenceScreen());

        // setting a summary text for the apps external storage location
        Preference pref = findPreference(setting_save_flir_tools);
        // Only a display text: the external storage root followed by /FLIR.
        pref.setSummary(Environment.getExternalStorageDirectory().toString() + "/FLIR");
        // summarize the "emissivity" edit text field correctly
        // as well as checking for valid inputs

        EditTextPreference textPrefEm = (EditTextPreference) findPreference(setting_default_emissivity);
        // Emissivity accepts 0 to 100 and is shown with a percent sign.
        initEditTextPref(textPrefEm, true, "%", "", 0, 100);


        EditTextPreference textPrefAT = (EditTextPreference) findPreference(setting_default_ambient_temp);
        // Ambient temperature and object distance only have a lower bound of 0. No upper limit is
        // checked.
        initEditTextPref(textPrefAT, true, "K", "", 0, null);

        EditTextPreference textPrefOD = (EditTextPreference) findPreference(setting_default_obj_distance);
        initEditTextPref(textPrefOD, true, "m", "", 0, null);

        EditTextPreference textPrefND = (EditTextPreference) findPreference(setting_default_nd_transmission);
        // The ND entries are null-checked, so the XML may leave them out.
        if (textPrefND != null) {
            initEditTextPref(textPrefND, true, "%", "  (T1\u2074 = \u03c4 * T0\u2074)", 0, 100);
            // Read from the stored switch value, which is false when never set, so the field
            // starts disabled.
            textPrefND.setEnabled(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean
                    (setting_switch_nd_filter,false));
        }

        SwitchPreference switchPreND = (SwitchPreference) findPreference(setting_switch_nd_filter);
        if (switchPreND != null) {
            switchPreND.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A SwitchPreference hands over its new state as a Boolean. Returning true
                    // lets the switch store it while the field follows at once.
                    boolean isEnabled = (boolean) newValue;
                    // access the "ND Transmission" field
                    findPreference(setting_default_nd_transmission).setEnabled(isEnabled);

                    return true;
                }
            });
        }

        // display the version number
        findPreference(setting_version).setSummary(BuildConfig.VERSION_NAME + " - " + BuildConfig.VERSION_CODE + " | " + BuildConfig.BUILD_TYPE);


        // Without an app for the mailto link, startActivity throws ActivityNotFoundException,
        // which is caught here and shown as a toast.
        findPreference(setting_feedback).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                try {
                    startActivity(
                            new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("mailto:feedback@app-support.example?subject=Feedback to 'Thermal Camera'"))
                    );
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), R.string.options_report_error, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        findPreference(setting_manual).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://docs.app-site.example/manualA/")));
                return true;
            }
        });

        findPreference(setting_privacy_policy).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://docs.app-site.example/privacy_policy.html")));
                return false;
            }
        });

        // Tries the store app's market link first and falls back to the web page when no app
        // handles it.
        findPreference(setting_rate_us).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=APP_ID_PLACEHOLDER")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=APP_ID_PLACEHOLDER")));
                }
                return true;
            }
        });


        findPreference(setting_share).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Sends plain text through a chooser, so the user picks the target app.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text) + "APP_ID_PLACEHOLDER");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.options_share)));
                return true;
            }
        });

        // Gives the approved entry a custom layout instead of the default preference row.
        findPreference(setting_flir_approved).setLayoutResource(R.layout.flir_approved_logo_pref);
    }

    /**
     * Sets the initial summary and attaches validation and select-on-click to one numeric entry.
     * min and max may be null for no bound. The initial summary keeps only the digits, dots and
     * commas of the stored text, so a stored "-5" with unit "K" shows "5K".
     */
    private void initEditTextPref(final EditTextPreference etp, boolean summary, final String unit,
                                  String extra, final Integer min, final Integer max) {
        if (summary)
            etp.setSummary(etp.getText().replaceAll("[^\\.,\\d]", "") + unit + extra);
        etp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The text is checked as it is saved: a minus sign reaches the bound check below.
                String text = newValue.toString();
                Double d;
                try {
                    // Letters or an empty text such as "0.95abc" or "" throw here and are
                    // rejected, and so does "0,95".
                    if (!text.matches("-?[\\.\\d]+"))
                        throw new NumberFormatException(text);
                    // The pattern still lets through texts like "1.2.3", which Double.valueOf then
                    // rejects with the same exception.
                    d = Double.valueOf(text);
                } catch (NumberFormatException e) {
                    // input without a parsable number is not saved
                    return false;
                }

                // if the input is out of bounds set, don't save it and inform the user
                if (((max != null) && d > max) || ((min != null) && d < min)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    String message;
                    // Example: 150 for emissivity gives "Your value must be between: 0 % and 100
                    // %". -5 for ambient temperature, which has no max, gives "Your value must be
                    // higher than 0 K".
                    if (max != null && min != null) {
                        message = "between: " + String.valueOf(min) + " " + unit
                                + " and " + String.valueOf(max) + " " + unit;
                    } else if (max != null) {
                        message = "lower than " + String.valueOf(max) + " " + unit;
                    } else {
                        message = "higher than " + String.valueOf(min) + " " + unit;
                    }
                    message = "Your value must be " + message;
                    builder.setMessage(message)
                            .setTitle("Your input couldn't be saved");

                    builder.create().show();

                    // false keeps the old value stored and the summary unchanged.
                    return false;
                }

                // Accepted text goes into the summary as typed, minus sign included, unlike the
                // filtered initial summary.
                if (summary)
                    etp.setSummary(text + unit + extra);
                return true;
            }
        });
        etp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Selects the numeric part of the stored text in the edit box so that typing
                // replaces it. Its length counts only digits, dots and commas, so "25" selects two
                // characters.
                etp.getEditText().setSelection(0, etp.getText().replaceAll("[^\\.,\\d]", "").length());
                return true;
            }
        });
    }
}
