/*
 * Static helpers for the driver that check Bluetooth and permissions and store the chosen stylus
 * in a private SharedPreferences file by its Bluetooth address. saveDevice writes the address and
 * clearDevice removes it; restoreDevice rebuilds a ScribaStylusDevice from it, which the service
 * uses to decide whether the driver is configured.
 */
package com.soltenia.artflow.input.scriba;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.zenvilio.sdk.android.scribasdk.ScribaStylusDevice;

public class Utils {
    private static final String DEVICE_DRIVER_SETTINGS = "scriba_device_driver.properties";
    private static final String KEY_DEVICE_ADDRESS = "scriba_device_address";
    private static final String KEY_DEVICE_WAS_CONNECTED = "scriba_device_was_connected";

    public static boolean isBleEnabled(Context context) {
        BluetoothAdapter bleAdapter = getBleAdapter(context);
        // False on a device with no Bluetooth adapter as well as when Bluetooth is off.
        return bleAdapter != null && bleAdapter.isEnabled();
    }

    public static boolean hasBlePermissions(Context context) {
        return hasPermissions(context, Manifest.permission.BLUETOOTH)
                && hasPermissions(context, Manifest.permission.BLUETOOTH_ADMIN);
    }

    public static boolean hasLocationPermission(Context context) {
        // Only coarse location is checked; fine location is not required here.
        return hasPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static SharedPreferences getSettings(Context context) {
        return context.getSharedPreferences(DEVICE_DRIVER_SETTINGS, Context.MODE_PRIVATE);
    }

    public static void saveDevice(Context context, ScribaStylusDevice device) {
        SharedPreferences settings = getSettings(context);
        // apply writes in the background; saving also sets the was-connected flag.
        settings.edit()
                .putString(KEY_DEVICE_ADDRESS, device.getBluetoothDevice().getAddress())
                .putBoolean(KEY_DEVICE_WAS_CONNECTED, true)
                .apply();
    }

    /**
     * Returns null when no address is saved, there is no adapter, or Bluetooth is off, so with
     * Bluetooth off a configured stylus reads as not configured.
     */
    public static ScribaStylusDevice restoreDevice(Context context) {
        SharedPreferences settings = getSettings(context);

        String address = settings.getString(KEY_DEVICE_ADDRESS, null);
        if (address != null) {
            BluetoothAdapter bleAdapter = getBleAdapter(context);
            if (bleAdapter != null && bleAdapter.isEnabled()) {
                BluetoothDevice btDevice = bleAdapter.getRemoteDevice(address);
                if (btDevice != null) {
                    return new ScribaStylusDevice(null, btDevice, 0, true);
                }
            }
        }
        return null;
    }

    public static void clearDevice(Context context) {
        // Removes both keys; restoreDevice then returns null until saveDevice is called again.
        getSettings(context).edit()
                .remove(KEY_DEVICE_ADDRESS)
                .remove(KEY_DEVICE_WAS_CONNECTED)
                .apply();
    }

    private static boolean hasPermissions(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static BluetoothAdapter getBleAdapter(Context context) {
        BluetoothManager bleManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bleManager.getAdapter();
    }

    /**
     * Only static members, so construction is blocked.
     */
    private Utils() {}
}
