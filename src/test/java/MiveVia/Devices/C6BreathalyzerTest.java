/*
 * Feeds raw notification bytes into C6Breathalyzer.handleNotification and checks, in order, the
 * listener calls that Recorder.listener collects in calls. The first byte picks the kind of
 * notification: 0x80 carries a device status such as a countdown, a result or an error, 0x85
 * carries use counts and units, and 0x88 carries the battery. JUnit builds a fresh instance for
 * every test, so calls starts empty each time.
 */
package MiveVia.Devices;

import static org.junit.Assert.assertEquals;

import MiveVia.API.Recorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class C6BreathalyzerTest {
    private final List<String> calls = new ArrayList<>();
    private final C6Breathalyzer c6 = new C6Breathalyzer(null, null, null, null, Recorder.listener(calls));

    /**
     * Values are passed as ints so the tests can write 0x80 and above; the cast keeps only the low
     * eight bits.
     */
    private void notification(int... value) {
        byte[] bytes = new byte[value.length];
        for (int i = 0; i < value.length; i++) {
            bytes[i] = (byte) value[i];
        }
        c6.handleNotification(bytes);
    }

    @Test
    public void decodesResultCountdownUseCountAndUnits() {
        notification(0x80, 0x01, 0x05);
        // The result bytes 0x00 0x50 are read high byte first, giving 80 thousandths, which is
        // reported as 0.08.
        notification(0x80, 0x06, 0x00, 0x00, 0x50);
        // The use count is read low byte first: 0x2C 0x01 gives 0x012C = 300.
        notification(0x85, 0x0A, 0x2C, 0x01);
        // After 0x85 0x00 0x09, the last byte picks the unit: 0x04, 0x0B and 0x0C give the three
        // units expected below.
        notification(0x85, 0x00, 0x09, 0x04);
        notification(0x85, 0x00, 0x09, 0x0B);
        notification(0x85, 0x00, 0x09, 0x0C);
        assertEquals(Arrays.asList("BACtrackCountdown[5]", "BACtrackResults[0.08]", "BACtrackUseCount[300]",
            "BACtrackUnits[BACtrackUnit_permille]", "BACtrackUnits[BACtrackUnit_permilleByMass]",
            "BACtrackUnits[BACtrackUnit_mg]"), calls);
    }

    @Test
    public void batteryNotificationGivesLevelAndPercent() {
        // 0x0E10 mV = 3.6 V: about half of the 3.0 V to 4.2 V span, so the middle of the five levels.
        notification(0x88, 0x10, 0x0E);
        assertEquals(Arrays.asList("BACtrackBatteryLevel[2]", "BACtrackBatteryPercent[50]"), calls);
    }

    @Test
    public void deviceStatusesMapToErrorCodes() {
        // Nine statuses give only eight errors, so one status from 7 to 15 produces no call.
        // Statuses 11 and 12 share error 3 here.
        for (int status = 7; status <= 15; status++) {
            notification(0x80, status, 0x00);
        }
        assertEquals(Arrays.asList("BACtrackError[1]", "BACtrackError[2]", "BACtrackError[11]", "BACtrackError[4]",
            "BACtrackError[3]", "BACtrackError[3]", "BACtrackError[6]", "BACtrackError[10]"), calls);
    }

    @Test
    public void batteryLevelChangesOnlyOnTwoReadingsInOneBand() {
        // A level is reported on every call, but it moves to a new band only on the second reading
        // in a row inside that band. The first 4.1 still gives 2 and the second gives 4. Then 3.1
        // keeps 4 and 3.15 drops it to 0.
        c6.updateBatteryLevelFromVoltage(3.6f);
        c6.updateBatteryLevelFromVoltage(4.1f);
        c6.updateBatteryLevelFromVoltage(4.1f);
        c6.updateBatteryLevelFromVoltage(3.1f);
        c6.updateBatteryLevelFromVoltage(3.15f);
        assertEquals(Arrays.asList("BACtrackBatteryLevel[2]", "BACtrackBatteryLevel[2]", "BACtrackBatteryLevel[4]",
            "BACtrackBatteryLevel[4]", "BACtrackBatteryLevel[0]"), calls);
    }
}
