/*
 * Holds the gamma device's characteristic UUIDs: standard firmware, battery and serial ids plus
 * four full custom UUIDs.
 */
package ble.gamma;

import java.util.UUID;

import MiveVia.Utilities.BluetoothUtils;

//Bluetooth GATT Characteristic definitions.
public class GammaCharacteristics {
  public final static UUID FIRMWARE_REVISION = UUID.fromString(BluetoothUtils.expandShortUuid("2A26"));
  public final static UUID BATTERY_LEVEL = UUID.fromString(BluetoothUtils.expandShortUuid("2A19"));
  public final static UUID SERIAL_NUMBER = UUID.fromString(BluetoothUtils.expandShortUuid("2A25"));

  /**
   * These differ from GammaServices' BREATH and CUSTOM_SERVICE_1001 only at the end of the first
   * group; UUID.fromString ignores the case difference.
   */
  public final static UUID CUSTOM_0002 = UUID.fromString("3caa0002-0060-4787-9da2-533c53b399a0");
  public final static UUID CUSTOM_0003 = UUID.fromString("3caa0003-0060-4787-9da2-533c53b399a0");
  public final static UUID CUSTOM_1002 = UUID.fromString("3caa1002-0060-4787-9da2-533c53b399a0");
  public final static UUID CUSTOM_1003 = UUID.fromString("3caa1003-0060-4787-9da2-533c53b399a0");
}
