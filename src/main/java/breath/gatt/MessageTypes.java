/*
 * Names single message-type bytes, each constant named after the decimal value of its hex literal.
 */
package breath.gatt;

public class MessageTypes {
  public static final byte typeZero = (byte)0x00;
  public static final byte typeOne = (byte)0x01;
  public static final byte typeTwo = (byte)0x02;

  /**
   * Values are not in numeric order: 0x13 is 19 decimal, and 0x0C further down is 12.
   */
  public static final byte typeNineteen = (byte)0x13;
  public static final byte typeTwenty = (byte)0x14;
  public static final byte typeTwentyOne = (byte)0x15;
  public static final byte typeTwentyTwo = (byte)0x16;
  public static final byte typeTwentyThree = (byte)0x17;
  public static final byte typeFive = (byte)0x05;
  public static final byte typeSeven = (byte)0x07;
  public static final byte typeTwelve = (byte)0x0C;
  public static final byte typeEleven = (byte)0x0B;
}
