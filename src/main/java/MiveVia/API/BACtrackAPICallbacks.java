/*
 * BACtrackAPI calls these: the key verdict on the main thread, the scan and connection events
 * itself, and each driver event through deviceListener.
 */
package MiveVia.API;

import MiveVia.Constants.BACTrackDeviceType;
import MiveVia.Constants.BACtrackUnit;

/**
 * What BACtrackAPI reports to the app.
 */
public interface BACtrackAPICallbacks {
    /**
     * Gets the server's error body or a local reason, such as no server being set or the server
     * being unreachable.
     */
    void BACtrackAPIKeyDeclined(String error);

    void BACtrackAPIKeyAuthorized();

    void BACtrackConnected(BACTrackDeviceType deviceType);

    void BACtrackDidConnect(String address);

    void BACtrackDisconnected();

    void BACtrackConnectionTimeout();

    void BACtrackUnits(BACtrackUnit units);

    /**
     * Called once per matching scan result, so the same device can arrive many times in one scan.
     */
    void BACtrackFoundBreathalyzer(BACtrackAPI.BACtrackDevice device);

    void BACtrackCountdown(int secondsRemaining);

    void BACtrackStart();

    void BACtrackBlow(float value);

    void BACtrackAnalyzing();

    void BACtrackResults(float bac);

    void BACtrackFirmwareVersion(String version);

    void BACtrackSerial(String serial);

    void BACtrackUseCount(int count);

    void BACtrackBatteryVoltage(float voltage);

    void BACtrackBatteryLevel(int level);

    void BACtrackError(int errorCode);
}
