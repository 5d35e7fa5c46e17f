/*
 * Runnable that stores a GATT callback and a BluetoothGatt. When run, it passes both to the static
 * BleManagerGattCallback.discoverServices, so that call can be queued like any other task. The
 * constructor is private, so create is the only way to build one.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;

import no.nordicsemi.android.ble.BleManager;

public final class GattConnectTask implements Runnable {
    private final BluetoothGatt gatt;
    private final BleManager.BleManagerGattCallback callback;

    private GattConnectTask(BleManager.BleManagerGattCallback callback, BluetoothGatt gatt) {
        this.callback = callback;
        this.gatt = gatt;
    }

    public static Runnable create(BleManager.BleManagerGattCallback callback, BluetoothGatt gatt) {
        return new GattConnectTask(callback, gatt);
    }

    @Override public void run() {
        BleManager.BleManagerGattCallback.discoverServices(callback, gatt);
    }
}
