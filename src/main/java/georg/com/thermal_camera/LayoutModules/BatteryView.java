/*
 * Shows a battery icon chosen from three inputs: an error flag, a charge level and a charging
 * flag. Each setter stores its input and calls onChange, which maps the current state to one
 * drawable and sets it on the view. setPercent first snaps the level to a multiple of ten.
 */
package georg.com.thermal_camera.LayoutModules;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import georg.com.thermal_camera.R;

public class BatteryView extends ImageView {

    private static final int ic_bat_error = R.drawable.ic_battery_unknown_black_24dp;
    /**
     * Fallback icon for any stored level that has no branch in onChange, such as 0 or anything
     * above 100.
     */
    private static final int ic_bat_prob = R.drawable.ic_battery_alert_black_30dp;

    // [not charging, charging]
    private static final int ic_bat_20[] = new int[]{R.drawable.ic_battery_20_black_30dp, R.drawable.ic_battery_charging_20_black_30dp};
    private static final int ic_bat_30[] = new int[]{R.drawable.ic_battery_30_black_30dp, R.drawable.ic_battery_charging_30_black_30dp};
    private static final int ic_bat_50[] = new int[]{R.drawable.ic_battery_50_black_30dp, R.drawable.ic_battery_charging_50_black_30dp};
    private static final int ic_bat_60[] = new int[]{R.drawable.ic_battery_60_black_30dp, R.drawable.ic_battery_charging_60_black_30dp};
    private static final int ic_bat_80[] = new int[]{R.drawable.ic_battery_80_black_30dp, R.drawable.ic_battery_charging_80_black_30dp};
    private static final int ic_bat_90[] = new int[]{R.drawable.ic_battery_90_black_30dp, R.drawable.ic_battery_charging_90_black_30dp};
    private static final int ic_bat_full[] = new int[]{R.drawable.ic_battery_full_black_30dp, R.drawable.ic_battery_charging_full_black_30dp};

    /**
     * These three fields together choose the icon; every setter redraws at once.
     */
    private boolean charging = false;
    private boolean error = false;
    private int percent = 0;

    /**
     * Outside the layout editor no image is set until a setter first runs.
     */
    public BatteryView(Context context, AttributeSet attrs) {
        super(context,attrs);

        // preview value for the layout editor
        if (isInEditMode())
            setPercent(10);
    }

    public void setCharging(boolean chargin) {
        charging = chargin;
        onChange();
    }

    /**
     * Returns the snapped level with a suffix, e.g. a reading of 47 is stored as 50 and returned
     * as "50% ".
     */
    public String getPercent() {
        return percent +"% ";
    }
    /**
     * Rounds half up to the nearest ten before storing: 44 gives 4.4, rounded to 4; 45 gives 4.5,
     * rounded to 5, so 50; 104 gives 10.4, so 100.
     */
    public void setPercent(int perc) {
        int roundPercent = Math.round(perc / 10f);
        // levels of 40 and 70 percent are ignored and keep the previous level
        if (roundPercent != 4 && roundPercent != 7) {
            percent = roundPercent * 10;
            onChange();
        }
    }

    public void setError(boolean err) {
        error = err;
        onChange();
    }

    private void onChange() {
        int cur = ic_bat_prob;
        // Index into the two-element icon arrays: 0 picks the plain icon, 1 the charging one.
        byte c = (byte) ((charging)?1:0);

        // An error hides the level and the charging state entirely.
        if (error) {
            cur = ic_bat_error;
        } else if (percent == 10) {
            cur = ic_bat_20[c];
        } else if (percent == 20) {
            cur = ic_bat_20[c];
        } else if (percent == 30) {
            cur = ic_bat_30[c];
        } else if (percent == 50) {
            cur = ic_bat_50[c];
        } else if (percent == 60) {
            cur = ic_bat_60[c];
        }  else if (percent == 80) {
            cur = ic_bat_80[c];
        } else if (percent == 90) {
            cur = ic_bat_90[c];
        } else if (percent == 100) {
            cur = ic_bat_full[c];
        }

        setImageResource(cur);
    }
}
