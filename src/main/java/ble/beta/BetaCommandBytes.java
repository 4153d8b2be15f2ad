package ble.beta;

public class BetaCommandBytes {

  /**
   * Single-element arrays whose elements callers can still change, so they must not write to them.
   */
  public static final byte[] COMMAND_117 = new byte[]{(byte) 0x75 };
  public static final byte[] COMMAND_114_3 = new byte[]{ (byte) 0x72, 0x03 };
}
