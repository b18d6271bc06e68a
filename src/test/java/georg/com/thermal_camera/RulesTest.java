/*
 * Checks rules that need no camera stream: Units conversions from Kelvin and back, Variables.range
 * clamping, YCbCr to RGB, parsing of palette and calibration files by FileScanners, and the
 * drawable BatteryView picks. Only the calibration test starts the activity, because scanCalibRSC
 * writes into the activity's calibration data.
 */
package georg.com.thermal_camera;

import android.graphics.Color;

import georg.com.thermal_camera.Common.FileScanners;
import georg.com.thermal_camera.Common.Variables;
import georg.com.thermal_camera.LayoutModules.BatteryView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Unit conversion, colour conversion, file scanning and the battery icon.
 */
public class RulesTest extends AppTest {

    @Test
    public void unitConversionsMatchTheirDefinitionsAndUndoEachOther() {
        // Each value is 300 K converted. For example C = 300 - 273.15 = 26.85, F = 26.85 * 9/5 +
        // 32 = 80.33, and Ra = 300 * 9/5 = 540.
        assertEquals(300f, Variables.Units.K.calcValue(300f), 1e-4f);
        assertEquals(26.85f, Variables.Units.C.calcValue(300f), 1e-3f);
        assertEquals(80.33f, Variables.Units.F.calcValue(300f), 1e-3f);
        assertEquals(540f, Variables.Units.Ra.calcValue(300f), 1e-3f);
        assertEquals(109.725f, Variables.Units.De.calcValue(300f), 1e-3f);
        assertEquals(8.8605f, Variables.Units.N.calcValue(300f), 1e-3f);
        assertEquals(21.48f, Variables.Units.Re.calcValue(300f), 1e-3f);
        assertEquals(21.59625f, Variables.Units.Ro.calcValue(300f), 1e-3f);
        // Round trip: for every unit, calcValue2K must undo calcValue to within 1e-3 at 0 K,
        // 255.37 K, 300 K and 373.15 K.
        for (Variables.Units unit : Variables.Units.values()) {
            for (float kelvin : new float[]{0f, 255.37f, 300f, 373.15f}) {
                assertEquals(unit.name(), kelvin, unit.calcValue2K(unit.calcValue(kelvin)), 1e-3f);
            }
        }
    }

    @Test
    public void rangeClampsToItsBounds() {
        // A value above the upper bound comes back as that bound, one below the lower bound as the
        // lower bound, and one inside unchanged; the int form clamps 120 to 99.
        assertEquals(1.0, Variables.range(5.0, 0, 1), 0);
        assertEquals(0.0, Variables.range(-5.0, 0, 1), 0);
        assertEquals(0.25, Variables.range(0.25, 0, 1), 0);
        assertEquals(99, Variables.range(120, 0, 99));
    }

    @Test
    public void yCrCbIsStretchedToTheFullRgbRange() {
        // With neutral chroma 128, Y 16 maps to black and Y 238 to white. Y 127 lands at (127 -
        // 16) / (238 - 16) * 255 = 127.5, shown as 127.
        assertEquals(Color.BLACK, Variables.YCbCr2RGB((short) 16, (short) 128, (short) 128));
        assertEquals(Color.WHITE, Variables.YCbCr2RGB((short) 238, (short) 128, (short) 128));
        assertEquals(Color.rgb(127, 127, 127), Variables.YCbCr2RGB((short) 127, (short) 128, (short) 128));
        // A channel beyond 16..238 is clamped: red from a high Cr stops at 255.
        int clamped = Variables.YCbCr2RGB((short) 238, (short) 255, (short) 128);
        assertEquals(255, Color.red(clamped));
        assertEquals(150, Color.green(clamped), 1);
    }

    @Test
    public void paletteFileGivesItsCountOfColoursAndSkipsComments() {
        // The header line and the commented colour line are skipped. Each remaining line is read
        // as Y, Cb, Cr, so 16,128,128 gives black and 238,128,128 gives white.
        String pal = "# test palette\n[noOfColors]\n2\n[palette]\n# 16, 240, 128\n16, 128, 128\n238, 128, 128\n";
        assertArrayEquals(new int[]{Color.BLACK, Color.WHITE},
                FileScanners.scanPal(new ByteArrayInputStream(pal.getBytes(StandardCharsets.UTF_8))));
        // A palette section with no colours yields an empty array rather than null.
        assertEquals(0, FileScanners.scanPal(new ByteArrayInputStream("[palette]\n".getBytes(StandardCharsets.UTF_8))).length);
    }

    @Test
    public void calibrationFileSetsEachValueAndSkipsLinesWithoutANumber() throws Exception {
        start();
        // Every line uses this calibration key followed by a field name, a type and a value.
        String key = "cam.calib.extRBF.ds120C_weRB_apNOA_fiNOF_le.";
        File rsc = new File(RuntimeEnvironment.getApplication().getFilesDir(), "calib.rsc");
        Files.write(rsc.toPath(), (key + "B double 1400.5\n" + key + "F double 1.5\n" + key + "R double 17000\n"
                + key + "J1 double 0.25\n" + key + "J0 double -6000\n" + key + "B double none\n")
                .getBytes(StandardCharsets.UTF_8));
        FileScanners.scanCalibRSC(activity, rsc);
        assertEquals(1400.5f, activity.getCalibD().B, 0);
        assertEquals(1.5f, activity.getCalibD().F, 0);
        assertEquals(17000f, activity.getCalibD().R1, 0);
        // The J1 line's 0.25 shows up as R2 = 4. The final B line, whose value is "none", leaves B
        // at 1400.5.
        assertEquals(4f, activity.getCalibD().R2, 0);
        assertEquals(-6000f, activity.getCalibD().O, 0);
    }

    @Test
    public void batteryIconSkips40And70PercentAndErrorWinsOverLevel() {
        BatteryView battery = new BatteryView(RuntimeEnvironment.getApplication(), null);
        // At 31 % the 30 % icon is used.
        battery.setPercent(31);
        int thirty = shadowOf(battery.getDrawable()).getCreatedFromResId();
        assertEquals(R.drawable.ic_battery_30_black_30dp, thirty);
        battery.setPercent(40);
        battery.setPercent(66);
        // 40 and 66 leave the 30 % icon and the "30% " label in place, so those levels get no icon
        // of their own.
        assertEquals(thirty, shadowOf(battery.getDrawable()).getCreatedFromResId());
        assertEquals("30% ", battery.getPercent());

        // While the error flag is set, a new level still shows the unknown icon; clearing the flag
        // then shows the level that was set meanwhile, 90.
        battery.setError(true);
        battery.setPercent(90);
        assertEquals(R.drawable.ic_battery_unknown_black_24dp, shadowOf(battery.getDrawable()).getCreatedFromResId());
        battery.setError(false);
        assertEquals(R.drawable.ic_battery_90_black_30dp, shadowOf(battery.getDrawable()).getCreatedFromResId());
    }
}
