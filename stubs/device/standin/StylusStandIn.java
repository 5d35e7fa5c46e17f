/*
 * Stand-in for the Scriba stylus, a device: it plays the stylus on Robolectric's Bluetooth shadows
 * for the tests and the example. It is not the stylus's firmware. See README.md.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Advertises with the Heart Rate (0x180D) and Battery (0x180F) services, accepts every connection,
 * and sends the pressure and battery values it is handed while their notifications are enabled.
 */
public final class StylusStandIn {
    private static final UUID CLIENT_CONFIGURATION = uuid(0x2902);

    private final String name;
    private final BluetoothDevice device;
    private final BluetoothGattService heartRate = new BluetoothGattService(uuid(0x180D),
            BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService battery = new BluetoothGattService(uuid(0x180F),
            BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic measurement = notifying(heartRate, 0x2A37);
    private final BluetoothGattCharacteristic batteryLevel = notifying(battery, 0x2A19);
    private int batteryDescriptorWrites;
    private BluetoothGatt gatt;

    public StylusStandIn(String address, String name) {
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        BluetoothGattCharacteristic location = new BluetoothGattCharacteristic(uuid(0x2A38),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        location.setValue(new byte[] {1});
        heartRate.addCharacteristic(location);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Makes the stylus seen by every scan running now and by each scan started later. */
    public void advertise() {
        byte[] name = this.name.getBytes(StandardCharsets.UTF_8);
        byte[] record = Arrays.copyOf(new byte[] {2, 0x01, 0x06, 5, 0x03, 0x0D, 0x18, 0x0F, 0x18,
                (byte) (name.length + 1), 0x09}, 11 + name.length);
        System.arraycopy(name, 0, record, 11, name.length);
        // The signal strength is fixed at -50 and each running scan gets this result once here,
        // whereas a real advertiser keeps being seen with a varying signal strength.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (scan.scanFilters().stream().allMatch(filter -> filter.matches(result))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Sends a raw pressure: 8-bit up to 255, 16-bit above. */
    public void press(int raw) {
        notify(measurement, raw > 0xFF ? new byte[] {1, (byte) raw, (byte) (raw >> 8)} : new byte[] {0, (byte) raw});
    }

    public void reportBattery(int level) {
        notify(batteryLevel, new byte[] {(byte) level});
    }

    /** Drops the link without being asked. */
    public void drop() {
        onStackThread(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()));
    }

    public boolean isLinkClosed() {
        return gatt == null || shadowOf(gatt).isClosed();
    }

    /** How many values the central has written to the battery level's notification descriptor. */
    public int getBatteryDescriptorWrites() {
        return batteryDescriptorWrites;
    }

    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt link = shadowOf(gatt);
        link.addDiscoverableService(heartRate);
        link.addDiscoverableService(battery);
        link.allowCharacteristicNotification(measurement);
        link.allowCharacteristicNotification(batteryLevel);
        new Handler(Looper.getMainLooper()).post(
                () -> onStackThread(() -> link.notifyConnection(device.getAddress())));
    }

    /** Link changes reach the app on a thread of the Bluetooth stack, as on a phone. */
    private static void onStackThread(Runnable event) {
        Thread thread = new Thread(event, "Bluetooth stack");
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        // Notifications count as enabled while this one shared descriptor holds the enable value,
        // and nothing resets it when a link closes or a new one opens, unlike a Bluetooth GATT
        // server, which keeps this setting per client and resets it at each connection for a
        // client that is not bonded.
        byte[] configuration = characteristic.getDescriptor(CLIENT_CONFIGURATION).getValue();
        if (gatt != null && Arrays.equals(configuration, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            characteristic.setValue(value);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
        }
    }

    private BluetoothGattCharacteristic notifying(BluetoothGattService service, int id) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(id),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                if (service == battery) {
                    batteryDescriptorWrites++;
                }
                return super.setValue(value);
            }
        });
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private static UUID uuid(int id) {
        return UUID.fromString(String.format("%08X-0000-1000-8000-00805f9b34fb", id));
    }
}
