/*
 * Holds the standard Client Characteristic Configuration descriptor UUID.
 */
package ble.alpha;

import java.util.UUID;

import MiveVia.Utilities.BluetoothUtils;

public class AlphaDescriptors {
  public final static UUID CLIENT_CONFIG = UUID.fromString(BluetoothUtils.expandShortUuid("2902"));
}
