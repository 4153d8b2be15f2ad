/*
 * BACtrackAPI picks an implementation at service discovery, feeds it every GATT callback after
 * that, asks it for the UUIDs used to turn on breath notifications, and calls release on
 * disconnect. Requests return a boolean, which BACtrackAPI ignores; answers come back through the
 * BacTrackListener the driver was given.
 */
package MiveVia.API;

import MiveVia.Constants.BACtrackUnit;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * One driver per device family. A method that only one family has defaults to an unsupported call:
 * false or nothing.
 */
public interface BreathalyzerApi {

    /**
     * Called right after the driver is chosen, before notifications are enabled and before
     * reportConnected.
     */
    void onServicesDiscovered(BluetoothGatt gatt, int status);

    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    boolean readFirmwareVersion();

    boolean readSerialNumber();

    /** The service that holds the breath characteristic. */
    UUID getMainServiceUuid();

    /** The characteristic whose notifications carry the breath test. */
    UUID getBreathCharacteristicUuid();

    /** The descriptor written to turn the breath characteristic's notifications on. */
    UUID getNotificationDescriptorUuid();

    /**
     * Called on disconnect after the gatt is closed and the queue cleared; BACtrackAPI drops the
     * driver afterwards.
     */
    void release();

    /** A C6 answers the device-info request with its use count and battery. */
    default boolean reportUseCount() {
        return requestDeviceInfo();
    }

    /**
     * Like reportUseCount, this falls back to requestDeviceInfo, so a driver that overrides only
     * requestDeviceInfo answers all three.
     */
    default boolean readBatteryVoltage() {
        return requestDeviceInfo();
    }

    default boolean requestDeviceInfo() {
        return false;
    }

    default boolean startCountdown() {
        return false;
    }

    /**
     * Called last in discovery. The default sends no BACtrackConnected event, so the app hears it
     * only from drivers that override this.
     */
    default void reportConnected() {
    }

    /**
     * Unlike most requests here, this and setUnits have no default, so every driver must supply
     * them.
     */
    boolean readCalibrationResults();

    default boolean requestTransmitPower() {
        return false;
    }

    default boolean readProtectionBytes() {
        return false;
    }

    default boolean readSensorStatus() {
        return false;
    }

    default boolean requiresBonding() {
        return false;
    }

    default boolean setFirstOption(boolean value) {
        return false;
    }

    default boolean setSecondOption(boolean value) {
        return false;
    }

    default boolean setLedEnabled(boolean enabled) {
        return false;
    }

    default boolean setConfigByte(int value) {
        return false;
    }

    default boolean setLedTwoEnabled(boolean enabled) {
        return false;
    }

    default boolean requestDeviceState() {
        return false;
    }

    default boolean writeConfigByte(int value) {
        return false;
    }

    boolean setUnits(BACtrackUnit units);

    default boolean enableNotifications(boolean enable) {
        return false;
    }

    default boolean requestStatus() {
        return false;
    }

    default boolean requestUnits() {
        return false;
    }

    default boolean isBlowing() {
        return false;
    }

    default boolean setBuzzerEnabled(boolean enable) {
        return false;
    }

    default boolean setVolumeLevel(int level) {
        return false;
    }

    default boolean setAlarmEnabled(boolean enable) {
        return false;
    }

    default boolean setSensorEnabled(boolean enable) {
        return false;
    }

    default boolean isCalibrating() {
        return false;
    }

    default boolean requestLastResult() {
        return false;
    }

    default boolean setLogLevel(int level) {
        return false;
    }

    default void onReset() {
    }
}
