package ble.beta;

import java.util.UUID;

import MiveVia.Utilities.BluetoothUtils;

//Bluetooth GATT Characteristic definitions.
public class BetaCharacteristics {
  /**
   * Each constant is named by its 16-bit id, which is expanded to a full UUID.
   */
  public final static UUID VENDOR_FFFE = UUID.fromString(BluetoothUtils.expandShortUuid("FFFE"));
  public final static UUID VENDOR_FFFC = UUID.fromString(BluetoothUtils.expandShortUuid("FFFC"));
  public final static UUID VENDOR_FFFB = UUID.fromString(BluetoothUtils.expandShortUuid("FFFB"));
  public final static UUID VENDOR_FFF9 = UUID.fromString(BluetoothUtils.expandShortUuid("FFF9"));
  public final static UUID VENDOR_FFFF = UUID.fromString(BluetoothUtils.expandShortUuid("FFFF"));
  public final static UUID VENDOR_FFF6 = UUID.fromString(BluetoothUtils.expandShortUuid("FFF6"));
  public final static UUID VENDOR_FFF7 = UUID.fromString(BluetoothUtils.expandShortUuid("FFF7"));
  public final static UUID VENDOR_FFF8 = UUID.fromString(BluetoothUtils.expandShortUuid("FFF8"));

  /**
   * Standard Firmware Revision String and Battery Level characteristics.
   */
  public final static UUID FIRMWARE_REVISION = UUID.fromString(BluetoothUtils.expandShortUuid("2A26"));
  public final static UUID BATTERY_LEVEL = UUID.fromString(BluetoothUtils.expandShortUuid("2A19"));

  public final static UUID VENDOR_FFF1 = UUID.fromString(BluetoothUtils.expandShortUuid("FFF1"));

  public final static UUID VENDOR_FFA1 = UUID.fromString(BluetoothUtils.expandShortUuid("FFA1"));
  public final static UUID VENDOR_FFA2 = UUID.fromString(BluetoothUtils.expandShortUuid("FFA2"));

}
