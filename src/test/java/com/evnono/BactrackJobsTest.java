package com.evnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import standin.C6StandIn;
import standin.KeyServer;
import standin.MobileV1StandIn;
import standin.Peripheral;
import standin.Phone;

/** One test a job, through the module as BactrackPackage makes it, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.Scanner.class, Phone.Device.class, Phone.Gatt.class})
public class BactrackJobsTest {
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
        assertEquals("resolved true", host.call("initialize", (m, p) -> m.initialize("test-key", p)));
    }

    private void connect(Peripheral device, String address) {
        initialize();
        host.call("startScan", (m, p) -> m.startScan(p));
        assertTrue(Phone.runUntil(() -> host.values("onDeviceFound").stream().anyMatch(v -> v.contains(address)), 2000));
        host.call("connectToDevice", (m, p) -> m.connectToDevice(address, p));
    }

    @Test
    public void initializeDeclinesKeyAndGuardsOtherCalls() {
        assertEquals("rejected NOT_INITIALIZED", host.call("startTest", (m, p) -> m.startTest(p)));
        initialize();
        assertTrue(Phone.runUntil(() -> host.has("onKeyDeclined"), 5000));
        assertEquals("[API key refused]", host.values("onKeyDeclined").toString());
    }

    @Test
    public void c6BreathTest() {
        C6StandIn c6 = Phone.bringInRange(new C6StandIn("C6 Breathalyzer", "00:11:22:33:44:01", -50));
        c6.bac = 0.074f;
        connect(c6, "00:11:22:33:44:01");
        assertTrue(Phone.runUntil(() -> host.has("onDeviceConnected"), 3000));
        assertEquals("[C6]", host.values("onDeviceConnected").toString());
        host.call("startTest", (m, p) -> m.startTest(p));
        assertTrue(Phone.runUntil(() -> host.has("onResults"), 15000));
        System.out.println(host.events);
        assertEquals(Arrays.asList("3", "2", "1"), host.values("onCountdown"));
        assertEquals("[0.074]", host.values("onResults").toString());
    }

    @Test
    public void mobileOwnTest() {
        MobileV1StandIn v1 = Phone.bringInRange(new MobileV1StandIn("SmartBreathalyzer", "00:11:22:33:44:02", -60));
        connect(v1, "00:11:22:33:44:02");
        assertTrue(Phone.runUntil(() -> host.has("onDeviceConnected"), 3000));
        v1.pressButton();
        assertTrue(Phone.runUntil(() -> host.has("onUseCount"), 15000));
        System.out.println(host.events);
    }
}
