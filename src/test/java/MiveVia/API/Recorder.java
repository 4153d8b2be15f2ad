/*
 * Test helper whose proxy logs listener calls, e.g. BACtrackCountdown(3) as "BACtrackCountdown[3]"
 * and BACtrackStart() as just "BACtrackStart".
 */
package MiveVia.API;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

/** A BacTrackListener that records each call as "name[args]". */
public final class Recorder {
    private Recorder() {
    }

    public static BacTrackListener listener(List<String> calls) {
        return (BacTrackListener) Proxy.newProxyInstance(BacTrackListener.class.getClassLoader(),
            new Class<?>[]{BacTrackListener.class},
            (proxy, method, args) -> calls.add(method.getName() + (args == null ? "" : Arrays.deepToString(args))));
    }
}
