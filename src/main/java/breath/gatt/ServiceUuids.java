/*
 * Holds service UUIDs: two standard services expanded from short ids when the class loads, and two
 * vendor services parsed from full 128-bit strings.
 */
package breath.gatt;

import MiveVia.Utilities.BluetoothUtils;
import java.util.UUID;

public class ServiceUuids {
  public static final UUID deviceInformationService = UUID.fromString(BluetoothUtils.expandShortUuid("180A"));
  public static final UUID batteryService = UUID.fromString(BluetoothUtils.expandShortUuid("180F"));

  public static final UUID vendorService = UUID.fromString("e8f90001-0708-430d-93c2-37a17a6191fc");
  public static final UUID vendorServiceAlt = UUID.fromString("e8f90002-0708-430d-93c2-37a17a6191fc");
}
