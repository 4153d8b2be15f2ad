package ble.beta;

public class MobileCommandIds {
  /**
   * Written to RESET_DEVICE to ask the V1 mobile for its sensor status; the family's 0x75 command.
   */
  public static final byte[] SENSOR_STATUS = BetaCommandBytes.COMMAND_117;
}
