package georg.com.thermal_camera.Common;

/**
 * Class holds information required for the remote control for calibration etc.
 */
public class CalibrationData {
    /**
     * Defaults until FileScanners.scanCalibRSC overwrites them; R2 holds the reciprocal of the
     * scanned J1 value.
     */
    public float R1 = 18453.355f; //from rsc
    public float R2 = 0.013993904f; //from rsc
    public float B = 1460.6f; //from rsc
    public float O = -7003f; //from rsc

    public float F = 1f; //from rsc
    public float Emissivity = 1f;
    /**
     * 298.15 K is 25 °C.
     */
    public float ReflectionTmp = 298.15f;
    public float Distance = 0f;
    public float tau = 1.0f;

    public boolean ND_on = false;
}
