package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for a Bluetooth LE peripheral in the phone's range (see Phone): what it advertises, its
 * GATT services (each characteristic with its 0x2902 descriptor), and the answers it computes from
 * its own state. Every answer reaches the central later, on the main looper, as on a phone.
 */
public class Peripheral {
    static final UUID CLIENT_CONFIG = uuid16("2902");
    static final long ANSWER_MILLIS = 30;

    final String name;
    final String address;
    final int rssi;
    private final UUID advertisedService;
    final List<BluetoothGattService> services = new ArrayList<>();
    private final Set<UUID> notifying = new HashSet<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt central;

    public Peripheral(String name, String address, int rssi, UUID advertisedService) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        this.advertisedService = advertisedService;
    }

    static UUID uuid16(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    protected void addService(UUID serviceUuid, UUID... characteristicUuids) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : characteristicUuids) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        services.add(service);
    }

    /** What a read of the characteristic answers; null for one that can't be read. */
    protected byte[] read(UUID characteristic) {
        return null;
    }

    /** A write that the central made to the characteristic, after its write response. */
    protected void written(UUID characteristic, byte[] value) {
    }

    /** Notifies the connected central after delayMillis, if it turned notifications on. */
    protected void notifyCentral(UUID characteristicUuid, byte[] value, long delayMillis) {
        final BluetoothGatt gatt = central;
        // Unlike Android, whose BluetoothGattCallback calls arrive on a binder thread unless a
        // handler was given, this stub delivers notifications, like every other answer, on the
        // main looper.
        main.postDelayed(() -> {
            if (gatt == null || gatt != central || !notifying.contains(characteristicUuid)) {
                return;
            }
            BluetoothGattCharacteristic characteristic = find(characteristicUuid);
            characteristic.setValue(value);
            ((Phone.Gatt) Shadow.extract(gatt)).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        }, delayMillis);
    }

    void answer(BluetoothGatt gatt, Runnable answer) {
        main.postDelayed(() -> {
            if (gatt == central) {
                answer.run();
            }
        }, ANSWER_MILLIS);
    }

    void connected(BluetoothGatt gatt) {
        central = gatt;
        notifying.clear();
    }

    void disconnected(BluetoothGatt gatt) {
        if (central == gatt) {
            central = null;
        }
    }

    void descriptorWritten(BluetoothGattDescriptor descriptor) {
        UUID characteristic = descriptor.getCharacteristic().getUuid();
        if (java.util.Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            notifying.add(characteristic);
        } else {
            notifying.remove(characteristic);
        }
    }

    BluetoothGattCharacteristic find(UUID characteristicUuid) {
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    /** The advertisement: flags, the complete list of its service and its complete local name. */
    ScanResult scanResult(BluetoothDevice device) {
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(2);
        ad.write(0x01);
        ad.write(0x06);
        boolean shortUuid = advertisedService.toString().endsWith("-0000-1000-8000-00805f9b34fb")
            && advertisedService.toString().startsWith("0000");
        if (shortUuid) {
            int id = (int) (advertisedService.getMostSignificantBits() >>> 32);
            ad.write(3);
            ad.write(0x03);
            ad.write(id & 0xFF);
            ad.write(id >> 8);
        } else {
            ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            uuid.putLong(advertisedService.getLeastSignificantBits()).putLong(advertisedService.getMostSignificantBits());
            ad.write(17);
            ad.write(0x07);
            ad.write(uuid.array(), 0, 16);
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ad.write(nameBytes.length + 1);
        ad.write(0x09);
        ad.write(nameBytes, 0, nameBytes.length);
        // The stub stamps the result with System.nanoTime(), where an Android ScanResult carries
        // an elapsed-realtime timestamp, so the two clocks don't compare.
        return new ScanResult(device, ScanRecord.parseFromBytes(ad.toByteArray()), rssi, System.nanoTime());
    }
}
