/*
 * Keeps one shared BLE manager that is also its own BleManagerCallbacks, turning connection events
 * and notified values into PressureListener calls. Call getInstance, setListener and
 * attachGattCallbacks before connecting, since the callbacks use the listener without a null
 * check. During setup the gatt callback looks up the measurement characteristic (required) and the
 * body location characteristic (optional) in the HEART_RATE_SERVICE_UUID service and caches both
 * in fields. initGatt then queues the startup requests. Each later notification is parsed into an
 * int and forwarded, and at the end of setup the device stored at connection is asked to bond.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import java.util.Deque;
import java.util.LinkedList;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.BleManagerCallbacks;

public class PressureBleManager extends BleManager<BleManagerCallbacks> implements BleManagerCallbacks {
    static final String LOG_TAG = "PressureBleManager";
    private static PressureBleManager instance = null;
    PressureListener listener;
    final static UUID
        HEART_RATE_SERVICE_UUID = UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb"),
        BODY_SENSOR_LOCATION_UUID = UUID.fromString("00002A38-0000-1000-8000-00805f9b34fb"),
        MEASUREMENT_CHARACTERISTIC_UUID = UUID.fromString("00002A37-0000-1000-8000-00805f9b34fb");

    /**
     * Filled by the two support checks, read by initGatt and the notification path, and cleared on
     * disconnect, so each connection looks them up afresh.
     */
    BluetoothGattCharacteristic measurementCharacteristic, bodyLocationCharacteristic;
    /**
     * Stored by onDeviceConnected and used by onDeviceReady to start bonding.
     */
    BluetoothDevice device;
    public static PressureBleManager getInstance(Context context) {
        if (instance == null) {
            instance = new PressureBleManager(context);
        }
        return instance;
    }
    private PressureBleManager(Context context) {
        super(context);
    }
    public void setListener(PressureListener listener) {
        this.listener = listener;
    }
    /**
     * getInstance is the only creator, so instance is this object. Registering it is what routes
     * the callback methods below to this class.
     */
    public void attachGattCallbacks() {
        instance.setGattCallbacks(this);
    }
    @Override
    protected BleManagerGattCallback getGattCallback() {
        return gattCallback;
    }
    public Context getAppContext() {
        return this.getContext();
    }
    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        // Null devices are ignored here and in the disconnect, link-loss and battery callbacks, so
        // none of those four passes a null device to the listener.
        if (device != null) {
            Request.newConnectionPriorityRequest(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            this.device = device;
            listener.onConnectedToDevice(device);
        }
    }
    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        if (device != null) {
            listener.onDisconnectedToDevice(device);
        }
    }
    @Override
    public void onLinklossOccur(BluetoothDevice device) {
        if (device != null) {
            listener.onLinkLossOccurred(device);
        }
    }
    @Override
    public void onDeviceReady(BluetoothDevice device) {
        Log.d(LOG_TAG, "READY");
    }

    @Override
    public void onBatteryValueReceived(BluetoothDevice device, int value) {
        Log.d(LOG_TAG, "battery value received");
        if (device != null) {
            listener.onBatteryLevelValueReceived(device, value);
        }
    }
    @Override
    public void onBondingRequired(BluetoothDevice device) {
        Log.d(LOG_TAG, "bonding required");
    }
    @Override
    public void onBonded(BluetoothDevice device) {
        Log.d(LOG_TAG, "Bonded with: " + device.getName());
    }
    /**
     * Returning true for every device opts in to battery level notifications, whose values arrive
     * in onBatteryValueReceived.
     */
    @Override
    public boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device) {
        return true;
    }
    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
        // do nothing
    }
    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) {
        // do nothing
    }
    @Override
    public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {
        // do nothing
    }
    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) {
        Log.e(LOG_TAG, errorCode + " " + message);
    }
    @Override
    public void onDeviceNotSupported(BluetoothDevice device) {
        // do nothing
    }
    /**
     * Returning true asks the library to connect using Android's autoConnect mode.
     */
    @Override
    protected boolean shouldAutoConnect() {
        return true;
    }

    private final BleManagerGattCallback gattCallback = new BleManagerGattCallback() {
        // Builds the startup queue in this order: a read of the body location characteristic (only
        // when the optional check found it), a high connection priority request, notifications on
        // the measurement characteristic, and then an MTU request of 185.
        @Override
        protected Deque<Request> initGatt(final BluetoothGatt gatt) {
            final LinkedList<Request> requests = new LinkedList<>();
            if (bodyLocationCharacteristic != null) {
                requests.add(Request.newReadRequest(bodyLocationCharacteristic));
            }
            requests.add(Request.newConnectionPriorityRequest(BluetoothGatt.CONNECTION_PRIORITY_HIGH));
            requests.add(Request.newEnableNotificationsRequest(measurementCharacteristic));
            requests.add(Request.newMtuRequest(185));
            return requests;
        }
        @Override
        protected void onDeviceDisconnected() {
            bodyLocationCharacteristic = null;
            measurementCharacteristic = null;
        }
        // Returns true only if the service exists and holds the measurement characteristic. A
        // missing service leaves the field as it was, which is null after a disconnect.
        @Override
        protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
            final BluetoothGattService heartRateService = gatt.getService(HEART_RATE_SERVICE_UUID);
            if (heartRateService != null) {
                measurementCharacteristic = heartRateService.getCharacteristic(MEASUREMENT_CHARACTERISTIC_UUID);
            }
            return measurementCharacteristic != null;
        }
        // Uses the same lookup for the optional characteristic. A false result only drops the body
        // location read from initGatt.
        @Override
        protected boolean isOptionalServiceSupported(final BluetoothGatt gatt) {
            final BluetoothGattService heartRateService = gatt.getService(HEART_RATE_SERVICE_UUID);
            if (heartRateService != null) {
                bodyLocationCharacteristic = heartRateService.getCharacteristic(BODY_SENSOR_LOCATION_UUID);
            }
            return bodyLocationCharacteristic != null;
        }
        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            Log.d(LOG_TAG, "\"" + CharacteristicParser.parse(characteristic) + "\" received");
        }
        @Override
        public void onCharacteristicNotified(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            int pressureValue;
            // Byte 0 holds flags and the value starts at offset 1. Example: bytes 0x00,0x2A give
            // 42, while 0x01,0x2C,0x01 read bytes 1 and 2 as little-endian unsigned 16-bit, giving
            // 300.
            final byte[] data = characteristic.getValue();
            // Bit 0 of the flags byte selects a 16-bit value instead of an 8-bit one
            if (isValueFlagSet(data[0]))
                pressureValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
            else
                pressureValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
            listener.onPressureValueReceived(pressureValue);
        }

        @Override
        public void onConnectionUpdated(int interval, int latency, int timeout) {
            Log.d(LOG_TAG, "CONNECTION UPDATED interval: " + interval + " latency: " + latency + " timeout: " + timeout);
        }

        // Starts bonding with the device stored by onDeviceConnected. That field is null until
        // onDeviceConnected has run.
        @Override
        public void onDeviceReady() {
            Log.d(LOG_TAG, "initilisation finished");
            device.createBond();
        }
    };

    /**
     * Tests bit 0 only: flags 0x01 or 0x11 give true, and 0x10 gives false.
     */
    private boolean isValueFlagSet(byte b) {
        return ((b & 0x01) != 0);
    }
}
