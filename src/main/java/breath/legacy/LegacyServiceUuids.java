/*
 * Holds legacy service UUIDs, whose vendor UUID has the first group CD06FD00, beside CD06FD03 and
 * CD06FD04 for the legacy characteristics.
 */
package breath.legacy;

import MiveVia.Utilities.BluetoothUtils;
import java.util.UUID;

public class LegacyServiceUuids {
  public static final UUID deviceInformationService = UUID.fromString(BluetoothUtils.expandShortUuid("180A"));
  public static final UUID batteryService = UUID.fromString(BluetoothUtils.expandShortUuid("180F"));
  public static final UUID vendorService = UUID.fromString("CD06FD00-4AFF-11E3-8F96-0800200C9A66");
}
