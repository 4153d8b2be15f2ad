/*
 * Drivers report each parsed reply and state change here; BACtrackAPI forwards some of these to
 * the app and only logs the rest.
 */
package MiveVia.API;

import MiveVia.Constants.BACTrackDeviceType;
import MiveVia.Constants.BACtrackUnit;

/**
 * What the drivers (MobileDevice, C6Breathalyzer) and VioProtocol report to.
 */
public interface BacTrackListener {
    void BACtrackConnected(BACTrackDeviceType deviceType);

    void BACtrackCountdown(int secondsRemaining);

    void BACtrackStart();

    void BACtrackBlow(float value);

    void BACtrackAnalyzing();

    void BACtrackResults(float bac);

    void BACtrackError(byte errorCode);

    void BACtrackUnits(BACtrackUnit units);

    void BACtrackUseCount(int count);

    void BACtrackSerial(String serial);

    void BACtrackFirmwareVersion(String version);

    void BACtrackBatteryLevel(int level);

    /**
     * BACtrackAPI passes none of BatteryPercent, TransmitPower, CalibrationResults,
     * ProtectionBytes or the three status events on to the app.
     */
    void BACtrackBatteryPercent(byte percent);

    void BACtrackBatteryVoltage(byte voltage);

    void BACtrackTransmitPower(byte power);

    void BACtrackCalibrationResults(byte[] results);

    void BACtrackProtectionBytes(byte[] bytes);

    void BACtrackDisconnected();

    void onStatusUpdate();

    void onStatusByte(byte status);

    void onUpdateComplete();
}
