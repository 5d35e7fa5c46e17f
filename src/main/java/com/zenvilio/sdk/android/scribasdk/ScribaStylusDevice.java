package com.zenvilio.sdk.android.scribasdk;

import android.bluetooth.BluetoothDevice;

import unnamed.PressureBleManager;

/**
 * A stylus found by a scan or restored from settings. Two devices are equal when they wrap the same
 * Bluetooth device, so a repeated batch of the same styluses compares equal.
 */
public class ScribaStylusDevice {

    public enum ScribaDeviceState {
        SCRIBA_DEVICE_STATE_CONNECTED,
        SCRIBA_DEVICE_STATE_DISCONNECTED
    }

    private final BluetoothDevice bluetoothDevice;
    private final boolean connectedBefore;
    private ScribaDeviceState state = ScribaDeviceState.SCRIBA_DEVICE_STATE_DISCONNECTED;

    public ScribaStylusDevice(PressureBleManager manager, BluetoothDevice bluetoothDevice, int rssi,
                              boolean previouslyConnected) {
        this.bluetoothDevice = bluetoothDevice;
        this.connectedBefore = previouslyConnected;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public ScribaDeviceState getState() {
        return state;
    }

    public void setState(ScribaDeviceState state) {
        this.state = state;
    }

    public boolean getConnectedBefore() {
        return connectedBefore;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ScribaStylusDevice
                && bluetoothDevice.equals(((ScribaStylusDevice) obj).bluetoothDevice);
    }

    @Override
    public int hashCode() {
        return bluetoothDevice.hashCode();
    }
}
