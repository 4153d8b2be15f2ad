package ble.gamma;

public class GammaCommandBytes {
  /**
   * Same bytes as BetaCommandBytes; callers must not write to these arrays.
   */
  public static final byte[] COMMAND_117 = new byte[]{(byte) 0x75 };
  public static final byte[] COMMAND_114_3 = new byte[]{(byte) 0x72, 0x03 };
}
