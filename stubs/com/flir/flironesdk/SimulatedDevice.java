/*
 * Stand-in for the FLIR One SDK's simulated camera: plays recorded thermal frames in a loop.
 * The recording format is this stand-in's own: the ASCII magic "TFRM", the frame width and
 * height as little-endian 16-bit numbers, then frames of width * height little-endian 16-bit
 * thermal counts, row by row, up to the end of the stream.
 */
package com.flir.flironesdk;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class SimulatedDevice extends Device {
    /** The simulated camera's battery: full and running on its own charge. */
    private static final byte BATTERY_PERCENT = 100;

    private final List<short[]> frames = new ArrayList<>();
    private final int width;
    private final int height;
    private final int framePeriodMillis;
    private volatile Thread streamThread;

    /**
     * @param framePeriodMillis the time between two frames of the stream, in milliseconds
     * @throws IOException when the stream can't be read or holds no frames
     */
    public SimulatedDevice(Delegate delegate, Context context, InputStream frameStream, int framePeriodMillis)
            throws IOException {
        super(delegate);
        this.framePeriodMillis = framePeriodMillis;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = frameStream.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        frameStream.close();
        ByteBuffer data = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        if (data.remaining() < 8 || data.get() != 'T' || data.get() != 'F' || data.get() != 'R' || data.get() != 'M') {
            throw new IOException("Not a simulated frame recording");
        }
        width = data.getShort() & 0xFFFF;
        height = data.getShort() & 0xFFFF;
        int frameBytes = width * height * 2;
        while (frameBytes > 0 && data.remaining() >= frameBytes) {
            short[] counts = new short[width * height];
            data.asShortBuffer().get(counts);
            data.position(data.position() + frameBytes);
            frames.add(counts);
        }
        if (frames.isEmpty() || data.hasRemaining()) {
            throw new IOException("The recording holds no whole frames");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                SimulatedDevice.this.delegate.onDeviceConnected(SimulatedDevice.this);
            }
        });
    }

    @Override
    public void setPowerUpdateDelegate(PowerUpdateDelegate powerDelegate) {
        super.setPowerUpdateDelegate(powerDelegate);
        if (powerDelegate != null) {
            powerDelegate.onBatteryPercentageReceived(BATTERY_PERCENT);
            powerDelegate.onBatteryChargingStateReceived(BatteryChargingState.NO_CHARGING);
        }
    }

    @Override
    public synchronized void startFrameStream(final StreamDelegate streamDelegate) {
        stopFrameStream();
        streamThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; Thread.currentThread() == streamThread; i = (i + 1) % frames.size()) {
                        streamDelegate.onFrameReceived(new Frame(frames.get(i), width, height));
                        Thread.sleep(framePeriodMillis);
                    }
                } catch (InterruptedException e) {
                    // stopFrameStream ends the stream
                }
            }
        }, "SimulatedDevice stream");
        streamThread.start();
    }

    @Override
    public synchronized void stopFrameStream() {
        Thread thread = streamThread;
        streamThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }
}
