/*
 * Drives RenderAlgo.colorPixels on hand-built 8x6 frames and reads the min and max labels it
 * writes, to check the palette lock, the unit button and the minimum colour span. Each test calls
 * start() first so that the activity exists before colorPixels draws into it. range() renders a
 * frame and returns the two labels joined, so whole ranges can be compared as one string.
 */
package georg.com.thermal_camera;

import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import georg.com.thermal_camera.Common.Variables;
import georg.com.thermal_camera.Handlers.RenderAlgo;
import georg.com.thermal_camera.LayoutModules.ChooserDialog;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.Assert.*;

/**
 * Palette lock, units, and the rules RenderAlgo.colorPixels applies to each thermal frame.
 */
public class PaletteAndUnitsTest extends AppTest {
    /**
     * Frame size in pixels. frame() and every colorPixels call use the same W and H, so the buffer
     * length always matches: 8 * 6 * 2 = 96 bytes.
     */
    private static final int W = 8, H = 6;

    /** A thermal frame as the frame processor hands it on: left half cold, right half hot. */
    private static byte[] frame(int cold, int hot) {
        ByteBuffer bytes = ByteBuffer.allocate(W * H * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < W * H; i++) {
            // Columns 0..3 (i % 8 below 4) get the cold value and columns 4..7 the hot one, each
            // as a little-endian 16-bit value.
            bytes.putShort((short) (i % W < W / 2 ? cold : hot));
        }
        return bytes.array();
    }

    private String range(int cold, int hot) {
        RenderAlgo.colorPixels(activity, frame(cold, hot), W, H);
        return text(R.id.minTextVal) + " .. " + text(R.id.maxTextVal);
    }

    @Test
    public void job08_lockTogglesTheIconsAndFixesTheColourRange() {
        start();
        String wide = range(15000, 19000);
        click(R.id.lockPaletteSmall);
        assertEquals(R.drawable.ic_palette_lock_small, drawableRes(R.id.lockPaletteSmall));
        assertEquals(R.drawable.ic_palette_lock_30dp, drawableRes(R.id.lockPaletteFull));
        // While locked, the range taken from the wider 15000..19000 frame stays, so the narrower
        // frame renders with the same labels.
        assertEquals(wide, range(16000, 18000));

        click(R.id.lockPaletteFull);
        assertEquals(R.drawable.ic_palette_unlock_small, drawableRes(R.id.lockPaletteSmall));
        assertEquals(R.drawable.ic_palette_unlock_30dp, drawableRes(R.id.lockPaletteFull));
        // After unlocking, the narrower frame sets its own range and the labels differ.
        assertNotEquals(wide, range(16000, 18000));
    }

    @Test
    public void job09_unitButtonCyclesFavouritesAndLongTapChoosesAnyUnit() throws Exception {
        start();
        // °C is shown after start. One click gives K and the next gives °C again, so the default
        // cycle holds two units.
        assertEquals("°C", text(R.id.unit_button));
        click(R.id.unit_button);
        assertEquals("K", text(R.id.unit_button));
        assertTrue(range(15000, 19000).endsWith(" K"));
        click(R.id.unit_button);
        assertEquals("°C", text(R.id.unit_button));

        // The long tap opens the units chooser, and idle runs the queued fragment transaction
        // before the screen is recreated.
        assertTrue(activity.findViewById(R.id.unit_button).performLongClick());
        idle(0);
        // The open chooser survives the screen being rebuilt, as on a rotation.
        activity = controller.recreate().get();
        idle(0);
        ChooserDialog<?> chooser = (ChooserDialog<?>) activity.getFragmentManager().findFragmentByTag("units");
        ListView list = ((AlertDialog) chooser.getDialog()).getListView();
        // The chooser lists every Units value in enum order, so an ordinal is a list position; C,
        // the current unit, is the checked row.
        assertEquals(Variables.Units.values().length, list.getCount());
        assertEquals(Variables.Units.C.ordinal(), list.getCheckedItemPosition());
        int fahrenheit = Variables.Units.F.ordinal();
        list.performItemClick(list.getAdapter().getView(fahrenheit, null, list), fahrenheit, fahrenheit);
        waitFor(() -> text(R.id.unit_button).equals("°F"));
        // The choice is stored under instance_last_unit by its enum name, F, not by its °F label.
        assertEquals("F", prefs().getString("instance_last_unit", ""));
        assertTrue(range(15000, 19000).endsWith(" °F"));
    }

    @Test
    public void colourSpanIsWidenedToAtLeast5Kelvin() {
        start();
        RenderAlgo.colorPixels(activity, frame(17000, 17000), W, H);
        // Both halves at 17000 have no spread, so the gap between the labels is the widened span
        // alone; a 5 K span is also 5 degrees in °C, the unit after start, and 0.2 allows for
        // label rounding.
        assertEquals(5f, degrees(text(R.id.maxTextVal)) - degrees(text(R.id.minTextVal)), 0.2f);
        // A wider span stays as it is.
        RenderAlgo.colorPixels(activity, frame(15000, 19000), W, H);
        assertTrue(degrees(text(R.id.maxTextVal)) - degrees(text(R.id.minTextVal)) > 20);
    }
}
