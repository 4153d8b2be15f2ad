/*
 * Holds gamma service UUIDs: two full custom services sharing one base, plus the standard Device
 * Information (180A) and Battery (180F) services.
 */
package ble.gamma;

import java.util.UUID;

import MiveVia.Utilities.BluetoothUtils;

public class GammaServices {

  public static final UUID BREATH = UUID.fromString("3CAA0001-0060-4787-9DA2-533C53B399A0");
  public static final UUID CUSTOM_SERVICE_1001 = UUID.fromString("3CAA1001-0060-4787-9DA2-533C53B399A0");
  public static final UUID DEVICE_INFO_SERVICE = UUID.fromString(BluetoothUtils.expandShortUuid("180A"));
  public static final UUID BATTERY_SERVICE = UUID.fromString(BluetoothUtils.expandShortUuid("180F"));

}
