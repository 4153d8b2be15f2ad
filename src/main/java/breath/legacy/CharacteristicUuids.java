/*
 * Holds legacy characteristic UUIDs: two expanded from short ids and two vendor ones parsed from
 * full strings.
 */
package breath.legacy;

import MiveVia.Utilities.BluetoothUtils;
import java.util.UUID;

public class CharacteristicUuids {
  public static final UUID batteryLevel = UUID.fromString(BluetoothUtils.expandShortUuid("2A19"));
  public static final UUID firmwareRevision = UUID.fromString(BluetoothUtils.expandShortUuid("2A26"));

  /**
   * These vendor UUIDs share every group but the first with LegacyServiceUuids.vendorService, and
   * UUID.fromString accepts their uppercase hex.
   */
  public static final UUID vendorWriteCharacteristic = UUID.fromString("CD06FD04-4AFF-11E3-8F96-0800200C9A66");
  public static final UUID vendorNotifyCharacteristic = UUID.fromString("CD06FD03-4AFF-11E3-8F96-0800200C9A66");
}
