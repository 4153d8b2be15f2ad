package ble.beta;

public class BetaCommandBytes {

  /**
   * Arrays whose elements callers can still change, so they must not write to them. SENSOR_STATUS
   * is written to RESET_DEVICE to ask the V1 mobile for its sensor status.
   */
  public static final byte[] SENSOR_STATUS = new byte[]{(byte) 0x75 };
  public static final byte[] DEVICE_STATE_REQUEST = new byte[]{ (byte) 0x72, 0x03 };
}
