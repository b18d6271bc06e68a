/*
 * Saves a captured thermal frame to external storage and registers each written file with the
 * media store and, in the pro flavor, with the gallery database. saveImgThread is the entry point:
 * it runs saveImg on a worker thread, and saveImg takes a base path from getPath and then writes a
 * FLIR SDK JPEG through saveImgFlir and/or a PNG through saveImgPNG. saveImgPNG builds the PNG
 * from the on-screen views and hands it to saveImgBitmap, which writes it on another thread. Both
 * write paths end in addImageToGallery, which records the path together with a TYPES value stored
 * as a short. A static MediaPlayer is created on first use and reused for the shutter sound.
 */
package georg.com.thermal_camera.Handlers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.flir.flironesdk.FrameProcessor;
import com.flir.flironesdk.RenderedImage;

import georg.com.thermal_camera.BuildConfig;
import georg.com.thermal_camera.Gallery.DatabaseManager;
import georg.com.thermal_camera.Gallery.ImageDatabaseStructure.ImageFeed;
import georg.com.thermal_camera.MainActivity;
import georg.com.thermal_camera.Preferences.SettingsFragment;
import georg.com.thermal_camera.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SaveHandler {
    /*
    Helper enum to define the different "types" of images that even exist within the workspace
     */
    public enum TYPES {
        /**
         * The short codes 0 to 2 are what valueOf(short) maps back from the database, so a code
         * must not change once rows exist; only FTHERMAL is marked as FLIR compatible.
         */
        REALFOTO((short) 0, R.string.types_realfoto, false),
        MTHERMAL((short) 1, R.string.types_mthermal, false),
        FTHERMAL((short) 2, R.string.types_fthermal, true);

        private short type;
        private int res;
        private boolean flirT;

        TYPES(short type, int res, boolean flirT) {
            this.type = type;
            this.res = res;
            this.flirT = flirT;
        }

        /**
         * Convert the instance to a short that can be stored inside the gallery database
         *
         * @return the type as short in form: 0-x
         */
        public short toShort() {
            return this.type;
        }

        /**
         * Convert a short to the corresponding enum type-instance
         *
         * @param type short indicating the type
         * @return enum TYPES instance
         */
        public static TYPES valueOf(short type) {
            // Any code outside 0 to 2 leaves t unset, so for example valueOf((short) 3) returns
            // null and callers must check for it.
            TYPES t = null;

            switch (type) {
                case 0: {
                    t = REALFOTO;
                }
                break;
                case 1: {
                    t = MTHERMAL;
                }
                break;
                case 2: {
                    t = FTHERMAL;
                }
                break;
            }

            return t;
        }

        /**
         * @return returns the resource id which refers to the image name inside of the string.xml
         */
        public int toResource() {
            return this.res;
        }

        /**
         * @return whether or not if the image is compatible for FlirTools processing
         */
        public boolean isFlirCompatible() {
            return this.flirT;
        }
    }

    /**
     * Shared by every save. It is created on the first save that plays a sound and reused
     * afterwards; if MediaPlayer.create returns null it is tried again on the next save.
     */
    private static MediaPlayer _shootMP;

    /**
     * Saving image as FLIR supported format.
     *
     * @param rI image to save
     * @param fP frame processor
     */
    private static void saveImgFlir(Context c, RenderedImage rI, FrameProcessor fP, File source) throws IOException {
        rI.getBitmap();
        // The FLIR SDK writes the frame into source. Only then is the file registered, as image/jpeg of
        // type FTHERMAL.
        rI.getFrame().save(source, fP);
        SaveHandler.addImageToGallery(source.toString(), "jpeg", c, TYPES.FTHERMAL);
    }

    /**
     * Draws a label whose box has its bottom-left corner at (x, y). cor is half the text height.
     * With cor 10 the box spans y-40 to y, starts at x and is the text width plus 30 wide; the
     * text baseline sits at y-10 and the text starts at x+10.
     */
    private static void drawTextBoxBL(Canvas c, String txt, float x, float y, Paint p) {
        Rect bounds = new Rect();

        p.getTextBounds(txt, 0, txt.length(), bounds);

        float cor = bounds.height() * 0.5f;

        drawTextBox(c, txt, x, y - 5 * cor, x + p.measureText(txt) + 2 * cor, y - cor, cor, p);
    }

    /**
     * Draws a label whose box has its bottom-right corner at (x, y). With cor 10 the box spans
     * x-(width+30) to x and y-40 to y, and the text baseline is at y-10.
     */
    private static void drawTextBoxRB(Canvas c, String txt, float x, float y, Paint p) {
        Rect bounds = new Rect();

        p.getTextBounds(txt, 0, txt.length(), bounds);

        float cor = bounds.height() * 0.5f;

        drawTextBox(c, txt, x - (p.measureText(txt) + 3 * cor), y - 5 * cor, x - cor, y - cor, cor, p);
    }

    /**
     * Draws a label whose box has its top-right corner at (x, y). With cor 10 the box spans y to
     * y+40 and ends at x, and the text baseline is at y+30.
     */
    private static void drawTextBoxRT(Canvas c, String txt, float x, float y, Paint p) {
        Rect bounds = new Rect();

        p.getTextBounds(txt, 0, txt.length(), bounds);

        float cor = bounds.height() * 0.5f;

        drawTextBox(c, txt, x - (p.measureText(txt) + cor * 3), y - cor, x - cor, y + cor * 3, cor, p);
    }

    /**
     * The rectangle is drawn one cor lower than y/y1 and one cor wider than x1, with corner radius
     * cor and a translucent black fill. The text is drawn at x+cor on baseline y1, so the three
     * wrappers above pass coordinates already offset to match.
     */
    private static void drawTextBox(Canvas c, String txt, float x, float y, float x1, float y1, float cor, Paint p) {
        RectF recF = new RectF(x, y + cor, x1 + cor, y1 + cor);
        Paint recP = new Paint();
        recP.setColor(0x77000000);
        recP.setAntiAlias(true);

        c.drawRoundRect(recF, cor, cor, recP);
        c.drawText(txt, x + cor, y1, p);
    }

    /**
     * Saving image as PNG supported format.
     * Temperature text on the left is shown.
     *
     * @param act MainActivity
     * @param f   target to save to
     * @throws IOException
     */
    private static void saveImgPNG(MainActivity act, File f) throws IOException {
        // percentLayout is the thermal view that is rendered. paletteView is the color scale,
        // which is appended to its right unless the hide-all setting is on.
        View tV = act.findViewById(R.id.percentLayout);
        View pV = act.findViewById(R.id.paletteView);

        try {
            Bitmap b = Bitmap.createBitmap(tV.getWidth(), tV.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);

            tV.draw(c);

            // Rotation is applied before the palette is appended, so the palette is placed against
            // the rotated image width.
            b = MainActivity.rotateBitmap(act.getRotation(true), b);

            if (act.mSharedPref.getBoolean(SettingsFragment.settings_format_therm_1_hide_all, false)) {
                SaveHandler.saveImgBitmap(act, b, f, TYPES.MTHERMAL, 0);

                return;
            }

            Bitmap bK = Bitmap.createBitmap(b.getWidth() + pV.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas cK = new Canvas(bK);
            Rect standard = new Rect(0, 0, b.getWidth(), b.getHeight());

            cK.drawBitmap(b, standard, standard, null);
            cK.save();
            cK.translate(b.getWidth(), 0);
            pV.draw(cK);
            cK.restore();

            Bitmap s;
            Canvas cS;

            float fSize = 0.03f;
            int offsetPV;

            // The combined image is scaled to a fixed height: 640 when portrait, 480 otherwise,
            // with the width scaled in integer arithmetic. For example, 1600x900 becomes 853x480,
            // the font size becomes 0.03*853≈25.6, and offsetPV becomes 853-640=213.
            if (bK.getHeight() > bK.getWidth()) {
                s = Bitmap.createScaledBitmap(bK, 640 * bK.getWidth() / bK.getHeight(), 640, false);
                fSize *= s.getHeight();
                offsetPV = s.getWidth() - 480;
            } else {
                s = Bitmap.createScaledBitmap(bK, 480 * bK.getWidth() / bK.getHeight(), 480, false);
                fSize *= s.getWidth();
                offsetPV = s.getWidth() - 640;
            }

            cS = new Canvas(s);

            Paint p = new Paint();
            p.setTextSize(fSize);
            p.setAntiAlias(true);
            p.setColor(0xFFFFFFFF);

            // A margin of 1% of the scaled height. It sets the distance of the labels from the
            // edges and is also the cor of the finder label.
            float cor = s.getHeight() * 0.01f;

            // The finder temperature label is drawn in the bottom-left corner only while the
            // finder marker is visible on screen.
            if (act.findViewById(R.id.finder).getVisibility() == View.VISIBLE) {
                drawTextBoxBL(cS, "✛: " + ((TextView) act.findViewById(R.id.finder_tmp_view)).getText().toString(), cor, s.getHeight() - cor, p);
            }

            // The max and min labels are right-aligned at s.getWidth()-offsetPV-cor, that is, at
            // 640-cor. In the 853-wide example this is 213 px to the left of the image edge.
            drawTextBoxRT(cS, ((TextView) act.findViewById(R.id.maxTextVal)).getText().toString(), s.getWidth() - offsetPV - cor, cor, p);
            drawTextBoxRB(cS, ((TextView) act.findViewById(R.id.minTextVal)).getText().toString(), s.getWidth() - offsetPV - cor, s.getHeight() - cor, p);

            SaveHandler.saveImgBitmap(act, s, f, TYPES.MTHERMAL, 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
            throw new IOException("Error while processing image");
        }
    }

    /**
     * Returns at once; the work runs on a new thread. The bitmap is rotated by r through
     * MainActivity.rotateBitmap and then written as PNG, where the quality of 100 has no effect.
     * Only after a successful write is the file added to the gallery. An IOException is only
     * printed, so the caller is never told about it.
     */
    public static void saveImgBitmap(Context c, Bitmap b, File f, TYPES type, int r) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FileOutputStream outS = new FileOutputStream(f);
                    Bitmap s = MainActivity.rotateBitmap(r, b);

                    s.compress(Bitmap.CompressFormat.PNG, 100, outS);

                    outS.close();

                    SaveHandler.addImageToGallery(f.toString(), "png", c, type);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Wrapper for saving images as the according file
     * If the Pro version is running, there are multiple formats, that can be saved at once
     *
     * @param activity MainActivity
     * @param rI       RenderedImage from FLIR SDK {@link RenderedImage}
     * @param fP       FrameProcessor from FLIR SDK {@link FrameProcessor}
     */
    private static void saveImg(final MainActivity activity, final RenderedImage rI, final FrameProcessor fP) {
        // The preferences are final because the sound runnable below reads them on the UI thread.
        final SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean saveInFT = mSharedPref.getBoolean(SettingsFragment.setting_save_flir_tools, false);

        if (!mSharedPref.getBoolean(SettingsFragment.setting_format_therm_1, true) && !mSharedPref.getBoolean(SettingsFragment.setting_format_real_color, true) && !mSharedPref.getBoolean(SettingsFragment.setting_format_therm_2, false) && BuildConfig.FLAVOR.equals("pro")) {
            activity.buildNeutralDialog("No image selected", "You selected to save no image. Please activate at least one in the settings.");
        }

        String path = SaveHandler.getPath(activity);
        String fileDirMsg = (saveInFT ? "Flir Tools" : "DCIM") + "!";

        try {
            if (BuildConfig.FLAVOR.equals("pro")) {
                // In the pro flavor, format 1 means a PNG in dual view and a FLIR JPEG in other
                // modes. Format 2 always means a FLIR JPEG. In dual view with both enabled, both
                // files are written with the same base path and different extensions.
                if (mSharedPref.getBoolean(SettingsFragment.setting_format_therm_1, true) && MainActivity.getMode() == MainActivity.MODE_DUAL_VIEW) {
                    saveImgPNG(activity, new File(path + ".png"));
                }

                if (mSharedPref.getBoolean(SettingsFragment.setting_format_therm_2, false) || (MainActivity.getMode() != MainActivity.MODE_DUAL_VIEW && mSharedPref.getBoolean(SettingsFragment.setting_format_therm_1, true))) {
                    saveImgFlir(activity, rI, fP, new File(path + ".jpg"));
                }
            } else {
                // Outside the pro flavor, only the FLIR JPEG is ever written.
                SaveHandler.saveImgFlir(activity, rI, fP, new File(path + ".jpg"));
            }

            // This toast follows the writers, but a PNG is still being written on its own thread
            // at this point. Only an IOException raised directly by a writer leads to the error
            // branch.
            activity.showCustomToast(activity.getString(R.string.saved_in) + " " + fileDirMsg, 4000);

            // saveImg runs on a worker thread, so the shutter sound is started through
            // runOnUiThread. It is skipped when the notification volume is 0 or the sound setting
            // is off.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AudioManager mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                    int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

                    if (volume != 0 && mSharedPref.getBoolean(SettingsFragment.setting_shoot_sound, true)) {
                        if (_shootMP == null) {
                            _shootMP = MediaPlayer.create(activity, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
                        }

                        if (_shootMP != null) {
                            _shootMP.start();
                        }
                    }
                }
            });
        } catch (IOException e) {
            activity.showCustomToast(activity.getString(R.string.saved_in_error) + " " + fileDirMsg, 4000);
            Log.e("SAVE_ERROR", "Image could not be saved.", e);
        }
    }

    /**
     * Wrapper method to get the correct save path
     *
     * @param activity MainActivity
     * @return saving path
     */
    public static String getPath(MainActivity activity) {
        // The path is a directory plus a file name without an extension; callers add ".png" or
        // ".jpg".
        boolean saveInFT = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(SettingsFragment.setting_save_flir_tools, false);
        // The timestamp has one-second resolution and includes the zone offset, so two saves
        // within the same second get the same base name.
        final SimpleDateFormat sDF = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ssZ", Locale.getDefault());
        final String date = sDF.format(new Date());

        final String file = "ThermalCamera" + date;
        String path = Environment.getExternalStorageDirectory().toString() + "/FLIR";

        //fall back to DCIM if the FlirTools folder is missing
        if (saveInFT && !new File(path).exists()) {
            activity.showCustomToast(activity.getString(R.string.missing_flir_tools), 4000);
            saveInFT = false;
        }

        if (!saveInFT) {
            final File thermPath;
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
            thermPath = new File(path + "/Thermal Camera");

            if (!thermPath.exists()) {
                // The result of mkdir is not checked; a failure only shows up later, when a writer
                // opens its file.
                thermPath.mkdir();
            }

            path = thermPath.getAbsolutePath();
        }

        return path + "/" + file;
    }

    /**
     * Add the image to the media store and, in the pro version, to the gallery database.
     *
     * @param path        path to the media file
     * @param photoFormat image format used for the mime type
     * @param context     context
     * @param type        the image type
     */
    public static void addImageToGallery(String path, String photoFormat, final Context context, TYPES type) {
        // One timestamp is used for both the media store row and the gallery row, so the two
        // records match.
        final ContentValues v = new ContentValues();
        final long date = System.currentTimeMillis();

        try {
            v.put(MediaStore.Images.Media.DATE_TAKEN, date);
            v.put(MediaStore.Images.Media.MIME_TYPE, "image/" + photoFormat);
            v.put(MediaStore.Images.ImageColumns.DATA, path);
            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        if (BuildConfig.FLAVOR.equals("pro")) {
            // A new DatabaseManager is opened and closed for each image, and the row stores the
            // path and the short code of type.
            DatabaseManager sql = new DatabaseManager(context);

            ContentValues cV = new ContentValues();
            cV.put(ImageFeed.COLUMN_DATE, date);
            cV.put(ImageFeed.COLUMN_PATH, path);
            cV.put(ImageFeed.COLUMN_TYPE, type.toShort());

            sql.getWritableDatabase().insert(ImageFeed.TABLE_NAME, null, cV);
            sql.close();
        }
    }

    /**
     * Entry point for saving a frame. The whole of saveImg, including the file I/O, runs off the
     * calling thread.
     */
    public static void saveImgThread(final MainActivity activity, final RenderedImage rI, final FrameProcessor fP) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                saveImg(activity, rI, fP);
            }
        }).start();
    }
}
