/*
 * Holds packet type bytes and fixed request byte sequences for the alpha device.
 */
package ble.alpha;

public class AlphaPacketTypes {

  public static final byte TYPE_6 = (byte) 0x06;
  public static final byte TYPE_9 = (byte) 0x09;

  public final static byte[] DEVICE_INFO_REQUEST = new byte[]{(byte) 0x05, (byte) 0x0A};
  public final static byte[] COUNTDOWN_REQUEST = new byte[]{(byte) 0x00, (byte) 0x01};
  public final static byte[] LAST_RESULT_REQUEST = new byte[]{(byte) 0x08};
  /**
   * The two bytes equal TYPE_6 and TYPE_9 above.
   */
  public final static byte[] STATUS_REQUEST = new byte[]{(byte) 0x06, (byte) 0x09};
}
