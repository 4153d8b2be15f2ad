/*
 * Holds one descriptor UUID, expanded from the short id "2902" when the class loads.
 */
package breath.gatt;

import MiveVia.Utilities.BluetoothUtils;
import java.util.UUID;

public class DescriptorUuids {
  public static final UUID clientConfigDescriptor = UUID.fromString(BluetoothUtils.expandShortUuid("2902"));
}
