/*
 * Runnable that, when run, hands its stored GATT callback to the static
 * BleManagerGattCallback.runNextRequest. The private constructor leaves create as the only way to
 * build one.
 */
package unnamed;

import no.nordicsemi.android.ble.BleManager;

public final class GattNextRequestTask implements Runnable {
    private final BleManager.BleManagerGattCallback callback;

    private GattNextRequestTask(BleManager.BleManagerGattCallback callback) {
        this.callback = callback;
    }

    public static Runnable create(BleManager.BleManagerGattCallback callback) {
        return new GattNextRequestTask(callback);
    }

    @Override public void run() {
        BleManager.BleManagerGattCallback.runNextRequest(callback);
    }
}
