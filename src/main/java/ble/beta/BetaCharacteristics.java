/*
 * Holds the beta device's GATT characteristic UUIDs, all built from 16-bit ids. These are standard
 * Device Information and Battery ids plus FFxx ids that the file's own services and comments tie
 * to the device.
 */
package ble.beta;

import java.util.UUID;

import MiveVia.Utilities.BluetoothUtils;

//Bluetooth GATT Characteristic definitions.
public class BetaCharacteristics {
  /**
   * Each constant's 16-bit id is expanded to a full UUID.
   */
  public final static UUID TRANSMIT_POWER = UUID.fromString(BluetoothUtils.expandShortUuid("FFFE"));
  public final static UUID CALIBRATION = UUID.fromString(BluetoothUtils.expandShortUuid("FFFC"));
  public final static UUID RESET_DEVICE = UUID.fromString(BluetoothUtils.expandShortUuid("FFFB"));
  public final static UUID PROTECTION = UUID.fromString(BluetoothUtils.expandShortUuid("FFF9"));
  /**
   * Uses FFFF rather than the standard 0x2A25 serial number id used by the alpha and gamma
   * definitions.
   */
  public final static UUID SERIAL_NUMBER = UUID.fromString(BluetoothUtils.expandShortUuid("FFFF"));
  public final static UUID LED_ONE = UUID.fromString(BluetoothUtils.expandShortUuid("FFF6"));
  public final static UUID LED_TWO = UUID.fromString(BluetoothUtils.expandShortUuid("FFF7"));
  public final static UUID LED_PULSE = UUID.fromString(BluetoothUtils.expandShortUuid("FFF8"));

  /**
   * 0x2A26 is the standard Firmware Revision String and 0x2A19 the standard Battery Level
   * characteristic.
   */
  public final static UUID FIRMWARE_VERSION = UUID.fromString(BluetoothUtils.expandShortUuid("2A26"));
  public final static UUID BATTERY_VOLTAGE = UUID.fromString(BluetoothUtils.expandShortUuid("2A19"));

  public final static UUID VENDOR_FFF1 = UUID.fromString(BluetoothUtils.expandShortUuid("FFF1"));

  /**
   * These two ids share the FFAx range with BetaServices.SERIAL (FFA0).
   */
  public final static UUID SERIAL_TX = UUID.fromString(BluetoothUtils.expandShortUuid("FFA1"));
  public final static UUID SERIAL_RX = UUID.fromString(BluetoothUtils.expandShortUuid("FFA2"));

}
