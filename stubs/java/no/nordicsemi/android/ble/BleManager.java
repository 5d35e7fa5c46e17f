/*
 * Stand-in for the BLE manager library, whose API as the project calls it is not served: a small
 * working replacement with only the members that the project's code uses. See README.md.
 */
package no.nordicsemi.android.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Deque;
import java.util.UUID;

import unnamed.GattConnectTask;
import unnamed.GattNextRequestTask;

/**
 * Connects to one device, discovers its services and runs the subclass's initialisation requests
 * one at a time. The Battery Service is handled here: its level goes to the callbacks.
 */
public abstract class BleManager<E extends BleManagerCallbacks> {
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    protected E mCallbacks;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private boolean connected;
    private boolean userDisconnected;

    public BleManager(Context context) {
        this.context = context.getApplicationContext();
    }

    protected Context getContext() {
        return context;
    }

    public void setGattCallbacks(E callbacks) {
        mCallbacks = callbacks;
    }

    protected abstract BleManagerGattCallback getGattCallback();

    protected boolean shouldAutoConnect() {
        return false;
    }

    /** Opens a new GATT link to the device, replacing any earlier one. */
    public void connect(BluetoothDevice device) {
        if (gatt != null) {
            gatt.close();
        }
        this.device = device;
        connected = false;
        userDisconnected = false;
        mCallbacks.onDeviceConnecting(device);
        gatt = device.connectGatt(context, shouldAutoConnect(), getGattCallback());
    }

    /** Disconnects on purpose: the drop that follows is not a link loss. */
    public void close() {
        // The library's close closes the GATT at once. While connected, this stub's close
        // disconnects as the library's disconnect does, closes the GATT only when the drop is
        // reported, and reports that drop as asked for, not as a link loss.
        userDisconnected = true;
        if (gatt == null) {
            return;
        }
        if (connected) {
            mCallbacks.onDeviceDisconnecting(device);
            gatt.disconnect();
        } else {
            gatt.close();
            gatt = null;
        }
    }

    /**
     * Writes the notification descriptor of the battery level characteristic.
     *
     * @return whether the write could be started
     */
    public boolean setBatteryNotifications(boolean enable) {
        BluetoothGattCharacteristic batteryLevel = gatt == null ? null : getBatteryLevel(gatt);
        return batteryLevel != null && setNotifications(gatt, batteryLevel, enable);
    }

    private static BluetoothGattCharacteristic getBatteryLevel(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(BATTERY_SERVICE);
        return service == null ? null : service.getCharacteristic(BATTERY_LEVEL);
    }

    private static boolean setNotifications(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                            boolean enable) {
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIGURATION);
        if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    /** One initialisation step, run by the gatt callback after service discovery. */
    public static final class Request {
        private enum Type { READ, ENABLE_NOTIFICATIONS, CONNECTION_PRIORITY, MTU }

        private final Type type;
        private final BluetoothGattCharacteristic characteristic;
        private final int value;

        private Request(Type type, BluetoothGattCharacteristic characteristic, int value) {
            this.type = type;
            this.characteristic = characteristic;
            this.value = value;
        }

        public static Request newReadRequest(BluetoothGattCharacteristic characteristic) {
            return new Request(Type.READ, characteristic, 0);
        }

        public static Request newEnableNotificationsRequest(BluetoothGattCharacteristic characteristic) {
            return new Request(Type.ENABLE_NOTIFICATIONS, characteristic, 0);
        }

        public static Request newConnectionPriorityRequest(int priority) {
            return new Request(Type.CONNECTION_PRIORITY, null, priority);
        }

        public static Request newMtuRequest(int mtu) {
            return new Request(Type.MTU, null, mtu);
        }

        /** @return whether a completion callback is to be awaited */
        private boolean execute(BluetoothGatt gatt) {
            switch (type) {
                case READ:
                    return gatt.readCharacteristic(characteristic);
                case ENABLE_NOTIFICATIONS:
                    return setNotifications(gatt, characteristic, true);
                case CONNECTION_PRIORITY:
                    gatt.requestConnectionPriority(value);
                    return false;
                default:
                    return gatt.requestMtu(value);
            }
        }
    }

    public abstract class BleManagerGattCallback extends BluetoothGattCallback {
        private Deque<Request> requests;
        private Request current;

        protected abstract Deque<Request> initGatt(BluetoothGatt gatt);

        protected abstract boolean isRequiredServiceSupported(BluetoothGatt gatt);

        protected boolean isOptionalServiceSupported(BluetoothGatt gatt) {
            return false;
        }

        /** Called on every drop, asked for or not. */
        protected abstract void onDeviceDisconnected();

        protected void onDeviceReady() {
        }

        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }

        protected void onConnectionUpdated(int interval, int latency, int timeout) {
        }

        /** The posted step that follows a link coming up: service discovery. */
        public static void discoverServices(BleManager.BleManagerGattCallback callback, BluetoothGatt gatt) {
            gatt.discoverServices();
        }

        /** The posted step that starts the next initialisation request. */
        public static void runNextRequest(BleManager.BleManagerGattCallback callback) {
            callback.nextRequest();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                mCallbacks.onDeviceConnected(gatt.getDevice());
                handler.post(GattConnectTask.create(this, gatt));
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                requests = null;
                current = null;
                onDeviceDisconnected();
                if (userDisconnected) {
                    gatt.close();
                    if (gatt == BleManager.this.gatt) {
                        BleManager.this.gatt = null;
                    }
                    mCallbacks.onDeviceDisconnected(gatt.getDevice());
                } else {
                    mCallbacks.onLinklossOccur(gatt.getDevice());
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onError(gatt.getDevice(), "Service discovery failed", status);
                return;
            }
            if (!isRequiredServiceSupported(gatt)) {
                // The library disconnects after reporting an unsupported device; this stub only
                // reports it and leaves the link up.
                mCallbacks.onDeviceNotSupported(gatt.getDevice());
                return;
            }
            mCallbacks.onServicesDiscovered(gatt.getDevice(), isOptionalServiceSupported(gatt));
            requests = initGatt(gatt);
            BluetoothGattCharacteristic batteryLevel = getBatteryLevel(gatt);
            if (batteryLevel != null && mCallbacks.shouldEnableBatteryLevelNotifications(gatt.getDevice())) {
                requests.add(Request.newEnableNotificationsRequest(batteryLevel));
            }
            nextRequest();
        }

        private void nextRequest() {
            if (requests == null) {
                return;
            }
            current = requests.poll();
            if (current == null) {
                requests = null;
                onDeviceReady();
                mCallbacks.onDeviceReady(device);
            } else if (!current.execute(gatt)) {
                current = null;
                handler.post(GattNextRequestTask.create(this));
            }
        }

        /** A completion moves the queue on only while one of its requests is running. */
        private void requestCompleted(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                mCallbacks.onError(gatt.getDevice(), "Request failed", status);
            }
            if (current != null) {
                current = null;
                handler.post(GattNextRequestTask.create(this));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristicRead(gatt, characteristic);
            }
            requestCompleted(gatt, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (BATTERY_LEVEL.equals(characteristic.getUuid())) {
                mCallbacks.onBatteryValueReceived(gatt.getDevice(),
                        characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
            } else {
                onCharacteristicNotified(gatt, characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            requestCompleted(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            requestCompleted(gatt, status);
        }

        @Override
        public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout,
                                        int status) {
            onConnectionUpdated(interval, latency, timeout);
        }
    }
}
