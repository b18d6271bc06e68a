/*
 * Runs the streaming app with Robolectric's native graphics so that bitmaps hold real pixels. It
 * then reads pixels from the thermal view, the palette bar and a saved JPEG to check colouring,
 * gamma gestures, palette choice and snapshots. Each test starts the stream first and uses waitFor
 * wherever the result arrives only after later frames or queued work.
 */
package georg.com.thermal_camera;

import android.Manifest;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.ListView;

import georg.com.thermal_camera.Common.Variables;
import georg.com.thermal_camera.LayoutModules.ChooserDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs whose outcome is in the pixels, with Robolectric drawing real ones.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThermalImageTest extends AppTest {

    @Test
    public void job05_liveImageColouredWithThePalette() throws Exception {
        startStreaming();
        waitFor(() -> image(R.id.flirOneDualView1) != null);
        Bitmap thermal = image(R.id.flirOneDualView2);
        // The sums start at opposite extremes, 765 and 0, so the first pixel replaces both.
        int darkest = 255 * 3, brightest = 0;
        for (int y = 0; y < thermal.getHeight(); y++) {
            for (int x = 0; x < thermal.getWidth(); x++) {
                int c = thermal.getPixel(x, y);
                int sum = Color.red(c) + Color.green(c) + Color.blue(c);
                darkest = Math.min(darkest, sum);
                brightest = Math.max(brightest, sum);
            }
        }
        // Iron runs from black (coldest) to white (hottest).
        assertTrue(darkest < 30);
        // A channel sum above 720 means the channels average over 240, which is near white.
        assertTrue("brightest " + brightest + " darkest " + darkest, brightest > 3 * 240);
        // The palette bar shows iron with its hottest colour at the top.
        Bitmap bar = image(R.id.paletteView);
        // The bar's top row is the hottest end, with red above 240 and blue above 200; its bottom
        // row, the coldest, has red below 20.
        assertTrue(Color.red(bar.getPixel(0, 0)) > 240 && Color.blue(bar.getPixel(0, 0)) > 200);
        assertTrue(Color.red(bar.getPixel(0, bar.getHeight() - 1)) < 20);
    }

    @Test
    public void job12_gammaBySwipeAndResetByDoubleTap() throws Exception {
        startStreaming();
        Bitmap barBefore = image(R.id.paletteView);
        int middleBefore = barBefore.getPixel(0, 128);

        long t = SystemClock.uptimeMillis();
        // A slow upward drag of 60 pixels at x 200 raises gamma from its default. The message
        // reads "Gamma " followed by the value, so substring(6) leaves the number.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 270, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 200, 240, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 200, 240, 0));
        idle(0);
        assertTrue(text(R.id.messageText), text(R.id.messageText).startsWith("Gamma 0."));
        assertTrue(Float.parseFloat(text(R.id.messageText).substring(6)) > 0.6f);
        // The bar is redrawn later, so the test waits for its middle pixel to change.
        waitFor(() -> image(R.id.paletteView).getPixel(0, 128) != middleBefore);

        t = SystemClock.uptimeMillis();
        // Two taps 150 ms apart at one spot count as a double tap and reset gamma to 0.50.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 200, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 200, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 200, 200, 0));
        idle(0);
        assertEquals("Gamma 0.50", text(R.id.messageText));
    }

    @Test
    public void job07_paletteChosenInTheDialogRecoloursBarAndImage() throws Exception {
        startStreaming();
        click(R.id.palette_button);
        idle(0);
        // The palette chooser is found by its fragment tag, and ordinals again serve as list
        // positions.
        ChooserDialog<?> chooser = (ChooserDialog<?>) activity.getFragmentManager().findFragmentByTag("palettes");
        ListView list = ((AlertDialog) chooser.getDialog()).getListView();
        int gray = Variables.ColorPalette.Gray.ordinal();
        list.performItemClick(list.getAdapter().getView(gray, null, list), gray, gray);
        // Choosing stores the palette name and dismisses the chooser.
        waitFor(() -> "Gray".equals(prefs().getString("instance_last_pal", "")) && !chooser.isAdded());

        // Grey means equal channels. Both the middle of the bar and a pixel of the thermal image
        // must turn grey, which can take further frames.
        waitFor(() -> isGrey(image(R.id.paletteView).getPixel(0, image(R.id.paletteView).getHeight() / 2)) && isGrey(image(R.id.flirOneDualView2).getPixel(40, 30)));
        Bitmap bar = image(R.id.paletteView);
        // Gray still runs light at the top and dark at the bottom.
        assertTrue(Color.red(bar.getPixel(0, 0)) > 240);
        assertTrue(Color.red(bar.getPixel(0, bar.getHeight() - 1)) < 15);
    }

    @Test
    public void job14_snapshotSavesAJpegInDcimAndTheMediaStore() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        startStreaming();
        click(R.id.snap);
        // The save runs in the background, and its message appears when it is done.
        waitFor(() -> text(R.id.messageText).length() > 0);
        assertEquals(activity.getString(R.string.saved_in) + " DCIM!", text(R.id.messageText));

        File[] saved = new File(dcim, "Thermal Camera").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(80, picture.getWidth());
        // Robolectric's media store refuses a path from any app (as Android 11 does from apps not on
        // legacy storage), so the registration is read from what the app sent it.
        ContentValues media = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // The app registers the file with its path in DATA and the JPEG MIME type.
        assertEquals(saved[0].getPath(), media.getAsString(MediaStore.Images.ImageColumns.DATA));
        assertEquals("image/jpeg", media.getAsString(MediaStore.Images.ImageColumns.MIME_TYPE));
    }

    private static boolean isGrey(int c) {
        // True only when red, green and blue are all equal.
        return Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c);
    }
}
