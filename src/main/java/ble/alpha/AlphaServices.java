package ble.alpha;

import java.util.UUID;

import MiveVia.Utilities.BluetoothUtils;

public class AlphaServices {
  public static final UUID CUSTOM_SERVICE = UUID.fromString("d12eFFF0-1243-47a9-952c-f962382d49bb");
  /**
   * The C6/C8 service that C6Breathalyzer talks to; 0x180A below is the standard Device Information
   * service.
   */
  public final static UUID GENERAL = UUID.fromString("862BFFF0-7D59-4359-8B59-A96DB28BC679");
  public final static UUID DEVICE_INFO_SERVICE = UUID.fromString(BluetoothUtils.expandShortUuid("180A"));
}
