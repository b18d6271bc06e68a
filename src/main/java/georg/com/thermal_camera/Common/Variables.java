/*
 * Holds shared constants and helpers: keys for saved instance state, a Kelvin range, a
 * YCbCr-to-RGB conversion built on the range clamp, and two enums. Units converts a Kelvin value
 * to eight temperature scales and back. ColorPalette pairs a raw palette resource id with a FLIR
 * SDK palette. The float and int overloads of range widen to double, clamp there and narrow back.
 */
package georg.com.thermal_camera.Common;

import android.graphics.Color;

import com.flir.flironesdk.RenderedImage;

import georg.com.thermal_camera.R;

/**
 * Class containing variables and enums.
 */
public class Variables {
    /**
     * Bundle keys for saving and restoring screen state; each value must stay distinct or one
     * entry overwrites another.
     */
    public static final String INSTANCE_SAVE_MAX = "instance_active_max";
    public static final String INSTANCE_SAVE_MIN = "instance_active_min";
    public static final String INSTANCE_SAVE_PAL = "instance_last_pal";
    public static final String INSTANCE_SAVE_NOISE_ON = "instance_noise_on";
    public static final String INSTANCE_SAVE_UNIT = "instance_last_unit";
    public static final String INSTANCE_SAVE_MIN_OVERLAY = "instance_min_overlay";
    public static final String INSTANCE_SAVE_MAX_OVERLAY = "instance_max_overlay";
    /**
     * In Celsius these limits are 243.15 - 273.15 = -30 °C and 403.15 - 273.15 = 130 °C.
     */
    public static final float LEPTON_3_MIN = 243.15f;
    public static final float LEPTON_3_MAX = 403.15f;

    /**
     * Converts yCbCr to rgb (xml int)
     *
     * @param y  y
     * @param cr cr
     * @param cb cb
     * @return rgb as int.
     */
    public static int YCbCr2RGB(short y, short cr, short cb) {
        // Each channel is clamped to [l, h] = [16, 238] and then stretched to [0, 255]; the
        // stretch repeats 16 and 238 as literals, so l and h must change together with them.
        double r, g, b, l = 16, h = 238;
        r = y + 1.402f * (cr - 128f);
        r = range(r, l, h);
        // srgb g
        g = (y - 0.34414f * (cb - 128) - 0.71414f * (cr - 128));
        g = range(g, l, h);
        // srgb b
        b = (y + 1.772f * (cb - 128));
        b = range(b, l, h);
        // Stretch: 16 maps to 0 and 238 to 255. For y = cr = cb = 128 every channel is 128 before
        // this step and 255 * 112 / 222 ≈ 128.65 after it.
        r = 255f * (r - 16) / (238 - 16);
        g = 255f * (g - 16) / (238 - 16);
        b = 255f * (b - 16) / (238 - 16);

        // The int casts truncate, so 128.65 becomes 128; after clamping, every channel lies in
        // 0..255 and alpha is always opaque.
        return Color.argb(255, (int) r, (int) g, (int) b);
    }

    /**
     * Values inside [limMin, limMax] pass unchanged. NaN fails both comparisons and is returned as
     * NaN. Assumes limMin <= limMax.
     */
    public static double range(double in, double limMin, double limMax) {
        double out = in;
        if (out < limMin || out > limMax) {
            out = (out < limMin) ? limMin : limMax;
        }
        return out;
    }

    public static float range(float in, float limMin, float limMax) {
        return (float) range((double) in, (double) limMin, (double) limMax);
    }

    /**
     * Every int is exact in a double, so this overload clamps without rounding.
     */
    public static int range(int in, int limMin, int limMax) {
        return (int) range((double) in, (double) limMin, (double) limMax);
    }

    /**
     * List of units (~Temperature extension)
     */
    public enum Units {
        K("K", "Kelvin"),
        C("°C", "Celsius"),
        F("°F", "Fahrenheit"),
        Ra("°Ra", "Rankine"),

        De("°De", "Delisle"),
        N("°N", "Newton"),
        Re("°Ré", "Réaumur"),
        Ro("°Rø", "Rømer");


        private final String unit;
        private final String nameU;

        Units(String in, String nameU) {
            unit = in;
            this.nameU = nameU;
        }

        public String getUnit() {
            return unit;
        }

        /**
         * Converts the kelvin temperature to a value in the unit of the enum instance
         *
         * @param in Temperature in kelvin
         * @return Temperature in value of this instance
         * @throws ArithmeticException if the unit has no conversion
         */
        public float calcValue(float in) throws ArithmeticException {
            // Example for 300 K: C gives 26.85, F gives 540 - 459.67 = 80.33, and De gives 3 *
            // 73.15 / 2 = 109.725.
            switch (this) {
                case K:
                    return in;
                case C:
                    return in - 273.15f;
                case F:
                    return (9 * in) / 5 - 459.67f;
                case Ra:
                    return 9 * in / 5;
                case De:
                    return 3 * (373.15f - in) / 2;
                case N:
                    return 33 * (in - 273.15f) / 100f;
                case Ro:
                    return 21f * (in - 273.15f) / 40f + 7.5f;
                case Re:
                    return 4f * (in - 273.15f) / 5f;
                // Every constant has a case above, so this throw is reached only if a new constant
                // is added without one.
                default:
                    throw new ArithmeticException("IMPOSSIBLE STATE REACHED");
            }
        }

        /**
         * Converts a temperature in the unit of the enum instance to kelvin
         *
         * @param in Temperature in value of this instance
         * @return Temperature in kelvin
         * @throws ArithmeticException if the unit has no conversion
         */
        public float calcValue2K(float in) throws ArithmeticException {
            // Each case inverts the matching case in calcValue, so calcValue2K(calcValue(t))
            // returns t up to float rounding. For example, 109.725 °De gives 373.15 - 73.15 = 300
            // K.
            switch (this) {
                case K:
                    return in;
                case C:
                    return in + 273.15f;
                case F:
                    return 5 * (in + 459.67f) / 9;
                case Ra:
                    return 5 * in / 9;
                case De:
                    return -2 * in / 3 + 373.15f;
                case N:
                    return 100f * in / 33f + 273.15f;
                case Re:
                    return 5f * in / 4f + 273.15f;
                case Ro:
                    return 40f * (in - 7.5f) / 21f + 273.15f;
                default:
                    throw new ArithmeticException("IMPOSSIBLE STATE REACHED");
            }
        }

        @Override
        public String toString() {
            return nameU + " (" + unit + ")";
        }
    }

    /**
     * Possible color palettes
     */
    public enum ColorPalette {
        // ############# internal palettes begin ##############
        Arctic(R.raw.arctic, RenderedImage.Palette.Arctic),
        /**
         * Several constants share one SDK palette: Irongray with Iron, Inverted_Gray with Gray,
         * Double_Rainbow with Rainbow, and all three wheels with Wheel. getFlirPal therefore does
         * not identify a constant on its own.
         */
        Iron(R.raw.iron, RenderedImage.Palette.Iron),
        Irongray(R.raw.irongrey, RenderedImage.Palette.Iron),
        Lava(R.raw.lava, RenderedImage.Palette.Lava),
        Gray(R.raw.bw, RenderedImage.Palette.Gray),
        Inverted_Gray(R.raw.blackhot, RenderedImage.Palette.Gray),
        Rainbow(R.raw.rainbow, RenderedImage.Palette.Rainbow),
        Double_Rainbow(R.raw.double_rainbow2, RenderedImage.Palette.Rainbow),
        Rain(R.raw.rain_hc, RenderedImage.Palette.Contrast),
        // ############# internal palettes end ##############
        // ############# other palettes begin ##############
        Color_Wheel_12_Colors(R.raw.color_wheel12, RenderedImage.Palette.Wheel),
        Color_Wheel_6_Colors(R.raw.color_wheel6, RenderedImage.Palette.Wheel),
        Color_Wheel_RedHot(R.raw.color_wheel_redhot, RenderedImage.Palette.Wheel);
        // ############# other palettes end ##############

        private final RenderedImage.Palette pal;
        private final int fileId;

        ColorPalette(int fileId, RenderedImage.Palette pal) {
            this.fileId = fileId;
            this.pal = pal;
        }

        public int getFileID() {
            return fileId;
        }

        public RenderedImage.Palette getFlirPal() {
            return pal;
        }

        @Override
        public String toString() {
            return this.name().replace("_", " ");
        }
    }
}
