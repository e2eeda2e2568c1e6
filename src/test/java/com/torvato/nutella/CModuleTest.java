/*
 * Robolectric tests for CModule's check(): setUp builds an install whose APK and native-library
 * folders sit under /data/app/<package>-1 and gets the module through CPackage as the React host
 * would. Each test then changes one input before calling check(), which reports through a
 * callback. A genuine install must yield exactly [true], and each changed install [false].
 */
package com.torvato.nutella;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.NativeModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CModuleTest {
    public static class StubActivity extends Activity {
    }

    private Application app;
    private ApplicationInfo info;
    private BridgeReactContext context;
    private CModule module;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        info = app.getApplicationInfo();
        String apkDir = "/data/app/" + app.getPackageName() + "-1";
        info.sourceDir = apkDir + "/base.apk";
        info.nativeLibraryDir = apkDir + "/lib/arm64";
        context = new BridgeReactContext(app);
        // module stays null if no module is named "CModule", which the first test catches.
        for (NativeModule candidate : new CPackage().createNativeModules(context)) {
            if (candidate.getName().equals("CModule")) {
                module = (CModule) candidate;
            }
        }
    }

    private List<Object> check() {
        List<Object> results = new ArrayList<>();
        // Collecting every call's first argument also checks the callback count: List.of(true)
        // fails on zero or two calls.
        module.check(args -> results.add(args[0]));
        return results;
    }

    @Test
    public void packageRegistersTheModuleThatJavaScriptFinds() {
        assertNotNull(module);
    }

    @Test
    public void genuineInstallGivesTrue() {
        assertEquals(List.of(true), check());
    }

    // Detection: each case changes one input of the genuine install.

    @Test
    public void apkUnderClonerFolderGivesFalse() {
        info.sourceDir = "/data/app/com.lbe.parallel.intl/" + app.getPackageName() + "-1/base.apk";
        assertEquals(List.of(false), check());
    }

    @Test
    public void virtualPathInNativeLibraryFolderGivesFalse() {
        info.nativeLibraryDir = "/data/app/" + app.getPackageName() + "-1/virtual/lib/arm64";
        assertEquals(List.of(false), check());
    }

    @Test
    public void secondaryUserGivesFalse() {
        // Android itself agrees on the uid there, so only the user id tells the user apart.
        int uid = 10 * 100000 + android.os.Process.myUid() % 100000;
        // A uid is user id * 100000 + app id, so app id 10123 becomes 1010123 for user 10.
        ShadowProcess.setUid(uid);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        // The package record, the process uid and the uid-to-package map all get the same uid, so
        // only the user id differs from a primary install.
        packageManager.getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.uid = uid;
        packageManager.setPackagesForUid(uid, app.getPackageName());
        assertEquals(List.of(false), check());
    }

    @Test
    public void clonerAsInstallerGivesFalse() {
        // Null leaves the initiating package unset, so only the installing package points at a
        // cloner.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, "com.excelliance.dualaid");
        assertEquals(List.of(false), check());
    }

    @Test
    public void stubActivityGivesFalse() {
        // onHostResume makes the stub the context's current activity before check() runs.
        context.onHostResume(Robolectric.buildActivity(StubActivity.class).create().get());
        assertEquals(List.of(false), check());
    }

    @Test
    public void nullCallbackIsIgnored() {
        // Passes as long as check() returns without throwing.
        module.check(null);
    }
}
