/*
 * Before each test, setUp builds a new phone, key server and non-printing ReactHost. Each test
 * puts its peripherals in range, drives BactrackModule through host.call, and checks the promise
 * outcomes and the ordered events. Promises settle at once, so device data arrives only as events,
 * which the tests wait for with Phone.runUntil and read with host.values. The connect and
 * disconnect helpers clear the event list, so each check sees only its own step. sequence folds
 * repeated names, so the phases of a breath test can be compared whatever the number of repeats.
 */
package com.evnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.facebook.react.bridge.Promise;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import standin.C6StandIn;
import standin.KeyServer;
import standin.MobileV1StandIn;
import standin.Peripheral;
import standin.Phone;

/** One test a job, through the module as BactrackPackage makes it, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.Scanner.class, Phone.Device.class, Phone.Gatt.class})
public class BactrackJobsTest {
    private static final String C6 = "00:11:22:33:44:06";
    private static final String C8 = "00:11:22:33:44:08";
    private static final String V1 = "00:11:22:33:44:01";
    private static final String HEART_RATE = "00:11:22:33:44:99";

    private KeyServer keyServer;
    private ReactHost host;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Phone.setUp(app);
        keyServer = KeyServer.start();
        host = new ReactHost(app, false);
    }

    @After
    public void tearDown() {
        keyServer.close();
    }

    private void initialize() {
        // initialize resolves true at once. Whether the key is accepted arrives later, as
        // onKeyAuthorized or onKeyDeclined.
        assertEquals("resolved true", host.call("initialize", (m, p) -> m.initialize("test-key", p)));
    }

    private void heartRateMonitorInRange() {
        Phone.bringInRange(new Peripheral("Heart Rate", HEART_RATE, -30, UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")));
    }

    private void connect(String address, String deviceType) {
        host.call("startScan", (m, p) -> m.startScan(p));
        // Waits until the address appears in any onDeviceFound value; each value is JSON that
        // holds the id.
        assertTrue(Phone.runUntil(() -> host.values("onDeviceFound").stream().anyMatch(v -> v.contains(address)), 2000));
        // Clearing here means the wait below and the one-item list match only this connection.
        host.events.clear();
        host.call("connectToDevice", (m, p) -> m.connectToDevice(address, p));
        assertTrue(Phone.runUntil(() -> host.has("onDeviceConnected"), 3000));
        // The value is the device family: C6, C8 or Mobile.
        assertEquals(Arrays.asList(deviceType), host.values("onDeviceConnected"));
    }

    private void disconnect() {
        host.call("disconnect", (m, p) -> m.disconnect(p));
        assertTrue(Phone.runUntil(() -> host.has("onDisconnected"), 2000));
        // Clearing after the disconnect lets the next check start from an empty list.
        host.events.clear();
    }

    /** Event names in order, repeats of one name folded. */
    private List<String> sequence() {
        List<String> names = new ArrayList<>();
        // Loops over a copy, because looping over the synchronized list itself would need its lock
        // held for the whole loop.
        for (String event : new ArrayList<>(host.events)) {
            // Every recorded line is a name, a space and a value, so the name ends at the first
            // space. For example, onCountdown 2, onCountdown 1 and onStart fold to onCountdown and
            // onStart.
            String name = event.substring(0, event.indexOf(' '));
            if (names.isEmpty() || !names.get(names.size() - 1).equals(name)) {
                names.add(name);
            }
        }
        return names;
    }

    @Test
    public void initializeResolvesTheKeyIsDeclinedAndOtherCallsWaitForIt() {
        // The LinkedHashMap keeps these calls in order. Each key doubles as the assertion message,
        // naming the call that failed.
        Map<String, BiConsumer<BactrackModule, Promise>> calls = new LinkedHashMap<>();
        calls.put("startScan", BactrackModule::startScan);
        calls.put("stopScan", BactrackModule::stopScan);
        calls.put("connectToDevice", (m, p) -> m.connectToDevice(C6, p));
        calls.put("connectToNearestBreathalyzer", BactrackModule::connectToNearestBreathalyzer);
        calls.put("disconnect", BactrackModule::disconnect);
        calls.put("startTest", BactrackModule::startTest);
        calls.put("getBatteryLevel", BactrackModule::getBatteryLevel);
        calls.put("getSerialNumber", BactrackModule::getSerialNumber);
        calls.put("getUseCount", BactrackModule::getUseCount);
        calls.put("getFirmwareVersion", BactrackModule::getFirmwareVersion);
        for (Map.Entry<String, BiConsumer<BactrackModule, Promise>> call : calls.entrySet()) {
            // Before initialize, every call is rejected with NOT_INITIALIZED.
            assertEquals(call.getKey(), "rejected NOT_INITIALIZED", host.call(call.getKey(), call.getValue()));
        }
        initialize();
        // The key is judged only after initialize has resolved. Here it is declined with the
        // message below, and no onKeyAuthorized is sent.
        assertTrue(Phone.runUntil(() -> host.has("onKeyDeclined"), 5000));
        assertEquals(Arrays.asList("API key refused"), host.values("onKeyDeclined"));
        assertEquals(false, host.has("onKeyAuthorized"));
    }

    @Test
    public void initializeRejectsWithBluetoothOff() {
        // Turns off the shadow Bluetooth adapter before initialize.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        assertEquals("rejected BLE_NOT_ENABLED", host.call("initialize", (m, p) -> m.initialize("test-key", p)));
        // A rejected initialize leaves the module uninitialized.
        assertEquals("rejected NOT_INITIALIZED", host.call("startScan", BactrackModule::startScan));
    }

    @Test
    public void scanReportsEachBreathalyzerAndNothingElse() {
        Phone.bringInRange(new C6StandIn("BACtrack C6", C6, -50));
        Phone.bringInRange(new MobileV1StandIn("SmartBreathalyzer", V1, -60));
        // The heart-rate monitor is in range but never reported. Only the two breathalyzers are,
        // each once, with its name and signal strength.
        heartRateMonitorInRange();
        initialize();
        host.call("startScan", BactrackModule::startScan);
        Phone.runFor(500);
        assertEquals(Arrays.asList("{\"id\":\"00:11:22:33:44:06\",\"name\":\"BACtrack C6\",\"rssi\":-50}",
            "{\"id\":\"00:11:22:33:44:01\",\"name\":\"SmartBreathalyzer\",\"rssi\":-60}"), host.values("onDeviceFound"));
    }

    @Test
    public void connectToDeviceReportsEachFamilyAndDisconnect() {
        Phone.bringInRange(new C6StandIn("BACtrack C6", C6, -50));
        // The C8 is also a C6StandIn; its serial starting with 1 is what sets it apart.
        Phone.bringInRange(new C6StandIn("BACtrack C8", C8, -55)).serial = "1C8-000815";
        Phone.bringInRange(new MobileV1StandIn("SmartBreathalyzer", V1, -45));
        initialize();
        connect(C6, "C6");
        disconnect();
        connect(C8, "C8");
        disconnect();
        connect(V1, "Mobile");
        disconnect();

        // An id never found: the module connects to the nearest breathalyzer instead.
        host.call("connectToDevice", (m, p) -> m.connectToDevice("00:AA:BB:CC:DD:EE", p));
        // Of the devices in range, the V1 at -45 is the strongest (C6 -50, C8 -55), so it is the
        // one connected.
        assertTrue(Phone.runUntil(() -> host.has("onDeviceConnected"), 8000));
        assertEquals(Arrays.asList("Mobile"), host.values("onDeviceConnected"));
    }

    @Test
    public void connectToNearestTakesTheStrongestOrTimesOut() {
        heartRateMonitorInRange();
        initialize();
        host.call("connectToNearestBreathalyzer", BactrackModule::connectToNearestBreathalyzer);
        // With only a non-breathalyzer in range, the search ends with onConnectionTimeout and no
        // connection.
        assertTrue(Phone.runUntil(() -> host.has("onConnectionTimeout"), 8000));
        assertEquals(false, host.has("onDeviceConnected"));

        Phone.bringInRange(new C6StandIn("BACtrack C6", C6, -70));
        Phone.bringInRange(new C6StandIn("BACtrack C8", C8, -42)).serial = "1C8-000815";
        // A second search after the timeout still works. The C8 at -42 beats the C6 at -70.
        host.call("connectToNearestBreathalyzer", BactrackModule::connectToNearestBreathalyzer);
        assertTrue(Phone.runUntil(() -> host.has("onDeviceConnected"), 8000));
        assertEquals(Arrays.asList("C8"), host.values("onDeviceConnected"));
    }

    @Test
    public void c6BreathTestAndDeviceError() {
        C6StandIn c6 = Phone.bringInRange(new C6StandIn("BACtrack C6", C6, -50));
        c6.bac = 0.074f;
        // Two countdown seconds give onCountdown 2, then 1.
        c6.countdownSeconds = 2;
        initialize();
        connect(C6, "C6");
        host.events.clear();
        host.call("startTest", BactrackModule::startTest);
        assertTrue(Phone.runUntil(() -> host.has("onResults"), 15000));
        assertEquals(Arrays.asList("onCountdown", "onStart", "onBlow", "onAnalyzing", "onResults"), sequence());
        assertEquals(Arrays.asList("2", "1"), host.values("onCountdown"));
        // The device sends 0.074 as 74 thousandths.
        assertEquals(Arrays.asList("0.074"), host.values("onResults"));

        // Status 0x08 now comes after the blow in place of the result, and onError gives code 2.
        // The connection from the first test is reused.
        c6.errorStatus = 0x08;
        host.events.clear();
        host.call("startTest", BactrackModule::startTest);
        assertTrue(Phone.runUntil(() -> host.has("onError"), 8000));
        assertEquals(Arrays.asList("2"), host.values("onError"));
    }

    @Test
    public void mobileTestStartedOnTheDevice() {
        MobileV1StandIn v1 = Phone.bringInRange(new MobileV1StandIn("SmartBreathalyzer", V1, -45));
        v1.bac = 0.085f;
        // One more test brings the count to 300, which is reported after the result.
        v1.useCount = 299;
        initialize();
        connect(V1, "Mobile");
        host.events.clear();
        // The test is started on the device rather than through startTest, and the module still
        // reports every phase.
        v1.pressButton();
        assertTrue(Phone.runUntil(() -> host.has("onUseCount"), 15000));
        assertEquals(Arrays.asList("onCountdown", "onStart", "onBlow", "onAnalyzing", "onResults", "onUseCount"), sequence());
        assertEquals(Arrays.asList("3", "2", "1"), host.values("onCountdown"));
        assertEquals(Arrays.asList("0.085"), host.values("onResults"));
        assertEquals(Arrays.asList("300"), host.values("onUseCount"));
    }

    private void callGetters() {
        // Clearing first means only the getters' events are counted.
        host.events.clear();
        for (BiConsumer<BactrackModule, Promise> getter : Arrays.<BiConsumer<BactrackModule, Promise>>asList(
                BactrackModule::getFirmwareVersion, BactrackModule::getSerialNumber,
                BactrackModule::getBatteryLevel, BactrackModule::getUseCount)) {
            // The promise outcome is not checked here; the values come back as events.
            host.call("getter", getter);
            // The pause lets each getter's answers arrive before the next call.
            Phone.runFor(200);
        }
    }

    @Test
    public void gettersOnEachFamily() {
        C6StandIn c6 = Phone.bringInRange(new C6StandIn("BACtrack C6", C6, -50));
        c6.useCount = 1234;
        c6.batteryMillivolts = 3600;
        MobileV1StandIn v1 = Phone.bringInRange(new MobileV1StandIn("SmartBreathalyzer", V1, -45));
        initialize();
        connect(C6, "C6");
        callGetters();
        assertEquals(Arrays.asList("C6 v2.4"), host.values("onFirmwareVersion"));
        // The serial comes twice: first as the hex of its ASCII bytes (0x30 for '0'), then as
        // text.
        assertEquals(Arrays.asList("30 43 36 2D 30 30 34 37 31 31", "0C6-004711"), host.values("onSerial"));
        // 3600 mV gives level 2. C6StandIn answers command 0x05 0x0A with both a use-count and a
        // battery notification, and here two events of each kind appear.
        assertEquals(Arrays.asList("2", "2"), host.values("onBatteryLevel"));
        assertEquals(Arrays.asList("1234", "1234"), host.values("onUseCount"));
        disconnect();

        connect(V1, "Mobile");
        callGetters();
        // On the mobile, the whole list is exact. Byte 75 is 3.9 V, which gives level 2, and the
        // level is sent before the raw voltage.
        assertEquals(Arrays.asList("onFirmwareVersion V1 1.0.7", "onSerial 2015073142", "onBatteryLevel 2",
            "onBatteryVoltage 75.0", "onUseCount 0"), host.events);
    }
}
