/*
 * Runs MobileDevice against a Robolectric shadow GATT whose discovered general service holds four
 * readable and writable characteristics. A write is checked by reading back the value now stored
 * on that service's characteristic. Incoming values are handed straight to onCharacteristicRead on
 * a fresh one-byte characteristic, so they never go through the CommandQueue. Listener calls
 * collect in calls, in order.
 */
package MiveVia.Mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import MiveVia.API.Recorder;
import MiveVia.Commands.CommandQueue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import ble.beta.BetaCharacteristics;
import ble.beta.BetaServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MobileDeviceTest {
    private final List<String> calls = new ArrayList<>();
    private BluetoothGatt gatt;
    private MobileDevice mobile;

    @Before
    public void setUp() {
        // setUp builds a new GATT before every test, so values written by one test never carry
        // into the next.
        gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        BluetoothGattService general = new BluetoothGattService(BetaServices.GENERAL, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Only these four characteristics exist in the general service; there is no firmware
        // characteristic.
        for (UUID uuid : new UUID[]{BetaCharacteristics.LED_ONE, BetaCharacteristics.LED_TWO, BetaCharacteristics.LED_PULSE,
            BetaCharacteristics.SERIAL_NUMBER}) {
            general.addCharacteristic(new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ, 0));
        }
        shadowOf(gatt).addDiscoverableService(general);
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
        });
        gatt.discoverServices();
        // The queue gets an empty callback of its own. The tests call MobileDevice's callback
        // methods directly.
        mobile = new MobileDevice(null, new CommandQueue(new BluetoothGattCallback() {
        }), null, gatt, Recorder.listener(calls));
    }

    private byte[] written(UUID characteristic) {
        return gatt.getService(BetaServices.GENERAL).getCharacteristic(characteristic).getValue();
    }

    private void read(UUID uuid, int value) {
        // The device only needs the UUID and the value here, so properties and permissions are
        // left at 0.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, 0, 0);
        characteristic.setValue(new byte[]{(byte) value});
        mobile.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
    }

    @Test
    public void transmitPowerLevelsMapToDbm() {
        // Levels 0 to 3 map to -23, -6, 0 and 4 dBm. Level 4 gives 0, the same as level 2.
        for (int level = 0; level <= 4; level++) {
            read(BetaCharacteristics.TRANSMIT_POWER, level);
        }
        assertEquals(Arrays.asList("BACtrackTransmitPower[-23]", "BACtrackTransmitPower[-6]", "BACtrackTransmitPower[0]",
            "BACtrackTransmitPower[4]", "BACtrackTransmitPower[0]"), calls);
    }

    @Test
    public void batteryByteIsTwelveMillivoltSteps() {
        // 75 steps above 3.0 V is 3.9 V, in the 3.8 V to 4.0 V band; then 4.2 V twice.
        read(BetaCharacteristics.BATTERY_VOLTAGE, 75);
        // A byte of 100 is 3.0 V plus 100 × 12 mV, which is 4.2 V. As with the C6, the level moves
        // to 3 only on the second reading in that band. Every reading sends the level before the
        // raw byte.
        read(BetaCharacteristics.BATTERY_VOLTAGE, 100);
        read(BetaCharacteristics.BATTERY_VOLTAGE, 100);
        assertEquals(Arrays.asList("BACtrackBatteryLevel[2]", "BACtrackBatteryVoltage[75]", "BACtrackBatteryLevel[2]",
            "BACtrackBatteryVoltage[100]", "BACtrackBatteryLevel[3]", "BACtrackBatteryVoltage[100]"), calls);
    }

    @Test
    public void readsWaitForServiceDiscovery() {
        // Before onServicesDiscovered the read is refused and returns false.
        assertFalse(mobile.readSerialNumber());
        mobile.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        assertTrue(mobile.readSerialNumber());
        // This stays false after discovery, and the service built in setUp has no firmware
        // characteristic.
        assertFalse(mobile.readFirmwareVersion());
    }

    @Test
    public void optionsLedAndConfigWrites() {
        // Both options share one byte on LED_PULSE: the first is bit 0 and the second is bit 1.
        // Setting both gives 3, and clearing the first leaves 2.
        mobile.setFirstOption(true);
        mobile.setSecondOption(true);
        assertArrayEquals(new byte[]{3}, written(BetaCharacteristics.LED_PULSE));
        mobile.setFirstOption(false);
        assertArrayEquals(new byte[]{2}, written(BetaCharacteristics.LED_PULSE));

        mobile.setLedEnabled(true);
        assertArrayEquals(new byte[]{(byte) 0x9F}, written(BetaCharacteristics.LED_TWO));
        // Only the low byte is written, so 256 becomes 0; in the same way, 0x1FF becomes 0xFF
        // below.
        mobile.writeConfigByte(256);
        assertArrayEquals(new byte[]{0}, written(BetaCharacteristics.LED_TWO));
        mobile.setConfigByte(0x1FF);
        assertArrayEquals(new byte[]{(byte) 0xFF}, written(BetaCharacteristics.LED_ONE));
        // This call writes 0 to LED_ONE, replacing the 0xFF set just before.
        mobile.setLedTwoEnabled(false);
        assertArrayEquals(new byte[]{0}, written(BetaCharacteristics.LED_ONE));
    }
}
