package breath.legacy;

/**
 * Names give the decimal value: 0x10 is 16, 0x17 is 23.
 */
public class CommandBytes {
  public static final byte commandSixteen = (byte)0x10;
  public static final byte commandTwo = (byte)0x02;
  public static final byte commandTwentyThree = (byte)0x17;
}
