package ble.beta;

import java.util.UUID;

import MiveVia.Utilities.BluetoothUtils;

  public class BetaServices {
    public static final UUID VENDOR_SERVICE_FFF0 = UUID.fromString(BluetoothUtils.expandShortUuid("FFF0"));
    public static final UUID DEVICE_INFO_SERVICE = UUID.fromString(BluetoothUtils.expandShortUuid("180A"));
    /**
     * Standard Battery service; 0x180A above is Device Information.
     */
    public final static UUID BATTERY_SERVICE = UUID.fromString(BluetoothUtils.expandShortUuid("180F"));
    public static final UUID VENDOR_SERVICE_FFA0 = UUID.fromString(BluetoothUtils.expandShortUuid("FFA0"));
}
