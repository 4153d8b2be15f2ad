/*
 * Names response-code bytes that all have the high bit set, so each is negative as a Java byte
 * (0x80 is -128).
 */
package breath.gatt;

public class ResponseCodes {
  public static final byte errorCode = (byte)0x80;
  public static final byte resultCode = (byte)0x82;
  public static final byte ackCode = (byte)0x93;
  public static final byte nackCode = (byte)0x94;
  public static final byte timeoutCode = (byte)0x97;
  public static final byte busyCode = (byte)0x85;
  public static final byte abortCode = (byte)0x8b;
}
