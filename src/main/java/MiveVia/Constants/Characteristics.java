/*
 * Defines characteristic UUIDs as constants built once, when the class is initialized.
 * UUID.fromString would throw if an expanded id were malformed, and that would fail the class
 * initialization.
 */
package MiveVia.Constants;

import MiveVia.Utilities.BluetoothUtils;

import java.util.UUID;

/**
 * Short ids are expanded to full UUIDs by BluetoothUtils.expandShortUuid. 2A26 and 2A19 are standard
 * Bluetooth assigned numbers; the others are device-specific.
 */
public class Characteristics {

    //Characteristics for Mobile Devices
    public static final UUID FIRMWARE_VERSION = UUID.fromString(BluetoothUtils.expandShortUuid("2A26"));
    public static final UUID SERIAL_RX = UUID.fromString(BluetoothUtils.expandShortUuid("FFA2"));
    public static final UUID SERIAL_TX = UUID.fromString(BluetoothUtils.expandShortUuid("FFA1"));
    /**
     * Each constant is a full 128-bit UUID, so it can be passed straight to calls that take
     * java.util.UUID, such as service or characteristic lookups.
     */
    public static final UUID RESET_DEVICE = UUID.fromString(BluetoothUtils.expandShortUuid("FFFB"));
    public static final UUID TRANSMIT_POWER = UUID.fromString(BluetoothUtils.expandShortUuid("FFFE"));
    public static final UUID CALIBRATION = UUID.fromString(BluetoothUtils.expandShortUuid("FFFC"));
    public static final UUID PROTECTION = UUID.fromString(BluetoothUtils.expandShortUuid("FFF9"));
    public static final UUID LED_ONE = UUID.fromString(BluetoothUtils.expandShortUuid("FFF6"));
    public static final UUID LED_TWO = UUID.fromString(BluetoothUtils.expandShortUuid("FFF7"));
    public static final UUID LED_PULSE = UUID.fromString(BluetoothUtils.expandShortUuid("FFF8"));
    /**
     * 2A19 is the standard Battery Level id, so this expands to the same full UUID that any
     * Bluetooth stack uses for that characteristic.
     */
    public static final UUID BATTERY_VOLTAGE = UUID.fromString(BluetoothUtils.expandShortUuid("2A19"));

}
