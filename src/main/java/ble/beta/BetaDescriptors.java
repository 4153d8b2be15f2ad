/*
 * Holds the descriptor UUID a client writes to enable notifications.
 */
package ble.beta;

import java.util.UUID;

import MiveVia.Utilities.BluetoothUtils;

//0x2902
public class BetaDescriptors {
  public final static UUID CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString(BluetoothUtils.expandShortUuid("2902"));
}
