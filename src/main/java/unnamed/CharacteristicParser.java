package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Turns a characteristic's value into text for the log: its bytes in hex, e.g. "(0x) 01-2C".
 */
public class CharacteristicParser {
    public static String parse(BluetoothGattCharacteristic characteristic) {
        final byte[] value = characteristic.getValue();
        if (value == null || value.length == 0) {
            return "";
        }
        StringBuilder text = new StringBuilder("(0x) ");
        for (int i = 0; i < value.length; i++) {
            if (i > 0) {
                text.append('-');
            }
            text.append(String.format("%02X", value[i]));
        }
        return text.toString();
    }
}
