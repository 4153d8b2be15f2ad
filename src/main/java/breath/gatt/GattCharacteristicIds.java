/*
 * Collects characteristic UUIDs: four standard ones expanded from short ids through
 * BluetoothUtils, and two vendor ones parsed from full 128-bit strings.
 */
package breath.gatt;

import MiveVia.Utilities.BluetoothUtils;
import java.util.UUID;

public class GattCharacteristicIds {
  public static final UUID serialNumber = UUID.fromString(BluetoothUtils.expandShortUuid("2A25"));
  public static final UUID firmwareRevision = UUID.fromString(BluetoothUtils.expandShortUuid("2A26"));
  public static final UUID hardwareRevision = UUID.fromString(BluetoothUtils.expandShortUuid("2A27"));
  public static final UUID batteryLevel = UUID.fromString(BluetoothUtils.expandShortUuid("2A19"));
  /**
   * The vendor write and notify UUIDs differ only in their first group, e8f90002 versus e8f90003.
   */
  public static final UUID vendorWriteCharacteristic = UUID.fromString("e8f90002-0708-430d-93c2-37a17a6191fc");
  public static final UUID vendorNotifyCharacteristic = UUID.fromString("e8f90003-0708-430d-93c2-37a17a6191fc");
}
