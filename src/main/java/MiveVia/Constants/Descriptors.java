/*
 * Holds the client characteristic configuration descriptor UUID, built once from its short id.
 */
package MiveVia.Constants;

import MiveVia.Utilities.BluetoothUtils;

import java.util.UUID;

public class Descriptors {

    public static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString(BluetoothUtils.expandShortUuid("2902"));
}
