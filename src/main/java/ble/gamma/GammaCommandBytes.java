/*
 * Repeats BetaCommandBytes' two request arrays with identical values.
 */
package ble.gamma;

public class GammaCommandBytes {
  public static final byte[] SENSOR_STATUS = new byte[]{(byte) 0x75 };
  public static final byte[] DEVICE_STATE_REQUEST = new byte[]{(byte) 0x72, 0x03 };
}
