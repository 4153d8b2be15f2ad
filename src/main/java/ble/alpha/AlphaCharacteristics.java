/*
 * Holds GATT characteristic UUIDs for the alpha device, mixing one full custom UUID with standard
 * 16-bit ids expanded to full UUIDs.
 */
package ble.alpha;

import java.util.UUID;

import MiveVia.Utilities.BluetoothUtils;

//Bluetooth GATT Characteristic definitions.
public class AlphaCharacteristics {
  /**
   * Shares its base with GENERAL in AlphaServices.
   */
  public final static UUID CUSTOM_CHARACTERISTIC = UUID.fromString("862BFFF1-7D59-4359-8B59-A96DB28BC679");
  /**
   * 0x2A25 and 0x2A26 are the standard Serial Number String and Firmware Revision String
   * characteristics.
   */
  public final static UUID SERIAL_NUMBER = UUID.fromString(BluetoothUtils.expandShortUuid("2A25")); //0x2a25
  public final static UUID TRANSMIT_POWER = UUID.fromString(BluetoothUtils.expandShortUuid("FFFE"));
  public final static UUID CALIBRATION = UUID.fromString(BluetoothUtils.expandShortUuid("FFFC"));
  public final static UUID PROTECTION = UUID.fromString(BluetoothUtils.expandShortUuid("FFF9"));
  public final static UUID FIRMWARE_REVISION = UUID.fromString(BluetoothUtils.expandShortUuid("2A26")); //0x2a26
}
