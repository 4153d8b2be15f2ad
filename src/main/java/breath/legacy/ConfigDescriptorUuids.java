/*
 * Builds the same descriptor UUID as breath.gatt.DescriptorUuids, so the two compare equal.
 */
package breath.legacy;

import MiveVia.Utilities.BluetoothUtils;
import java.util.UUID;

public class ConfigDescriptorUuids {
  public static final UUID clientConfigDescriptor = UUID.fromString(BluetoothUtils.expandShortUuid("2902"));
}
