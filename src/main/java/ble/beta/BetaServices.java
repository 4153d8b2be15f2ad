/*
 * Holds beta service UUIDs: FFF0 and FFA0 alongside the standard Device Information (180A) and
 * Battery (180F) services.
 */
package ble.beta;

import java.util.UUID;

import MiveVia.Utilities.BluetoothUtils;

  public class BetaServices {
    public static final UUID GENERAL = UUID.fromString(BluetoothUtils.expandShortUuid("FFF0"));
    public static final UUID DEVICE_INFORMATION = UUID.fromString(BluetoothUtils.expandShortUuid("180A"));
    public final static UUID BATTERY = UUID.fromString(BluetoothUtils.expandShortUuid("180F"));
    public static final UUID SERIAL = UUID.fromString(BluetoothUtils.expandShortUuid("FFA0"));
}
