package com.torvato.nutella;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.NativeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * Does the React Native host's part: creates a bridge app's context, asks CPackage for its native
 * modules and calls check() on the one that JavaScript knows as "CModule". Run it with
 * mvn -q test -Dtest=CheckExample
 */
@RunWith(RobolectricTestRunner.class)
public class CheckExample {
    @Test
    public void run() {
        BridgeReactContext context = new BridgeReactContext(RuntimeEnvironment.getApplication());
        for (NativeModule module : new CPackage().createNativeModules(context)) {
            if (module.getName().equals("CModule")) {
                ((CModule) module).check(args -> System.out.println("check() gave " + Arrays.toString(args)));
            }
        }
    }
}
