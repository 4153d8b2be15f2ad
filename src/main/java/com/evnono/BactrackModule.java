/*
 * Bridges a breathalyzer SDK to React Native JavaScript. JS calls the @ReactMethod functions, and
 * every command except initialize rejects with NOT_INITIALIZED until initialize has built the SDK
 * object. A command resolves its promise as soon as the SDK call is issued. The real data (scan
 * hits, connection state, countdown, blow strength, results, device info, errors) comes back later
 * through the callback object, which forwards each item to JS as a string event via sendEvent.
 * Scan hits are cached by address so that connectToDevice can look them up later.
 */
package com.evnono;

import MiveVia.API.BACtrackAPI;
import MiveVia.API.BACtrackAPICallbacks;
import MiveVia.Constants.BACTrackDeviceType;
import MiveVia.Constants.BACtrackUnit;
import MiveVia.Exceptions.BluetoothLENotSupportedException;
import MiveVia.Exceptions.BluetoothNotEnabledException;
import MiveVia.Exceptions.LocationServicesNotEnabledException;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.HashMap;

public class BactrackModule extends ReactContextBaseJavaModule {

  /**
   * TAG serves as both the log tag and the module name returned by getName, so JS finds the module
   * as "BactrackModule". Renaming it changes the name JS must use.
   */
  private static final String TAG = "BactrackModule";
  /**
   * This field is static, so all instances share it and each constructor overwrites it. sendEvent
   * and initialize use whichever context was set last.
   */
  private static ReactApplicationContext reactContext;
  /**
   * This stays null until initialize succeeds, and each command checks it first. Calling
   * initialize again replaces it with a new SDK object.
   */
  private BACtrackAPI mAPI;
  private String apiKey;
  /**
   * Maps a Bluetooth address to the last device object the scan callback reported for it. A repeat
   * sighting overwrites the entry, and nothing here removes entries, so devices from earlier scans
   * can still be connected by id.
   */
  private HashMap<String, BACtrackAPI.BACtrackDevice> foundDevices = new HashMap<>();

  BactrackModule(ReactApplicationContext context) {
    super(context);
    reactContext = context;
  }

  @Override
  public String getName() {
    return TAG;
  }

  /**
   * Emits through the device event emitter only while a React instance is active. Otherwise the
   * event is logged and dropped, not queued, so callbacks that fire with no active instance are
   * lost. Payloads are always strings, so numbers reach JS as text such as "0.045" and must be
   * parsed there.
   */
  private void sendEvent(String eventName, String eventData) {
    Log.d(TAG, "\ud83d\udce1 === SENDING EVENT TO JS ===");
    Log.d(TAG, "\ud83d\udce1 Event name: " + eventName);
    Log.d(TAG, "\ud83d\udce1 Event params: " + eventData);
    Log.d(TAG, "\ud83d\udce1 Has active React instance: " + reactContext.hasActiveReactInstance());

    if (reactContext.hasActiveReactInstance()) {
      reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(eventName, eventData);
      Log.d(TAG, "\u2705 Event emitted successfully");
    } else {
      Log.e(TAG, "\u274c Cannot send event - no active React instance");
    }
  }

  /**
   * Each callback logs and forwards to JS under a "BACtrack_on..." event name. Events that carry
   * no value of their own send the string "true". BACtrackDidConnect is only logged, so JS learns
   * of a connection only from BACtrack_onDeviceConnected.
   */
  private final BACtrackAPICallbacks mCallbacks = new BACtrackAPICallbacks() {
    @Override
    public void BACtrackAPIKeyDeclined(String error) {
      Log.d(TAG, "API Key Declined: " + error);
      sendEvent("BACtrack_onKeyDeclined", error);
    }

    @Override
    public void BACtrackAPIKeyAuthorized() {
      Log.d(TAG, "API Key Authorized");
      sendEvent("BACtrack_onKeyAuthorized", "true");
    }

    @Override
    public void BACtrackConnected(BACTrackDeviceType deviceType) {
      Log.d(TAG, "Connected to device type: " + deviceType.getDisplayName());
      sendEvent("BACtrack_onDeviceConnected", deviceType.getDisplayName());
    }

    @Override
    public void BACtrackDidConnect(String address) {
      Log.d(TAG, "BACtrackDidConnect: " + address);
    }

    @Override
    public void BACtrackDisconnected() {
      Log.d(TAG, "Disconnected");
      sendEvent("BACtrack_onDisconnected", "true");
    }

    @Override
    public void BACtrackConnectionTimeout() {
      Log.d(TAG, "Connection Timeout");
      sendEvent("BACtrack_onConnectionTimeout", "true");
    }

    @Override
    public void BACtrackUnits(BACtrackUnit units) {
      Log.d(TAG, "Units: " + units.name());
      // The enum constant's name is sent, so JS must compare against that exact spelling.
      sendEvent("BACtrack_onUnits", units.name());
    }

    @Override
    public void BACtrackFoundBreathalyzer(BACtrackAPI.BACtrackDevice device) {
      Log.d(TAG, "\ud83d\udd0d === BACTRACK DEVICE FOUND ===");
      Log.d(TAG, "\ud83d\udd0d Device name: " + device.device.getName());
      Log.d(TAG, "\ud83d\udd0d Device address: " + device.device.getAddress());
      Log.d(TAG, "\ud83d\udd0d Device RSSI: " + device.rssi);

      // The device is cached before the event is emitted, so by the time JS sees the id and calls
      // connectToDevice, the map already holds the device.
      String address = device.device.getAddress();
      foundDevices.put(address, device);

      // Builds the JSON by hand, and a null device name falls back to "BACtrack". For example, a
      // device with no name and rssi -60 yields a payload ending in "name":"BACtrack","rssi":-60}.
      // JS receives it as a string and must parse it.
      String deviceData = String.format("{\"id\":\"%s\",\"name\":\"%s\",\"rssi\":%d}",
        address,
        device.device.getName() != null ? device.device.getName() : "BACtrack",
        device.rssi);

      Log.d(TAG, "\ud83d\udd0d Device JSON: " + deviceData);
      Log.d(TAG, "\ud83d\udd0d Sending BACtrack_onDeviceFound event...");
      sendEvent("BACtrack_onDeviceFound", deviceData);
    }

    @Override
    public void BACtrackCountdown(int secondsRemaining) {
      Log.d(TAG, "Countdown: " + secondsRemaining);
      sendEvent("BACtrack_onCountdown", String.valueOf(secondsRemaining));
    }

    @Override
    public void BACtrackStart() {
      Log.d(TAG, "Test Started - Blow Now");
      sendEvent("BACtrack_onStart", "true");
    }

    @Override
    public void BACtrackBlow(float value) {
      Log.d(TAG, "Blow: " + value);
      sendEvent("BACtrack_onBlow", String.valueOf(value));
    }

    @Override
    public void BACtrackAnalyzing() {
      Log.d(TAG, "Analyzing");
      sendEvent("BACtrack_onAnalyzing", "true");
    }

    @Override
    public void BACtrackResults(float bac) {
      Log.d(TAG, "Results: " + bac);
      sendEvent("BACtrack_onResults", String.valueOf(bac));
    }

    @Override
    public void BACtrackFirmwareVersion(String version) {
      Log.d(TAG, "Firmware Version: " + version);
      sendEvent("BACtrack_onFirmwareVersion", version);
    }

    @Override
    public void BACtrackSerial(String serial) {
      Log.d(TAG, "Serial: " + serial);
      sendEvent("BACtrack_onSerial", serial);
    }

    @Override
    public void BACtrackUseCount(int count) {
      Log.d(TAG, "Use Count: " + count);
      sendEvent("BACtrack_onUseCount", String.valueOf(count));
    }

    @Override
    public void BACtrackBatteryVoltage(float voltage) {
      Log.d(TAG, "Battery Voltage: " + voltage);
      sendEvent("BACtrack_onBatteryVoltage", String.valueOf(voltage));
    }

    @Override
    public void BACtrackBatteryLevel(int level) {
      Log.d(TAG, "Battery Level: " + level);
      sendEvent("BACtrack_onBatteryLevel", String.valueOf(level));
    }

    @Override
    public void BACtrackError(int errorCode) {
      Log.e(TAG, "Error: " + errorCode);
      // The error code is passed on as a decimal string and is not interpreted here.
      sendEvent("BACtrack_onError", String.valueOf(errorCode));
    }
  };

  @ReactMethod
  public void initialize(String apiKey, Promise promise) {
    Log.d(TAG, "\ud83d\ude80 === INITIALIZE BACTRACK SDK ===");
    // Only the key's length is logged, and a null key logs as 0.
    Log.d(TAG, "\ud83d\ude80 API Key length: " + (apiKey != null ? apiKey.length() : 0));
    Log.d(TAG, "\ud83d\ude80 React context: " + reactContext);

    this.apiKey = apiKey;

    try {
      Log.d(TAG, "\ud83d\ude80 Creating BACtrackAPI instance...");
      mAPI = new BACtrackAPI(reactContext, mCallbacks, apiKey);
      Log.d(TAG, "\u2705 BACtrackAPI instance created successfully");
      Log.d(TAG, "\u2705 mAPI is null: " + (mAPI == null));
      promise.resolve(true);
    } catch (BluetoothLENotSupportedException e) {
      Log.e(TAG, "\u274c Bluetooth LE not supported", e);
      promise.reject("BLE_NOT_SUPPORTED", "Bluetooth LE not supported");
    } catch (BluetoothNotEnabledException e) {
      Log.e(TAG, "\u274c Bluetooth not enabled", e);
      promise.reject("BLE_NOT_ENABLED", "Bluetooth not enabled");
    } catch (LocationServicesNotEnabledException e) {
      Log.e(TAG, "\u274c Location services not enabled", e);
      promise.reject("LOCATION_NOT_ENABLED", "Location services not enabled");
    } catch (Exception e) {
      Log.e(TAG, "\u274c Initialization error", e);
      // If the exception has no message, the rejection carries none either.
      promise.reject("INIT_ERROR", e.getMessage());
    }
  }

  @ReactMethod
  public void startScan(Promise promise) {
    Log.d(TAG, "\ud83d\udd0d === START SCAN CALLED ===");
    Log.d(TAG, "\ud83d\udd0d mAPI is null: " + (mAPI == null));

    if (mAPI != null) {
      Log.d(TAG, "\ud83d\udd0d Calling mAPI.startScan()...");
      // Empty filter list and low-latency scan settings
      ArrayList<ScanFilter> filters = new ArrayList<>();
      ScanSettings settings = new ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .build();
      // The promise resolves once the scan is requested, and devices then arrive as
      // BACtrack_onDeviceFound events. foundDevices is not cleared here, so entries from earlier
      // scans remain.
      mAPI.startScan(filters, settings, 10000);
      Log.d(TAG, "\u2705 mAPI.startScan() called successfully");
      promise.resolve(true);
    } else {
      Log.e(TAG, "\u274c BACtrack SDK not initialized");
      promise.reject("NOT_INITIALIZED", "BACtrack SDK not initialized");
    }
  }

  @ReactMethod
  public void stopScan(Promise promise) {
    Log.d(TAG, "Stopping scan");
    if (mAPI != null) {
      mAPI.stopScan();
      promise.resolve(true);
    } else {
      promise.reject("NOT_INITIALIZED", "BACtrack SDK not initialized");
    }
  }

  @ReactMethod
  public void connectToDevice(String deviceId, Promise promise) {
    Log.d(TAG, "Connecting to device: " + deviceId);
    if (mAPI != null) {
      // deviceId must be the "id" from a BACtrack_onDeviceFound payload, which is the Bluetooth
      // address. An unknown id does not reject. Instead the method falls back to connecting to the
      // nearest device and still resolves true, so the device that connects need not be the one
      // asked for. BACtrack_onDeviceConnected reports the type that actually connected.
      BACtrackAPI.BACtrackDevice device = foundDevices.get(deviceId);
      if (device != null) {
        mAPI.connectToDevice(device);
        promise.resolve(true);
      } else {
        Log.e(TAG, "Device not found in cache, trying connectToNearestBreathalyzer");
        mAPI.connectToNearestBreathalyzer();
        promise.resolve(true);
      }
    } else {
      promise.reject("NOT_INITIALIZED", "BACtrack SDK not initialized");
    }
  }

  @ReactMethod
  public void connectToNearestBreathalyzer(Promise promise) {
    Log.d(TAG, "Connecting to nearest breathalyzer");
    if (mAPI != null) {
      mAPI.connectToNearestBreathalyzer();
      promise.resolve(true);
    } else {
      promise.reject("NOT_INITIALIZED", "BACtrack SDK not initialized");
    }
  }

  @ReactMethod
  public void disconnect(Promise promise) {
    Log.d(TAG, "Disconnecting");
    if (mAPI != null) {
      mAPI.disconnect();
      promise.resolve(true);
    } else {
      promise.reject("NOT_INITIALIZED", "BACtrack SDK not initialized");
    }
  }

  @ReactMethod
  public void startTest(Promise promise) {
    Log.d(TAG, "Starting test countdown");
    if (mAPI != null) {
      // Only the countdown is started here. Progress and the reading are reported later through
      // the countdown, start, blow, analyzing and results events.
      mAPI.startCountdown();
      promise.resolve(true);
    } else {
      promise.reject("NOT_INITIALIZED", "BACtrack SDK not initialized");
    }
  }

  @ReactMethod
  public void getBatteryLevel(Promise promise) {
    Log.d(TAG, "Getting battery level");
    if (mAPI != null) {
      // This requests the battery voltage, not a level. The reading comes back as
      // BACtrack_onBatteryVoltage, and the resolved true only confirms the request was issued.
      mAPI.getBreathalyzerBatteryVoltage();
      promise.resolve(true);
    } else {
      promise.reject("NOT_INITIALIZED", "BACtrack SDK not initialized");
    }
  }

  @ReactMethod
  public void getSerialNumber(Promise promise) {
    Log.d(TAG, "Getting serial number");
    if (mAPI != null) {
      // The serial number arrives later as a BACtrack_onSerial event, not in the promise.
      mAPI.getSerialNumber();
      promise.resolve(true);
    } else {
      promise.reject("NOT_INITIALIZED", "BACtrack SDK not initialized");
    }
  }

  @ReactMethod
  public void getUseCount(Promise promise) {
    Log.d(TAG, "Getting use count");
    if (mAPI != null) {
      // The count arrives later as a BACtrack_onUseCount event.
      mAPI.getUseCount();
      promise.resolve(true);
    } else {
      promise.reject("NOT_INITIALIZED", "BACtrack SDK not initialized");
    }
  }

  @ReactMethod
  public void getFirmwareVersion(Promise promise) {
    Log.d(TAG, "Getting firmware version");
    if (mAPI != null) {
      // The version arrives later as a BACtrack_onFirmwareVersion event.
      mAPI.getFirmwareVersion();
      promise.resolve(true);
    } else {
      promise.reject("NOT_INITIALIZED", "BACtrack SDK not initialized");
    }
  }

  @ReactMethod
  public void addListener(String eventName) {
    Log.d(TAG, "addListener: " + eventName);
  }

  @ReactMethod
  public void removeListeners(Integer count) {
    Log.d(TAG, "removeListeners: " + count);
  }
}
