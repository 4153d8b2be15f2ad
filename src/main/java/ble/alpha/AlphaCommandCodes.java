/*
 * Single-byte command codes, each named after its decimal value, e.g. 0x0e is CODE_14 and 0x0a is
 * CODE_10.
 */
package ble.alpha;

public class AlphaCommandCodes {
  public static final byte CODE_14 = 0xe;
  public static final byte CODE_15 = 0xf;
  public static final byte CODE_2 = 0x02;
  public static final byte CODE_7 = 0x07;
  public static final byte CODE_8 = 0x08;
  public static final byte CODE_9 = 0x09;
  public static final byte CODE_10 = 0x0a;
  public static final byte CODE_11 = 0x0b;
  public static final byte CODE_12 = 0x0c;
}
