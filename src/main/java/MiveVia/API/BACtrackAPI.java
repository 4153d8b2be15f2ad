/*
 * Entry point for the app. The constructor checks Bluetooth LE, the adapter and location services,
 * then asks a key server on a background thread whether the key is authorized. Scans keep every
 * advertiser of a known family and track the strongest signal. Connecting goes through a
 * CommandQueue whose delegate, gattCallback, learns of link changes, picks a driver
 * (C6Breathalyzer or MobileDevice) from the services found, and routes every later GATT callback
 * to it. Drivers report through deviceListener, which forwards to the app. gatt and breathalyzer
 * are set on connect and discovery and cleared on disconnect, and the public request methods act
 * only while a driver is set.
 */
package MiveVia.API;

import MiveVia.Commands.Command;
import MiveVia.Commands.CommandQueue;
import MiveVia.Commands.ConnectCommand;
import MiveVia.Commands.DiscoverServicesCommand;
import MiveVia.Commands.WriteDescriptorCommand;
import MiveVia.Constants.BACTrackDeviceType;
import MiveVia.Constants.BACtrackUnit;
import MiveVia.Constants.Services;
import MiveVia.Devices.C6Breathalyzer;
import MiveVia.Exceptions.BluetoothLENotSupportedException;
import MiveVia.Exceptions.BluetoothNotEnabledException;
import MiveVia.Exceptions.LocationServicesNotEnabledException;
import MiveVia.Mobile.MobileDevice;
import MiveVia.Utilities.BluetoothUtils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds breathalyzers, connects to one and drives it through the driver of its family, reporting
 * to the app's BACtrackAPICallbacks.
 */
public class BACtrackAPI {
    /**
     * The Java system property that holds the key server's URL. Unset, every key is declined.
     */
    public static final String KEY_SERVER_PROPERTY = "bactrack.keyServer";
    private static final String LOG_TAG = "BACtrackAPI";
    /**
     * How long connectToNearestBreathalyzer scans, 5000 ms, before scanTimeout connects to the
     * strongest device heard.
     */
    private static final long NEAREST_SCAN_MILLIS = 5000;

    /**
     * One scan hit: the device and the signal strength it was heard at. onFound compares rssi
     * values to keep the nearest.
     */
    public static class BACtrackDevice {
        public BluetoothDevice device;
        public int rssi;

        public BACtrackDevice(BluetoothDevice device, int rssi) {
            this.device = device;
            this.rssi = rssi;
        }
    }

    private final Context context;
    private final BACtrackAPICallbacks callbacks;
    private final BluetoothAdapter adapter;
    /**
     * Posts the key verdict and the scan timeout to the main thread. stopScan removes the timeout
     * from this same handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Field initializers run in declaration order, so this is built in the constructor body, by
     * which time gattCallback below already exists.
     */
    private final CommandQueue commandQueue;

    /**
     * Set when the link comes up and cleared on disconnect. disconnect() needs it to act.
     */
    private BluetoothGatt gatt;
    /**
     * The driver chosen at service discovery. It is null before that and after a disconnect, which
     * every request method and GATT callback checks.
     */
    private BreathalyzerApi breathalyzer;
    private ScanCallback scanCallback;
    /**
     * Strongest matching device of the current scan. Each startScan resets it.
     */
    private BACtrackDevice nearest;
    /**
     * Set only by connectToNearestBreathalyzer, after startScan has cleared it. It tells
     * scanTimeout to connect rather than just stop.
     */
    private boolean connectNearest;

    /**
     * The checks run in order and each failure throws before any field is kept: LE feature, an
     * enabled adapter, then location services. The key check starts last and answers later through
     * callbacks; no method here waits for or checks its verdict.
     */
    public BACtrackAPI(Context context, BACtrackAPICallbacks callbacks, String apiKey)
            throws BluetoothLENotSupportedException, BluetoothNotEnabledException, LocationServicesNotEnabledException {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new BluetoothLENotSupportedException("Bluetooth LE not supported");
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing manager counts as a missing adapter, so both end in
        // BluetoothNotEnabledException.
        adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new BluetoothNotEnabledException("Bluetooth not enabled");
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null || !locationManager.isLocationEnabled()) {
            throw new LocationServicesNotEnabledException("Location services not enabled");
        }
        this.context = context;
        this.callbacks = callbacks;
        this.commandQueue = new CommandQueue(gattCallback);
        checkApiKey(apiKey);
    }

    /**
     * Asks the key server on a background thread; only its yes (HTTP 200) authorizes the key.
     */
    private void checkApiKey(final String apiKey) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Read when the check runs, so the property must be set before the constructor is
                // called.
                String server = System.getProperty(KEY_SERVER_PROPERTY);
                String reason;
                boolean authorized = false;
                // With no server configured, the key is declined without any network call.
                if (server == null || server.isEmpty()) {
                    reason = "No API key server is set";
                } else {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(server).openConnection();
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);
                        // The request body is the raw key in UTF-8, and a null key is sent as an
                        // empty body.
                        connection.setDoOutput(true);
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write((apiKey == null ? "" : apiKey).getBytes(StandardCharsets.UTF_8));
                        }
                        // getResponseCode sends the request. Any code other than 200, including
                        // other 2xx codes, declines the key.
                        int code = connection.getResponseCode();
                        authorized = code == HttpURLConnection.HTTP_OK;
                        // On a refusal the server's error body becomes the decline reason; readAll
                        // gives "" when the server sent none.
                        reason = readAll(authorized ? connection.getInputStream() : connection.getErrorStream());
                        connection.disconnect();
                    } catch (Exception e) {
                        reason = "API key server unreachable: " + e.getMessage();
                    }
                }
                // Copied to finals for the main-thread runnable, which delivers exactly one of the
                // two callbacks.
                final boolean keyAuthorized = authorized;
                final String declineReason = reason;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (keyAuthorized) {
                            callbacks.BACtrackAPIKeyAuthorized();
                        } else {
                            callbacks.BACtrackAPIKeyDeclined(declineReason);
                        }
                    }
                });
            }
        }, "BACtrackApiKey").start();
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it. A null stream, as when there is no error
     * body, gives "".
     */
    private static String readAll(InputStream in) throws java.io.IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }

    /**
     * Restarts scanning: any running scan and its timeout are stopped, the previous nearest device
     * is forgotten and connectNearest is cleared, so a caller wanting auto-connect must set it
     * after this returns. Results go to onFound, and scanTimeout stops the scan after
     * timeoutMillis.
     */
    public void startScan(List<ScanFilter> filters, ScanSettings settings, long timeoutMillis) {
        stopScan();
        connectNearest = false;
        nearest = null;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                onFound(result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    onFound(result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.e(LOG_TAG, "Scan failed: " + errorCode);
            }
        };
        adapter.getBluetoothLeScanner().startScan(filters, settings, scanCallback);
        mainHandler.postDelayed(scanTimeout, timeoutMillis);
    }

    /**
     * With no scan running, this only removes a pending timeout. A null scanCallback marks that no
     * scan is running.
     */
    public void stopScan() {
        mainHandler.removeCallbacks(scanTimeout);
        if (scanCallback != null) {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
            scanCallback = null;
        }
    }

    /**
     * Fires timeoutMillis after startScan unless stopScan removed it. In a nearest-device scan it
     * connects to the strongest result, or reports BACtrackConnectionTimeout if nothing matched;
     * otherwise it only stops the scan.
     */
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScan();
            if (connectNearest) {
                // Cleared before connecting, which connectToDevice also does.
                connectNearest = false;
                if (nearest != null) {
                    connectToDevice(nearest);
                } else {
                    callbacks.BACtrackConnectionTimeout();
                }
            }
        }
    };

    /**
     * Only devices that advertise the service of a family with a driver here are breathalyzers.
     */
    private void onFound(ScanResult result) {
        // Devices advertising neither service are dropped silently. Every match is reported, so a
        // device heard repeatedly is reported each time. nearest keeps the highest rssi (e.g. -60
        // replaces -75), and a tie keeps the first one heard.
        ScanRecord record = result.getScanRecord();
        List<ParcelUuid> uuids = record == null ? null : record.getServiceUuids();
        if (uuids == null || !(uuids.contains(new ParcelUuid(Services.C6_GENERAL))
                || uuids.contains(new ParcelUuid(Services.MOBILE_GENERAL)))) {
            return;
        }
        BACtrackDevice found = new BACtrackDevice(result.getDevice(), result.getRssi());
        if (nearest == null || found.rssi > nearest.rssi) {
            nearest = found;
        }
        callbacks.BACtrackFoundBreathalyzer(found);
    }

    /**
     * Scans with no filters in low-latency mode for NEAREST_SCAN_MILLIS, after which scanTimeout
     * connects to the strongest breathalyzer.
     */
    public void connectToNearestBreathalyzer() {
        ScanSettings settings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build();
        startScan(new ArrayList<ScanFilter>(), settings, NEAREST_SCAN_MILLIS);
        // Must come after startScan, which resets this flag.
        connectNearest = true;
    }

    /**
     * Cancels any pending auto-connect and scan first, then queues the connect. gattCallback takes
     * over once the link state changes.
     */
    public void connectToDevice(BACtrackDevice device) {
        connectNearest = false;
        stopScan();
        commandQueue.enqueue(new ConnectCommand(context, commandListener, adapter, device.device));
    }

    /**
     * Only asks for the disconnect. Cleanup and BACtrackDisconnected follow in gattCallback when
     * the state turns disconnected.
     */
    public void disconnect() {
        if (gatt == null) {
            Log.e(LOG_TAG, "disconnect: no breathalyzer connected");
            return;
        }
        gatt.disconnect();
    }

    /**
     * Logs under the caller's name when no driver is set; the public request methods then return
     * without doing anything.
     */
    private boolean hasBreathalyzer(String call) {
        if (breathalyzer == null) {
            Log.e(LOG_TAG, call + ": no breathalyzer connected");
        }
        return breathalyzer != null;
    }

    /**
     * The driver's boolean result is dropped. Any answer comes back through deviceListener.
     */
    public void startCountdown() {
        if (hasBreathalyzer("startCountdown")) {
            breathalyzer.startCountdown();
        }
    }

    public void getBreathalyzerBatteryVoltage() {
        if (hasBreathalyzer("getBreathalyzerBatteryVoltage")) {
            breathalyzer.readBatteryVoltage();
        }
    }

    public void getSerialNumber() {
        if (hasBreathalyzer("getSerialNumber")) {
            breathalyzer.readSerialNumber();
        }
    }

    /**
     * With the interface default this sends requestDeviceInfo, the same request
     * getBreathalyzerBatteryVoltage sends.
     */
    public void getUseCount() {
        if (hasBreathalyzer("getUseCount")) {
            breathalyzer.reportUseCount();
        }
    }

    public void getFirmwareVersion() {
        if (hasBreathalyzer("getFirmwareVersion")) {
            breathalyzer.readFirmwareVersion();
        }
    }

    /**
     * Shared by every command queued here. Completion and cancellation need no action. A timeout
     * of any command is reported to the app as a connection timeout, and nothing here advances the
     * queue after it.
     */
    private final Command.CommandListener commandListener = new Command.CommandListener() {
        @Override
        public void commandComplete(Command cmd) {
        }

        @Override
        public void commandFailed(Command cmd) {
            Log.e(LOG_TAG, "Command failed: " + cmd.getClass().getSimpleName());
            // No callback follows a failed request, so the queue moves on to the next one here.
            commandQueue.processNext();
        }

        @Override
        public void commandTimedOut(Command cmd) {
            Log.e(LOG_TAG, "Command timed out: " + cmd.getClass().getSimpleName());
            callbacks.BACtrackConnectionTimeout();
        }

        @Override
        public void commandCancelled(Command cmd) {
        }
    };

    /**
     * The command queue's delegate: connection changes and discovery are handled here, every other
     * GATT callback goes to the driver.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // On connect, the gatt is kept, the app hears the address and discovery is queued. On
        // disconnect, the gatt is closed, pending requests are dropped and the driver is released
        // before the app hears of it. Other states and the status argument are ignored.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                BACtrackAPI.this.gatt = gatt;
                callbacks.BACtrackDidConnect(gatt.getDevice().getAddress());
                commandQueue.enqueue(new DiscoverServicesCommand(commandListener, gatt));
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
                // Dropping the queued requests here keeps them from running against the closed
                // gatt.
                commandQueue.clear();
                if (breathalyzer != null) {
                    breathalyzer.release();
                }
                breathalyzer = null;
                BACtrackAPI.this.gatt = null;
                callbacks.BACtrackDisconnected();
            }
        }

        // C6 is checked first, so a device offering both services gets the C6 driver. With
        // neither, it disconnects, which leads to the disconnected path above. The status argument
        // is passed on but not checked. The driver then sees discovery first, the descriptor write
        // is queued next, and reportConnected comes last.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BreathalyzerApi driver;
            if (gatt.getService(Services.C6_GENERAL) != null) {
                driver = new C6Breathalyzer(context, commandQueue, commandListener, gatt, deviceListener);
            } else if (gatt.getService(Services.MOBILE_GENERAL) != null) {
                driver = new MobileDevice(context, commandQueue, commandListener, gatt, deviceListener);
            } else {
                Log.e(LOG_TAG, "No breathalyzer service found, disconnecting");
                gatt.disconnect();
                return;
            }
            // Set before the driver's first call, so GATT callbacks from its requests reach it.
            breathalyzer = driver;
            driver.onServicesDiscovered(gatt, status);
            enableNotifications(gatt, driver);
            driver.reportConnected();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Callbacks before discovery or after a disconnect find no driver and are dropped.
            if (breathalyzer != null) {
                breathalyzer.onCharacteristicRead(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (breathalyzer != null) {
                breathalyzer.onCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (breathalyzer != null) {
                breathalyzer.onCharacteristicWrite(gatt, characteristic, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (breathalyzer != null) {
                breathalyzer.onDescriptorWrite(gatt, descriptor, status);
            }
        }
    };

    /**
     * Walks from service to characteristic to descriptor by the driver's UUIDs. A missing link, or
     * a refused local enable, only logs, which leaves the driver connected without breath
     * notifications. Otherwise the descriptor write goes through the queue and waits its turn
     * behind other GATT requests.
     */
    private void enableNotifications(BluetoothGatt gatt, BreathalyzerApi driver) {
        BluetoothGattService service = gatt.getService(driver.getMainServiceUuid());
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(driver.getBreathCharacteristicUuid());
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(driver.getNotificationDescriptorUuid());
        if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, true)) {
            Log.e(LOG_TAG, "Cannot enable notifications on the breath characteristic");
            return;
        }
        // setCharacteristicNotification enables delivery only on the phone; the device starts
        // notifying once this value is written to its descriptor.
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        commandQueue.enqueue(new WriteDescriptorCommand(commandListener, gatt, descriptor));
    }

    /**
     * Hands each driver event that the app has a callback for on to it, and logs the others.
     */
    private final BacTrackListener deviceListener = new BacTrackListener() {
        @Override
        public void BACtrackConnected(BACTrackDeviceType deviceType) {
            callbacks.BACtrackConnected(deviceType);
        }

        @Override
        public void BACtrackCountdown(int secondsRemaining) {
            callbacks.BACtrackCountdown(secondsRemaining);
        }

        @Override
        public void BACtrackStart() {
            callbacks.BACtrackStart();
        }

        @Override
        public void BACtrackBlow(float value) {
            callbacks.BACtrackBlow(value);
        }

        @Override
        public void BACtrackAnalyzing() {
            callbacks.BACtrackAnalyzing();
        }

        @Override
        public void BACtrackResults(float bac) {
            callbacks.BACtrackResults(bac);
        }

        @Override
        public void BACtrackError(byte errorCode) {
            // The byte code widens to the app's int with its sign kept, so 0xFF arrives as -1.
            callbacks.BACtrackError(errorCode);
        }

        @Override
        public void BACtrackUnits(BACtrackUnit units) {
            callbacks.BACtrackUnits(units);
        }

        @Override
        public void BACtrackUseCount(int count) {
            callbacks.BACtrackUseCount(count);
        }

        @Override
        public void BACtrackSerial(String serial) {
            callbacks.BACtrackSerial(serial);
        }

        @Override
        public void BACtrackFirmwareVersion(String version) {
            callbacks.BACtrackFirmwareVersion(version);
        }

        @Override
        public void BACtrackBatteryLevel(int level) {
            callbacks.BACtrackBatteryLevel(level);
        }

        @Override
        public void BACtrackBatteryVoltage(byte voltage) {
            // The byte widens to the app's float; a negative byte stays negative.
            callbacks.BACtrackBatteryVoltage(voltage);
        }

        @Override
        public void BACtrackDisconnected() {
            // The app can hear BACtrackDisconnected from a driver as well as from gattCallback's
            // disconnected path.
            callbacks.BACtrackDisconnected();
        }

        @Override
        public void BACtrackBatteryPercent(byte percent) {
            // From here down, events have no app callback and are only logged.
            Log.d(LOG_TAG, "Battery percent: " + percent);
        }

        @Override
        public void BACtrackTransmitPower(byte power) {
            Log.d(LOG_TAG, "Transmit power: " + power);
        }

        @Override
        public void BACtrackCalibrationResults(byte[] results) {
            Log.d(LOG_TAG, "Calibration results: " + BluetoothUtils.toHexString(results));
        }

        @Override
        public void BACtrackProtectionBytes(byte[] bytes) {
            Log.d(LOG_TAG, "Protection bytes: " + BluetoothUtils.toHexString(bytes));
        }

        @Override
        public void onStatusUpdate() {
            Log.d(LOG_TAG, "Status update");
        }

        @Override
        public void onStatusByte(byte status) {
            Log.d(LOG_TAG, "Status byte: " + status);
        }

        @Override
        public void onUpdateComplete() {
            Log.d(LOG_TAG, "Update complete");
        }
    };
}
