package georg.com.thermal_camera.Common;

import com.flir.flironesdk.FrameProcessor;

import georg.com.thermal_camera.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Scanner;

/**
 * Static class to extract data from files
 */
public class FileScanners {
    /**
     * Prefix of every calibration key; calibKey appends the parameter name, and lines containing
     * the result are matched.
     */
    private static final String calibKeyPrefix = ".calib.extRBF.ds120C_weRB_apNOA_fiNOF_le.";

    /**
     * Scans a file for calibration data
     *
     * @param activity activity receiving the calibration values
     * @param file file to scan
     * @throws FileNotFoundException if the file cannot be opened
     */
    public static void scanCalibRSC(MainActivity activity, File file) throws FileNotFoundException {
        scanCalibRSC(activity, new Scanner(file));
    }

    /**
     * reads the calibration data from the rsc file held by the FLIR SDK
     *
     * @param activity activity receiving the calibration values
     */
    public static void scanCalibRSC(MainActivity activity) throws NoSuchFieldException, IllegalAccessException {
        // Reads the SDK's private static cameraFiles field by reflection; get(null) works only
        // because the field is static, and the first entry is scanned as rsc text.
        Field f = FrameProcessor.class.getDeclaredField("cameraFiles");
        f.setAccessible(true);
        Object out = f.get(null);
        // Any other content, including null, leaves the current calibration values as they were.
        if (out instanceof byte[][]) {
            byte[] rsc = ((byte[][]) out)[0];
            ByteArrayInputStream data = new ByteArrayInputStream(rsc);
            FileScanners.scanCalibRSC(activity, new Scanner(data));
        }
    }


    /**
     * Scans the file for calibration values
     * <p/>
     * Tries to scan for the following values: (from rsc)
     * B, F, R, J1, J0
     *
     * @param activity activity receiving the calibration values
     * @param in   scanner over the rsc content
     */
    private static void scanCalibRSC(MainActivity activity, Scanner in) {
        float val;
        String line;
        while (in.hasNextLine()) {
            line = in.nextLine();
            try {
                // The greedy match strips everything up to the last "double "; lines without a
                // number throw and are skipped, even lines that match no key.
                val = Float.valueOf(line.replaceAll("^.*double ", ""));
                if (line.contains(calibKey("B"))) {
                    activity.getCalibD().B = val;
                } else if (line.contains(calibKey("F"))) {
                    activity.getCalibD().F = val;
                } else if (line.contains(calibKey("R"))) {
                    activity.getCalibD().R1 = val;
                } else if (line.contains(calibKey("J1"))) {
                    // J1 is stored inverted: J1 = 2 gives R2 = 0.5, and J1 = 0 gives Infinity
                    // rather than an exception.
                    activity.getCalibD().R2 = 1f / val;
                } else if (line.contains(calibKey("J0"))) {
                    activity.getCalibD().O = val;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        in.close();
    }

    /**
     * gets the calibration string to find the value in the rsc file
     *
     * @param in char appearing behind the line
     * @return The string to search for
     */
    private static String calibKey(String in) {
        return calibKeyPrefix + in;
    }

    /**
     * A "[noOfColors]" count must come before the "[palette]" entries; the array holds exactly
     * that many colors. Returns an empty array if no count appears.
     */
    public static int[] scanPal(InputStream in) {
        int[] unscaledPal = {};
        Scanner mScan = new Scanner(in);
        boolean inPal = false;
        int count = 0;
        String next;
        while (mScan.hasNextLine()) {
            next = mScan.nextLine();
            if (next.contains("[palette]")) {
                inPal = true;
                continue;
            }
            if (next.contains("[noOfColors]")) {
                // Skips lines until one starts with an integer; a count of 0 is treated as missing
                // and the search goes on.
                do {
                    if (mScan.hasNextInt()) unscaledPal = new int[mScan.nextInt()];
                    mScan.nextLine();
                } while (unscaledPal.length == 0);
                continue;
            }
            if (inPal && next.length() > 5 && !next.contains("#")) {
                // Non-digits are stripped, so " 16, 128, 128" gives 16, 128, 128; the second
                // column is passed as cr and the third as cb.
                String[] ycb = next.split(",");
                unscaledPal[count++] = Variables.YCbCr2RGB(
                        Short.parseShort(ycb[0].replaceAll("[\\D]", "")),
                        Short.parseShort(ycb[1].replaceAll("[\\D]", "")),
                        Short.parseShort(ycb[2].replaceAll("[\\D]", ""))
                );
            }
        }
        return unscaledPal;
    }
}
