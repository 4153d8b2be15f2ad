package standin;

import static org.robolectric.Shadows.shadowOf;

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
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for a phone's Bluetooth LE stack with breathalyzers in range. Robolectric's shadows stop
 * short of a peripheral, so the three shadows below (register them with
 * {@code @Config(shadows = {Phone.Scanner.class, Phone.Device.class, Phone.Gatt.class})}) extend
 * them: a scan reports the peripherals in range, connectGatt connects to one, and discovery, reads,
 * writes and notifications reach it, each answer later on the main looper.
 */
public final class Phone {
    private static final Map<String, Peripheral> inRange = new LinkedHashMap<>();
    private static final Set<ScanCallback> scans = ConcurrentHashMap.newKeySet();

    private Phone() {
    }

    /** Bluetooth LE present, Bluetooth and location on, nothing in range. */
    public static void setUp(Context context) {
        inRange.clear();
        scans.clear();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager.getAdapter()).setEnabled(true);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }

    public static <T extends Peripheral> T bringInRange(T peripheral) {
        inRange.put(peripheral.address, peripheral);
        return peripheral;
    }

    /** Lets the phone's time pass in step with real time, running the main looper. */
    public static void runFor(long millis) {
        runUntil(() -> false, millis);
    }

    /** Runs the main looper in step with real time until done, for at most maxMillis. */
    public static boolean runUntil(BooleanSupplier done, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return true;
    }

    private static void later(Runnable task) {
        new Handler(Looper.getMainLooper()).postDelayed(task, Peripheral.ANSWER_MILLIS);
    }

    @Implements(BluetoothLeScanner.class)
    public static class Scanner extends ShadowBluetoothLeScanner {
        /** Reports each peripheral in range once that the filters match; no filter matches all. */
        @Implementation
        protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
            scans.add(callback);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // The stub reports each matching peripheral once, taken from those in range when the
            // scan starts. A scan on Android keeps reporting advertisements while it runs,
            // including those of devices that come into range later.
            for (Peripheral peripheral : new ArrayList<>(inRange.values())) {
                BluetoothDevice device = adapter.getRemoteDevice(peripheral.address);
                ((Device) Shadow.extract(device)).setName(peripheral.name);
                ScanResult result = peripheral.scanResult(device);
                // The stub ignores the ScanSettings, so scan mode, callback type and report delay
                // change nothing.
                if (filters == null || filters.isEmpty() || filters.stream().anyMatch(filter -> filter.matches(result))) {
                    later(() -> {
                        if (scans.contains(callback)) {
                            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                        }
                    });
                }
            }
        }

        @Implementation
        protected void stopScan(ScanCallback callback) {
            scans.remove(callback);
        }
    }

    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice realDevice;

        /** Connects when the peripheral is in range; else the attempt fails, as on a phone. */
        @Implementation
        protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback, int transport) {
            // The stub ignores autoConnect and transport. On Android, autoConnect set to true
            // waits for the device to appear instead of failing.
            BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(realDevice);
            Gatt shadow = Shadow.extract(gatt);
            shadow.setGattCallback(callback);
            shadow.peripheral = inRange.get(realDevice.getAddress());
            // The stub settles the connection after ANSWER_MILLIS either way, so a peripheral not
            // in range gives GATT_FAILURE with STATE_DISCONNECTED almost at once.
            later(() -> {
                if (shadow.peripheral != null) {
                    shadow.peripheral.connected(gatt);
                    callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
                } else {
                    callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
                }
            });
            return gatt;
        }
    }

    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        @RealObject
        private BluetoothGatt realGatt;
        private Peripheral peripheral;
        private boolean discovered;

        @Implementation
        protected boolean discoverServices() {
            peripheral.answer(realGatt, () -> {
                discovered = true;
                getGattCallback().onServicesDiscovered(realGatt, BluetoothGatt.GATT_SUCCESS);
            });
            return true;
        }

        @Implementation
        protected List<BluetoothGattService> getServices() {
            return discovered ? peripheral.services : Collections.<BluetoothGattService>emptyList();
        }

        @Implementation
        protected BluetoothGattService getService(UUID uuid) {
            for (BluetoothGattService service : getServices()) {
                if (service.getUuid().equals(uuid)) {
                    return service;
                }
            }
            return null;
        }

        @Implementation
        protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
            return discovered;
        }

        @Implementation
        protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
            // The stub always returns true and queues the answer, as do the write methods below.
            // Android returns false while another GATT operation on the same connection is
            // outstanding, so here several operations can be in flight at once.
            peripheral.answer(realGatt, () -> {
                byte[] value = peripheral.read(characteristic.getUuid());
                if (value != null) {
                    characteristic.setValue(value);
                }
                getGattCallback().onCharacteristicRead(realGatt, characteristic,
                    value != null ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_READ_NOT_PERMITTED);
            });
            return true;
        }

        @Implementation
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue().clone();
            peripheral.answer(realGatt, () -> {
                getGattCallback().onCharacteristicWrite(realGatt, characteristic, BluetoothGatt.GATT_SUCCESS);
                peripheral.written(characteristic.getUuid(), value);
            });
            return true;
        }

        @Implementation
        protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
            peripheral.answer(realGatt, () -> {
                peripheral.descriptorWritten(descriptor);
                getGattCallback().onDescriptorWrite(realGatt, descriptor, BluetoothGatt.GATT_SUCCESS);
            });
            return true;
        }

        @Implementation
        protected void disconnect() {
            peripheral.answer(realGatt, () -> {
                peripheral.disconnected(realGatt);
                getGattCallback().onConnectionStateChange(realGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            });
        }

        @Implementation
        protected void close() {
            if (peripheral != null) {
                peripheral.disconnected(realGatt);
            }
        }
    }
}
