/*
 * Runs one whole session the way an app would, printing the outcomes instead of asserting them. It
 * initializes, scans, connects to the C6 by address, reads four values, runs a breath test and
 * disconnects. Then it connects to the nearest breathalyzer and waits for a test started by a
 * button press. Each step waits on Phone.runUntil or Phone.runFor, so the scheduled device answers
 * and events arrive before the next call.
 */
package com.evnono;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.C6StandIn;
import standin.KeyServer;
import standin.MobileV1StandIn;
import standin.Peripheral;
import standin.Phone;

/**
 * The start: does the host's part and no more. A phone with Bluetooth LE, Bluetooth and location on,
 * the stand-in key server and breathalyzers, the module made through BactrackPackage, then the
 * module called as JS would, printing each promise's outcome and every event.
 * Run: mvn -q test -Dtest=BactrackHostExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.Scanner.class, Phone.Device.class, Phone.Gatt.class})
public class BactrackHostExample {
    private static final String C6_ADDRESS = "00:1A:7D:DA:71:06";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone.setUp(app);
        C6StandIn c6 = Phone.bringInRange(new C6StandIn("BACtrack C6", C6_ADDRESS, -58));
        // The C6's next breath test reports 0.061.
        c6.bac = 0.061f;
        MobileV1StandIn mobile = Phone.bringInRange(new MobileV1StandIn("SmartBreathalyzer", "00:1A:7D:DA:71:0A", -47));
        // This peripheral advertises only the heart-rate service, so it is never reported as a
        // breathalyzer. The scan below waits for the two that are.
        Phone.bringInRange(new Peripheral("Heart Rate", "00:1A:7D:DA:71:99", -40,
            java.util.UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")));

        // The try closes the key server when it ends, even if a step throws.
        try (KeyServer keyServer = KeyServer.start()) {
            ReactHost host = new ReactHost(app, true);
            host.call("initialize", (m, p) -> m.initialize("example-key", p));
            // Either answer about the key lets the session go on. The result of runUntil is
            // ignored here, so a timeout also lets it go on.
            Phone.runUntil(() -> host.has("onKeyDeclined") || host.has("onKeyAuthorized"), 5000);

            host.call("startScan", (m, p) -> m.startScan(p));
            Phone.runUntil(() -> host.values("onDeviceFound").size() >= 2, 3000);
            host.call("connectToDevice", (m, p) -> m.connectToDevice(C6_ADDRESS, p));
            Phone.runUntil(() -> host.has("onDeviceConnected"), 3000);

            host.call("getFirmwareVersion", (m, p) -> m.getFirmwareVersion(p));
            // Each pause lets the previous getter's answer arrive as events before the next
            // command goes out.
            Phone.runFor(300);
            host.call("getSerialNumber", (m, p) -> m.getSerialNumber(p));
            Phone.runFor(300);
            host.call("getBatteryLevel", (m, p) -> m.getBatteryLevel(p));
            Phone.runFor(300);
            host.call("getUseCount", (m, p) -> m.getUseCount(p));
            Phone.runFor(300);
            host.call("startTest", (m, p) -> m.startTest(p));
            Phone.runUntil(() -> host.has("onResults"), 15000);
            host.call("disconnect", (m, p) -> m.disconnect(p));
            Phone.runUntil(() -> host.has("onDisconnected"), 3000);

            // has() searches every recorded event, so the old onDeviceConnected and onDisconnected
            // must be cleared before waiting on them again.
            host.events.clear();
            // The V1 mobile at -47 is stronger than the C6 at -58. The heart-rate monitor at -40
            // is not a breathalyzer, so it does not count.
            host.call("connectToNearestBreathalyzer", (m, p) -> m.connectToNearestBreathalyzer(p));
            Phone.runUntil(() -> host.has("onDeviceConnected"), 8000);
            System.out.println("(the V1 mobile's button is pressed)");
            mobile.pressButton();
            // onUseCount is the last event of a test on the mobile, so it marks the test as done.
            Phone.runUntil(() -> host.has("onUseCount"), 15000);
            host.call("disconnect", (m, p) -> m.disconnect(p));
            Phone.runUntil(() -> host.has("onDisconnected"), 3000);
        }
    }
}
