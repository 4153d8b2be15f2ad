/*
 * Builds BactrackModule as the React Native host would and lets tests drive it without JavaScript.
 * Every event the module emits goes into one list, in arrival order. call wraps a module method
 * with a recording promise and returns how the promise settled. values and has query the recorded
 * list by event name.
 */
package com.evnono;

import android.content.Context;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.Promise;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Does the React Native host's part: a context with an active instance whose RCTDeviceEventEmitter
 * records each event ("name value"), the module made through BactrackPackage, and promises that
 * record their outcome.
 */
class ReactHost {
    /**
     * Any loop over this list must hold its lock, as values does; BactrackJobsTest.sequence loops
     * over a copy instead.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    final BactrackModule module;
    private final boolean print;

    ReactHost(Context context, boolean print) {
        this.print = print;
        BridgeReactContext reactContext = new BridgeReactContext(context) {
            @Override
            public boolean hasActiveReactInstance() {
                return true;
            }

            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> moduleClass) {
                return moduleClass.cast(Proxy.newProxyInstance(moduleClass.getClassLoader(), new Class<?>[]{moduleClass},
                    (proxy, method, args) -> {
                        // Only emit is recorded, as "name value" with the BACtrack_ prefix
                        // removed: BACtrack_onResults with 0.074 becomes "onResults 0.074". Any
                        // other JS method returns null and is not recorded.
                        if (method.getName().equals("emit")) {
                            record(args[0].toString().replace("BACtrack_", "") + " " + args[1]);
                        }
                        return null;
                    }));
            }
        };
        // The module is taken as the first native module the package creates.
        module = (BactrackModule) new BactrackPackage().createNativeModules(reactContext).get(0);
    }

    private void record(String line) {
        events.add(line);
        if (print) {
            System.out.println("event   " + line);
        }
    }

    /** Calls a module method as JS would; returns "resolved VALUE" or "rejected CODE". */
    String call(String name, BiConsumer<BactrackModule, Promise> method) {
        List<String> outcome = new ArrayList<>();
        Promise promise = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[]{Promise.class},
            (proxy, m, args) -> outcome.add(m.getName().equals("resolve") ? "resolved " + args[0] : "rejected " + args[0]));
        // The module must settle the promise before returning. Otherwise outcome is empty and
        // get(0) throws.
        method.accept(module, promise);
        if (print) {
            System.out.println("promise " + name + ": " + outcome.get(0));
        }
        return outcome.get(0);
    }

    /** The values of every event with this name, in order. */
    List<String> values(String event) {
        List<String> values = new ArrayList<>();
        synchronized (events) {
            for (String line : events) {
                // The trailing space keeps a name from matching a longer name that begins with it.
                if (line.startsWith(event + " ")) {
                    values.add(line.substring(event.length() + 1));
                }
            }
        }
        return values;
    }

    boolean has(String event) {
        return !values(event).isEmpty();
    }
}
