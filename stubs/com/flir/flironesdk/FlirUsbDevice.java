/*
 * Stand-in for the FLIR One SDK's USB camera class. No camera is attached to these machines, so
 * discovery never creates one; the class exists so the app can ask whether USB is supported.
 */
package com.flir.flironesdk;

public abstract class FlirUsbDevice extends Device {
    private FlirUsbDevice(Delegate delegate) {
        super(delegate);
    }
}
