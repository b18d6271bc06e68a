/*
 * OtherScreensTest covers the splash screen, the missing-native-library notice and the gallery.
 * Gallery tests write JPEG files and rows straight into the gallery's database through
 * DatabaseManager. They register PhoneMediaStore under the "media" authority, so deletes the
 * gallery sends there act on the real files. Each screen is driven by clicks and looper idling,
 * and its views, started intents and dialogs are then read back.
 */
package georg.com.thermal_camera;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import georg.com.thermal_camera.Gallery.DatabaseManager;
import georg.com.thermal_camera.Gallery.Gallery;
import georg.com.thermal_camera.Handlers.SaveHandler;
import georg.com.thermal_camera.LayoutModules.WrongABISupport;
import georg.com.thermal_camera.SplashScreen.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The splash screen, the missing-library notice and the gallery.
 */
public class OtherScreensTest extends AppTest {

    /** The phone's media store, as far as the gallery uses it: deleting a row deletes its file. */
    public static class PhoneMediaStore extends ContentProvider {
        /**
         * Holds the file paths the store claims to index. A test fills it before the gallery runs,
         * and a successful delete removes the entry.
         */
        static final Set<String> rows = new HashSet<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // The path comes in selectionArgs[0]. The result is 1 only when the path was
            // registered and its file was deleted. An unregistered path returns 0 without touching
            // the file, because of the short-circuit.
            return rows.remove(selectionArgs[0]) && new File(selectionArgs[0]).delete() ? 1 : 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The gallery tests need only delete, so the other operations return null or 0.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** A picture as the pro version stores it: the file and its gallery row. */
    private static File stored(String name, SaveHandler.TYPES type, long date, boolean keepFile) throws Exception {
        // Each call writes an 8 by 6 JPEG into the app's files directory.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (!keepFile) {
            // The file is deleted while its row is still written, leaving the row pointing to a
            // file that is gone.
            assertTrue(file.delete());
        }
        // The row uses the columns date, path and type, with the type stored as a short.
        ContentValues row = new ContentValues();
        row.put("date", date);
        row.put("path", file.getPath());
        row.put("type", type.toShort());
        // A helper is opened and closed for each row, so the write is finished before a screen
        // reads it.
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
        db.getWritableDatabase().insert("images", null, row);
        db.close();
        return file;
    }

    private static ViewPager pages(Gallery gallery) {
        // The gallery's pages sit in a ViewPager with the id container.
        return gallery.findViewById(R.id.container);
    }

    @Test
    public void job02_splashShowsTheAppNameAndClosesItself() {
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        ViewGroup content = splash.get().findViewById(android.R.id.content);
        // The app name is the first child of the first child of the content view.
        TextView name = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(splash.get().getString(R.string.app_name), name.getText().toString());
        // 100 ms before SPLASH_MILLIS the screen is still open; at exactly SPLASH_MILLIS it is
        // finishing.
        idle(SplashScreen.SPLASH_MILLIS - 100);
        assertFalse(splash.get().isFinishing());
        idle(100);
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void job22_missingNativeLibraryNoticeEndsTheApp() {
        ActivityController<WrongABISupport> notice = Robolectric.buildActivity(WrongABISupport.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(notice.get().getString(R.string.dialog_no_library_title),
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(notice.get().getString(R.string.dialog_no_library_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(notice.get().getString(R.string.dialog_no_library_positive),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(notice.get().isFinishing());
        // ShadowProcess records the kill, so the test process itself keeps running.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void job23_galleryPagesShareAndDelete() throws Exception {
        stored("older.jpg", SaveHandler.TYPES.MTHERMAL, 1000L, true);
        File newer = stored("newer.jpg", SaveHandler.TYPES.FTHERMAL, 2000L, true);
        Robolectric.setupContentProvider(PhoneMediaStore.class, "media");
        // Only the newer file is registered, under its canonical path, so a delete sent to the
        // store can remove it.
        PhoneMediaStore.rows.add(newer.getCanonicalPath());
        Gallery gallery = Robolectric.buildActivity(Gallery.class).setup().get();
        idle(0);
        // One page for each row whose file exists.
        assertEquals(2, pages(gallery).getAdapter().getCount());
        // The newest picture comes first.
        assertEquals(gallery.getString(R.string.section_format, new Date(2000L).toString(),
                gallery.getString(R.string.types_fthermal)),
                ((TextView) gallery.findViewById(R.id.section_label)).getText().toString());

        gallery.findViewById(R.id.shareFab).performClick();
        // The share button starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent, with
        // the file's Uri as EXTRA_STREAM.
        Intent share = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(newer), share.getParcelableExtra(Intent.EXTRA_STREAM));

        gallery.findViewById(R.id.deleteFab).performClick();
        idle(0);
        assertFalse(newer.exists());
        // Deleting the shown picture leaves one page, the older one.
        assertEquals(1, pages(gallery).getAdapter().getCount());
    }

    @Test
    public void galleryDropsRowsWhoseFileIsGoneAndWarnsWhenEmpty() throws Exception {
        // gone.jpg has a row but no file, while unindexed.jpg has a file that the store does not
        // know.
        stored("gone.jpg", SaveHandler.TYPES.MTHERMAL, 1000L, false);
        File unindexed = stored("unindexed.jpg", SaveHandler.TYPES.MTHERMAL, 2000L, true);
        Robolectric.setupContentProvider(PhoneMediaStore.class, "media");
        Gallery gallery = Robolectric.buildActivity(Gallery.class).setup().get();
        idle(0);
        // Only one row is left after loading, so the row whose file was missing is dropped from
        // the database.
        assertEquals(1, new DatabaseManager(gallery).getReadableDatabase()
                .query("images", null, null, null, null, null, null).getCount());
        // A file that the media store does not hold is deleted all the same.
        gallery.findViewById(R.id.deleteFab).performClick();
        idle(0);
        // The store returns 0 for this path and leaves the file, so the file must have been
        // removed some other way.
        assertFalse(unindexed.exists());
        // With no pictures left, a single page remains, showing the warning image with the share
        // and delete buttons gone.
        assertEquals(1, pages(gallery).getAdapter().getCount());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.warning_image).getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.shareFab).getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.deleteFab).getVisibility());
    }
}
