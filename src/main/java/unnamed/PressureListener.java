/*
 * Events PressureBleManager forwards to the app: connection changes, link loss, battery level and
 * each parsed pressure integer.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;

public interface PressureListener {
    void onConnectedToDevice(BluetoothDevice device);
    void onDisconnectedToDevice(BluetoothDevice device);
    void onLinkLossOccurred(BluetoothDevice device);
    void onPressureValueReceived(int pressure);
    void onBatteryLevelValueReceived(BluetoothDevice device, int batteryLevel);
}
