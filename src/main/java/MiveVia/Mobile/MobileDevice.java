/*
 * Drives one breathalyzer model over GATT using the ble.beta UUIDs. Each request method finds its
 * service and characteristic on the stored connection, wraps the read or write in a command and
 * enqueues it on the shared CommandQueue. It returns whether the request was queued, not whether
 * it succeeded. Read results handed to onCharacteristicRead are decoded by characteristic UUID and
 * passed to the BacTrackListener, while a change notification only queues a fresh read. Battery
 * voltage feeds a level that needs two agreeing readings to change.
 */
package MiveVia.Mobile;

import MiveVia.API.BacTrackListener;
import MiveVia.API.BreathalyzerApi;
import MiveVia.Commands.Command;
import MiveVia.Commands.CommandQueue;
import MiveVia.Commands.ReadCharacteristicCommand;
import MiveVia.Commands.WriteCharacteristicCommand;
import MiveVia.Constants.BACTrackDeviceType;
import MiveVia.Constants.BACtrackUnit;
import MiveVia.Utilities.BluetoothUtils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import ble.beta.BetaCharacteristics;
import ble.beta.BetaCommandBytes;
import ble.beta.BetaDescriptors;
import ble.beta.BetaServices;

import java.util.UUID;

public class MobileDevice implements BreathalyzerApi {
    public static final String DEVICE_NAME = "SmartBreathalyzer";
    private static final String LOG_TAG = "BACtrackAPI_Mobile";

    /**
     * Band edges in volts for the 0-4 battery level. updateBatteryLevel compares against them
     * strictly on the first reading and with inclusive upper edges afterwards.
     */
    private static final float LEVEL_1_VOLTAGE = 3.7f;
    private static final float LEVEL_2_VOLTAGE = 3.8f;
    private static final float LEVEL_3_VOLTAGE = 4.0f;
    private static final float LEVEL_4_VOLTAGE = 5.9f;

    // The first option setting
    private boolean firstOption = false;
    // The second option setting
    private boolean secondOption = false;

    // Used for determining last read voltage level and comparing to current voltage level
    private float lastVoltage;
    // Battery level from 0 to 4
    private int batteryLevel;
    /**
     * Receives every decoded value and status that this class reports.
     */
    private final BacTrackListener listener;


    /**
     * Used for all service lookups and given to every command. The gatt parameters of the
     * callbacks are ignored in favor of this field.
     */
    private BluetoothGatt gatt;
    /**
     * False until onServicesDiscovered runs. readCharacteristic refuses while it is false, but
     * writeCharacteristic does not consult it.
     */
    private boolean servicesDiscovered;
    private boolean connected;
    /**
     * Decodes SERIAL_RX values and holds the use count that reportUseCount passes on.
     */
    private BreathTestParser breathTestParser;
    private final CommandQueue commandQueue;
    /**
     * Passed to every command this class creates, so completions, failures and timeouts go to the
     * holder of this listener, not to this class.
     */
    private final Command.CommandListener commandListener;
    private final Context context;

    /**
     * Treats the given gatt as already connected. The -1 battery values mark that no voltage has
     * been read yet.
     */
    public MobileDevice(final Context context, CommandQueue commandQueue, Command.CommandListener commandListener, BluetoothGatt gatt, BacTrackListener listener) {
        Log.w(LOG_TAG, "Warning: Breathalyzer V1 is deprecated");

        breathTestParser = new BreathTestParser();

        this.context = context;
        this.commandQueue = commandQueue;
        this.listener = listener;
        this.commandListener = commandListener;
        this.gatt = gatt;
        this.connected = true;

        Log.d( LOG_TAG, "BACtrackAPI created successfully.");
        this.lastVoltage = -1; // Initializing last voltage
        // A negative level selects the first-reading branch of updateBatteryLevel. The -1 in
        // lastVoltage is overwritten by that first reading before it is ever compared.
        this.batteryLevel = -1; // default
    }

    // Implement some BreathalyzerApi functions
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Dispatches on the characteristic's UUID. The status argument is not consulted.
        UUID characteristicUuid = characteristic.getUuid();

        byte[] valueBytes = characteristic.getValue();
        // A read with no value is logged and dropped, and the listener hears nothing for it.
        if (valueBytes == null) {
            Log.e(LOG_TAG, String.format("valueRead is null, cannot process value for characteristic %s", characteristicUuid));
            return;
        }

        if (characteristicUuid.equals(BetaCharacteristics.FIRMWARE_VERSION)) {
            String firmwareVersion = new String(valueBytes);
            Log.d( LOG_TAG, String.format("Firmware version read: %s", firmwareVersion));
            this.listener.BACtrackFirmwareVersion(firmwareVersion);
        } else if (characteristicUuid.equals(BetaCharacteristics.SERIAL_NUMBER)) {
            String serial = BluetoothUtils.toSerial(valueBytes);
            Log.d(LOG_TAG, String.format("Serial Hex read: %s", serial));
            this.listener.BACtrackSerial(serial);
        } else if (characteristicUuid.equals(BetaCharacteristics.BATTERY_VOLTAGE)) {
            // Only the first byte is used, and the listener gets that raw signed byte rather than
            // the derived voltage.
            byte level = valueBytes[0];
            Log.d( LOG_TAG, String.format("Battery voltage read: %s", level));
            // Masking makes the byte unsigned and maps 0-100 onto 3.0-4.2 V and beyond. Raw 50
            // gives 50*0.012+3.0 = 3.6 V; byte -56 becomes 200 and gives 5.4 V.
            float voltage = (level & 255) * 0.01F * (4.2F - 3.0F) + 3.0F;
            updateBatteryLevel(voltage);
            this.listener.BACtrackBatteryVoltage(level);
        } else if (characteristicUuid.equals(BetaCharacteristics.TRANSMIT_POWER)) {
            byte level = valueBytes[0];
            byte power;
            // Codes 0 to 3 map to -23, -6, 0 and 4. Any other code, negative bytes included,
            // reports 0, so a 0 does not tell code 2 apart from an unknown code.
            if (level == 0) {
                power = -23;
            } else if (level == 1) {
                power = -6;
            } else if (level == 2) {
                power = 0;
            } else if (level == 3) {
                power = 4;
            } else {
                power = 0;
            }

            Log.d( LOG_TAG, String.format("Transmit power read: %s", power));
            this.listener.BACtrackTransmitPower(power);
        } else if (characteristicUuid.equals(BetaCharacteristics.CALIBRATION)) {
            Log.d( LOG_TAG, String.format("Calibration results read: %s", BluetoothUtils.toHexString(valueBytes)));
            this.listener.BACtrackCalibrationResults(valueBytes);
        } else if (characteristicUuid.equals(BetaCharacteristics.PROTECTION)) {
            Log.d( LOG_TAG, String.format("Protection bytes read: %s", BluetoothUtils.toHexString(valueBytes)));
            this.listener.BACtrackProtectionBytes(valueBytes);
        } else if (characteristicUuid.equals(BetaCharacteristics.SERIAL_RX)) {
            // Serial data goes to the parser, which reports to the listener itself, tagged with
            // the mobile device type.
            breathTestParser.parse(valueBytes, this.listener, BACTrackDeviceType.BACTrackDeviceType_MOBILE);
        } else {
            Log.d(LOG_TAG, String.format("Unknown characteristic read: %s is %s", characteristicUuid, BluetoothUtils.toHexString(valueBytes)));
        }
    }

    /**
     * Write results are ignored here, whatever their status.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The notified value is not used. A read of the same characteristic is queued on the
        // stored gatt, and its result arrives through onCharacteristicRead. This path skips the
        // connected and servicesDiscovered checks.
        ReadCharacteristicCommand cmd = new ReadCharacteristicCommand(commandListener, this.gatt, characteristic);
        commandQueue.enqueue(cmd);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // The status is not checked, so any discovery callback enables reads.
        Log.d( LOG_TAG, "Service discovery completed successfully");
        this.servicesDiscovered = true;
    }

    /**
     * Reports the parser's current count and always returns true. Nothing is read from the device.
     */
    @Override
    public boolean reportUseCount() {
        // Call listener with use count
        int useCount = breathTestParser.getUseCount();
        this.listener.BACtrackUseCount(useCount);
        return true;
    }

    @Override
    public boolean readFirmwareVersion() {
        // Each read method returns true once the read is queued, and the value comes later through
        // onCharacteristicRead. Firmware is read from the device information service, battery
        // voltage from the battery service, and the rest from GENERAL.
        return readCharacteristic(BetaServices.DEVICE_INFORMATION, BetaCharacteristics.FIRMWARE_VERSION);
    }

    @Override
    public boolean readSerialNumber() {
        return readCharacteristic(BetaServices.GENERAL, BetaCharacteristics.SERIAL_NUMBER);
    }

    @Override
    public boolean readCalibrationResults() {
        return readCharacteristic(BetaServices.GENERAL, BetaCharacteristics.CALIBRATION);
    }

    @Override
    public boolean readBatteryVoltage() {
        return readCharacteristic(BetaServices.BATTERY, BetaCharacteristics.BATTERY_VOLTAGE);
    }

    @Override
    public boolean requestTransmitPower() {
        return readCharacteristic(BetaServices.GENERAL, BetaCharacteristics.TRANSMIT_POWER);
    }

    @Override
    public boolean readProtectionBytes() {
        return readCharacteristic(BetaServices.GENERAL, BetaCharacteristics.PROTECTION);
    }

    public boolean testCall() {
        Log.e(LOG_TAG, "testCall currently not used for Mobile");
        return false;
    }

    /**
     * The checks run in order: connection flag, discovery flag, service, characteristic. The first
     * that fails logs and returns false, and nothing is queued.
     */
    private boolean readCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        if (!connected) {
            Log.e( LOG_TAG, "Cannot request characteristic read: mBreathalyzerIsConnected is false");
            return false;
        }

        if (!servicesDiscovered) {
            Log.e(LOG_TAG, "Cannot request characteristic read: mServicesDiscovered is false");
            return false;
        }

        BluetoothGattService service = this.gatt.getService(serviceUuid);
        if (service == null) {
            Log.e( LOG_TAG, "Cannot request characteristic read: service is null");
            return false;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
        if (characteristic == null) {
            Log.e(LOG_TAG, "Cannot request characteristic read: characteristic is null");
            return false;
        }
        ReadCharacteristicCommand cmd = new ReadCharacteristicCommand(commandListener, this.gatt, characteristic);
        commandQueue.enqueue(cmd);
        return true;
    }

    /**
     * Unlike readCharacteristic, this does not check the connection or discovery flags. A missing
     * service leaves the characteristic null, so one message covers both cases.
     */
    private boolean writeCharacteristic(byte[] buffer, UUID serviceUuid, UUID characteristicUuid) {

        BluetoothGattService service = this.gatt.getService(serviceUuid);
        BluetoothGattCharacteristic characteristic = null;
        if (service != null) {
            characteristic = service.getCharacteristic(characteristicUuid);
        }

        String errorMsg = "";
        if (characteristic == null) {
            errorMsg = String.format("Characteristic (UUID: %s) is null", characteristicUuid);
        } else if (!characteristic.setValue(buffer)) {
            errorMsg = String.format("Could not set local value of characteristic (UUID: %s)", characteristicUuid);
        }

        // Any error message set above stops the write before anything is queued.
        if (!errorMsg.isEmpty()) {
            Log.e(LOG_TAG, errorMsg);
            return false;
        }

        // The default write type asks for a response, so completion is reported through
        // onCharacteristicWrite.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        // The command sets the same buffer again when it runs, so the setValue above serves mainly
        // as the local check.
        WriteCharacteristicCommand cmd = new WriteCharacteristicCommand(commandListener, this.gatt, characteristic, buffer);
        commandQueue.enqueue(cmd);
        return true;
    }

    private boolean writeBreathCommand(byte[] buffer) {
        // Breath commands are encoded by BreathTestParser and written to SERIAL_TX in the serial
        // service.
        return writeCharacteristic(BreathTestParser.encode(buffer), BetaServices.SERIAL, BetaCharacteristics.SERIAL_TX);
    }

    @Override
    public void release() {
    }

    @Override
    public boolean readSensorStatus() {
        // Sends a write rather than a read: the SENSOR_STATUS command bytes go to RESET_DEVICE.
        return writeCharacteristic(BetaCommandBytes.SENSOR_STATUS, BetaServices.GENERAL, BetaCharacteristics.RESET_DEVICE);
    }

    /**
     * These three getters report the serial service, SERIAL_RX and the configuration descriptor,
     * which are the UUIDs for the breath-data characteristic and its notification setting.
     */
    @Override
    public UUID getMainServiceUuid() {
        return BetaServices.SERIAL;
    }

    @Override
    public UUID getBreathCharacteristicUuid() {
        return BetaCharacteristics.SERIAL_RX;
    }

    @Override
    public UUID getNotificationDescriptorUuid() {
        return BetaDescriptors.CLIENT_CHARACTERISTIC_CONFIGURATION;
    }

    @Override
    public boolean requiresBonding() {
        return false;
    }

    @Override
    public void reportConnected() {
        this.listener.BACtrackConnected(BACTrackDeviceType.BACTrackDeviceType_MOBILE);
    }

    @Override
    public boolean setFirstOption(boolean value) {
        // Each option setter stores its flag and then rewrites both flags together through
        // writeOptions.
        this.firstOption = value;
        return writeOptions();
    }

    @Override
    public boolean setSecondOption(boolean value) {
        this.secondOption = value;
        return writeOptions();
    }

    @Override
    public boolean setLedEnabled(boolean enabled) {
        // Writes 0x9F when enabled and 0x00 otherwise, to LED_TWO.
        byte[] b = {(byte) (enabled ? 0x9F : 0x00)};
        return writeCharacteristic(b, BetaServices.GENERAL, BetaCharacteristics.LED_TWO);
    }

    @Override
    public boolean setConfigByte(int value) {
        // Keeps the low 8 bits: 300 becomes 44, and -1 becomes 0xFF.
        int b = value & 0xFF;

        byte[] config = {(byte) b};
        return writeCharacteristic(config, BetaServices.GENERAL, BetaCharacteristics.LED_ONE);
    }

    @Override
    public boolean setLedTwoEnabled(boolean enabled) {
        byte[] b = {(byte) (enabled ? 0x9F : 0x00)};
        // Writes the same 0x9F or 0x00 values to LED_ONE, the characteristic that setConfigByte
        // also writes.
        return writeCharacteristic(b, BetaServices.GENERAL, BetaCharacteristics.LED_ONE);
    }

    @Override
    public boolean requestDeviceState() {
        return writeBreathCommand(BetaCommandBytes.DEVICE_STATE_REQUEST);
    }

    @Override
    public boolean writeConfigByte(int value) {
        // Uses the same masking as setConfigByte, but the byte goes to LED_TWO.
        int b = value & 0xFF;

        byte[] bytes = {(byte) b};
        return writeCharacteristic(bytes, BetaServices.GENERAL, BetaCharacteristics.LED_TWO);
    }

    @Override
    public boolean setUnits(BACtrackUnit units) {
        // Returns false without writing anything.
        return false;
    }

    private boolean writeOptions() {
        // Bit 0 carries the first option and bit 1 the second: both set gives 3, and only the
        // second gives 2.
        byte options = 0x00;

        if (firstOption) {
            options += 1;
        }
        if (secondOption) {
            options += 2;
        }

        byte[] bytes = {options};

        return writeCharacteristic(bytes, BetaServices.GENERAL, BetaCharacteristics.LED_PULSE);
    }

    /**
     * Public, and also called for every battery read. The first reading sets the level directly
     * with strict comparisons, so 3.75 V gives 1. Later readings change the level only when this
     * voltage and the previous one fall in the same band, using inclusive upper edges; otherwise
     * the level stays.
     */
    public void updateBatteryLevel(float voltage) {
        // If this is the first time reading, set the battery level
        if (this.batteryLevel < 0) {
            if (voltage < LEVEL_1_VOLTAGE) {
                this.batteryLevel = 0;
            } else if (voltage < LEVEL_2_VOLTAGE) {
                this.batteryLevel = 1;
            } else if (voltage < LEVEL_3_VOLTAGE) {
                this.batteryLevel = 2;
            } else if (voltage < LEVEL_4_VOLTAGE) {
                this.batteryLevel = 3;
            } else {
                this.batteryLevel = 4;
            }
        } else {
            // Check the voltage against the last check. Ensures two consecutive checks are the same.
            if (voltage <= LEVEL_1_VOLTAGE && lastVoltage <= LEVEL_1_VOLTAGE) {
                this.batteryLevel = 0;
            } else if (voltage > LEVEL_1_VOLTAGE && lastVoltage > LEVEL_1_VOLTAGE && voltage <= LEVEL_2_VOLTAGE && lastVoltage <= LEVEL_2_VOLTAGE) {
                this.batteryLevel = 1;
            } else if (voltage > LEVEL_2_VOLTAGE && lastVoltage > LEVEL_2_VOLTAGE && voltage <= LEVEL_3_VOLTAGE && lastVoltage <= LEVEL_3_VOLTAGE) {
                this.batteryLevel = 2;
            } else if (voltage > LEVEL_3_VOLTAGE && lastVoltage > LEVEL_3_VOLTAGE && voltage <= LEVEL_4_VOLTAGE && lastVoltage <= LEVEL_4_VOLTAGE) {
                this.batteryLevel = 3;
            } else if (voltage > LEVEL_4_VOLTAGE && lastVoltage > LEVEL_4_VOLTAGE) {
                this.batteryLevel = 4;
            }
        }
        // Stored after the comparison so that the next reading is checked against this one. For
        // example, with level 2, last 3.9 V and now 3.75 V, no band holds both, so the level stays
        // 2; a second 3.75 V reading then gives 1.
        this.lastVoltage = voltage;
        // The listener is told on every reading, even when the level did not change.
        this.listener.BACtrackBatteryLevel(this.batteryLevel);
    }
}
