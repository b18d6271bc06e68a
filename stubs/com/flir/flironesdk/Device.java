/*
 * Stand-in for the FLIR One SDK's Device, which no registry serves: a plain replacement written
 * from this app's calls. It drives no hardware; discovery never finds a USB camera, and
 * SimulatedDevice plays recorded frames.
 */
package com.flir.flironesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public abstract class Device {
    public interface Delegate {
        void onTuningStateChanged(TuningState tuningState);

        void onAutomaticTuningChanged(boolean automatic);

        void onDeviceConnected(Device device);

        void onDeviceDisconnected(Device device);
    }

    public interface StreamDelegate {
        void onFrameReceived(Frame frame);
    }

    public interface PowerUpdateDelegate {
        void onBatteryChargingStateReceived(BatteryChargingState state);

        void onBatteryPercentageReceived(byte percentage);
    }

    public enum TuningState {
        InProgress,
        Done
    }

    public enum BatteryChargingState {
        NO_CHARGING,
        CHARGING,
        CHARGING_SMART_PHONE_ONLY,
        CHARGING_SMART_PHONE_FAULT_HEAT,
        FAULT,
        FAULT_HEAT,
        FAULT_BAD_CHARGER,
        BAD
    }

    /** How long a tuning (the shutter closing over the sensor) takes, in milliseconds. */
    static final long TUNING_MILLIS = 1000;

    private static boolean discovering = false;

    protected final Delegate delegate;
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected PowerUpdateDelegate powerDelegate;

    protected Device(Delegate delegate) {
        this.delegate = delegate;
    }

    /** The device classes this SDK drives. */
    public static Set<Class<? extends Device>> getSupportedDeviceClasses(Context context) {
        return new HashSet<Class<? extends Device>>(Arrays.asList(FlirUsbDevice.class, SimulatedDevice.class));
    }

    /**
     * Starts looking for a camera on USB. No camera is attached to these machines, so none is
     * ever reported.
     *
     * @throws IllegalStateException when discovery is already running
     */
    public static synchronized void startDiscovery(Context context, Delegate delegate) {
        if (discovering) {
            throw new IllegalStateException("Discovery is already running");
        }
        discovering = true;
    }

    public static synchronized void stopDiscovery() {
        discovering = false;
    }

    public abstract void startFrameStream(StreamDelegate streamDelegate);

    public abstract void stopFrameStream();

    public void setPowerUpdateDelegate(PowerUpdateDelegate powerDelegate) {
        this.powerDelegate = powerDelegate;
    }

    public void setAutomaticTuning(boolean automatic) {
        delegate.onAutomaticTuningChanged(automatic);
    }

    /** Reports the tuning as in progress, then as done once it has taken its time. */
    public void performTuning() {
        delegate.onTuningStateChanged(TuningState.InProgress);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                delegate.onTuningStateChanged(TuningState.Done);
            }
        }, TUNING_MILLIS);
    }
}
