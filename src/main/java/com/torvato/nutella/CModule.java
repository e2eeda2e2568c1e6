/*
 * Decides whether the app is running as a normal install or inside a cloning or virtual container,
 * and returns the answer to the JavaScript side through a React Native callback. check first
 * rejects any non-zero Android user id. It then stores the current activity and runs a fixed chain
 * of independent probes, each wrapped by safeCheck, stopping at the first one that reports a hit.
 * The probes compare paths, package manager records, files under /proc, task and process lists,
 * environment variables and loadable class names against three static lists. The callback receives
 * true when nothing matched and false when anything did.
 */
package com.torvato.nutella;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import dalvik.system.DexFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

public class CModule extends ReactContextBaseJavaModule {
    /**
     * Known container package names. Callers match them as substrings of paths, command lines and
     * environment values, or compare them whole against package names. Every comparison lowercases
     * both sides or uses equalsIgnoreCase, so the case of the entries here does not matter.
     */
    private static final List<String> CLONE_APP_PACKAGES = Arrays.asList(
        "com.lbe.parallel.intl",
        "com.lbe.parallel.intl.arm64",
        "com.parallel.space.lite",
        "com.parallel.space",
        "com.excelliance.dualaid",
        "com.ludashi.dualspace",
        "com.ludashi.dualspace.lite",
        "com.jumobile.multiapp",
        "com.jumobile.multiapp.lite",
        "com.polestar.domultiple",
        "com.polestar.super.clone",
        "com.excean.dualaid",
        "com.jiubang.commerce.gomultiple",
        "info.cloneapp.mochat.in.goast",
        "com.applisto.appcloner",
        "com.applisto.appcloner.premium",
        "com.cloneapp.parallelspace.dualspace",
        "com.qihoo.magic",
        "com.qihoo.magic.xposed",
        "com.dualspace.turbo",
        "com.whatsclone.parallelspace",
        "com.oasisfeng.island",
        "com.oasisfeng.island.fdroid",
        "io.virtualapp",
        "io.virtualapp.sandvxposed",
        "com.bly.dkplat",
        "com.by.vapp",
        "com.nox.mopen.app",
        "com.in.parallel",
        "com.trigtech.privateme",
        "com.excelliance.multiaccounts",
        "com.mochat.appcloner",
        "com.appmechanix.parallelspace64",
        "com.cmaster.cloner",
        "com.pengyou.cloneapp",
        "com.cloneapp.parallelspace",
        "com.cloneapp",
        "com.bly.chaos",
        "com.bly.dkplat",
        "com.friendlygames.gamecloner",
        "com.multibox.clone.hub"
    );

    /**
     * Path fragments with a slash on each side, so they match whole directory names only. Several
     * callers compare them against lowercased paths without lowercasing the fragment itself, so
     * every entry must stay in lower case or it can never match.
     */
    private static final List<String> CLONE_PATH_PATTERNS = Arrays.asList(
        "/chaos/",
        "/pengyou/",
        "/cloneapp/",
        "/parallel/",
        "/dualspace/",
        "/virtualapp/",
        "/multiapp/",
        "/dualaid/",
        "/island/",
        "/.clone/",
        "/gamecloner/",
        "/virtual/",
        "/vapp/"
    );

    /**
     * Fully qualified class names looked up through the app's own class loader. If any one of them
     * loads, checkVirtualizationFrameworks reports a hit.
     */
    private static final List<String> VIRTUAL_FRAMEWORK_CLASSES = Arrays.asList(
        "com.lody.virtual.client.core.VirtualCore",
        "com.lody.virtual.client.env.VirtualRuntime",
        "com.lody.virtual.client.stub.StubApp",
        "com.lody.virtual.client.stub.StubActivity",
        "com.lody.virtual.client.stub.StubService",
        "com.lody.virtual.server.BinderProvider",
        "com.lody.virtual.client.hook.base.BinderInvocationProxy",
        "com.lody.virtual.client.ipc.VActivityManager",
        "com.lody.virtual.client.ipc.VPackageManager",
        "com.lody.whale.core.VirtualMachine",
        "com.lody.whale.runtime.WhaleRuntime",
        "com.sandhook.SandHook"
    );

    /**
     * Highest number of dots that checkPrivatePath allows in the files directory path. getDotCount
     * also uses it to stop counting early.
     */
    private final Integer APP_PACKAGE_DOT_COUNT = 3;
    ReactApplicationContext mContext;
    /**
     * Set by check before the probes run and read only by checkRunningTasks. It stays null when
     * neither lookup finds an activity.
     */
    Activity activity;

    /**
     * Keeps the React context for every probe, which takes the package name, application info and
     * directories from it.
     */
    CModule(ReactApplicationContext context) {
        super(context);
        mContext = context;
    }

    @Override
    public String getName() {
        return "CModule";
    }

    /**
     * A callback value of true means no container was detected, and false means one was. A
     * non-zero user id returns false at once, without resolving the activity or running any other
     * probe. A SecurityException that escapes is also treated as detection, while any other
     * exception lets the app through with true.
     */
    @ReactMethod
    public void check(Callback callback) {
        try {
            if (checkMultipleUserProfiles()) {
                safeCallback(callback, false);
                return;
            }

            // The activity must be stored before isCloneApp runs, because checkRunningTasks reads
            // this field instead of looking the activity up itself.
            activity = getCurrentActivity();
            
            // A second lookup through the stored context is tried when the module's own lookup
            // yields null.
            if (activity == null) {
                activity = mContext.getCurrentActivity();
            }

            if (isCloneApp()) {
                safeCallback(callback, false);
            } else {
                safeCallback(callback, true);
            }
        } catch (SecurityException e) {
            safeCallback(callback, false);
        } catch (Exception e) {
            safeCallback(callback, true);
        }
    }

    /**
     * Runs the probes in this fixed order and returns on the first hit, so a later probe runs only
     * when every earlier one reported nothing. A new probe needs its own line here. A probe that
     * throws anything other than SecurityException counts as no hit, and the chain continues.
     */
    private boolean isCloneApp() {
        if (safeCheck(() -> checkDuplicateInstallation())) return true;
        if (safeCheck(() -> checkApkPath())) return true;
        if (safeCheck(() -> checkNativeLibPath())) return true;
        if (safeCheck(() -> checkRunningTasks())) return true;
        if (safeCheck(() -> checkProcCmdline())) return true;
        if (safeCheck(() -> checkParentProcess())) return true;
        if (safeCheck(() -> checkPackageUidMismatch())) return true;
        if (safeCheck(() -> checkUidPackageOwnership())) return true;
        if (safeCheck(() -> checkApplicationContext())) return true;
        if (safeCheck(() -> checkSharedPrefsPath())) return true;
        if (safeCheck(() -> checkOpenFileDescriptors())) return true;
        if (safeCheck(() -> checkEnvironmentVariables())) return true;
        if (safeCheck(() -> checkPrivatePath())) return true;
        if (safeCheck(() -> checkCloneAppRunning())) return true;
        if (safeCheck(() -> checkDataDirectory())) return true;
        if (safeCheck(() -> checkProcMaps())) return true;
        if (safeCheck(() -> checkVirtualizationFrameworks())) return true;
        if (safeCheck(() -> checkExternalStoragePaths())) return true;
        if (safeCheck(() -> checkCodeCachePaths())) return true;
        if (safeCheck(() -> checkClassLoaderDexPaths())) return true;
        if (safeCheck(() -> checkInstallerPackage())) return true;
        if (safeCheck(() -> checkFilesDir())) return true;
        if (safeCheck(() -> checkCallingUid())) return true;

        return false;
    }

    /**
     * Lets each probe be passed as a lambda, so that safeCheck applies one exception policy to all
     * of them.
     */
    @FunctionalInterface
    private interface SafeCheck {
        boolean run();
    }

    // A SecurityException counts as a positive detection
    private boolean safeCheck(SafeCheck check) {
        try {
            return check.run();
        } catch (SecurityException e) {
            return true;
        } catch (Exception e) {
            // Any other exception reads as no detection, so one failing probe never stops the
            // chain in isCloneApp.
            return false;
        }
    }

    /**
     * Ignores a null callback and swallows any error raised while invoking it, so a failure to
     * deliver the result does not propagate out of check.
     */
    private void safeCallback(Callback callback, boolean value) {
        if (callback != null) {
            try {
                callback.invoke(value);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Tests the installed APK path in this order: a listed package anywhere in it, a listed
     * fragment, no package name of this app, a location outside /data/app/, and finally a listed
     * package in the path after links are resolved. For example,
     * /data/app/com.torvato.nutella-1/base.apk passes every step and yields false.
     */
    private boolean checkApkPath() {
        try {
            String ownPackage = mContext.getPackageName();
            String sourceDir = mContext.getApplicationInfo().sourceDir;
            
            String sourceDirLower = sourceDir.toLowerCase();
            for (String clonePackage : CLONE_APP_PACKAGES) {
                if (sourceDirLower.contains(clonePackage.toLowerCase())) {
                    return true;
                }
            }
            
            for (String pattern : CLONE_PATH_PATTERNS) {
                if (sourceDirLower.contains(pattern.toLowerCase())) {
                    return true;
                }
            }
            
            if (!sourceDirLower.contains(ownPackage.toLowerCase())) {
                return true;
            }
            
            // Unlike checkDataDirectory, this prefix test accepts nothing but /data/app/, so an
            // APK under /system/ is also a hit here.
            if (!sourceDir.startsWith("/data/app/")) {
                return true;
            }
            
            File sourceApk = new File(sourceDir);
            // getCanonicalPath follows symbolic links, so a path that looks normal but points into
            // another package's storage is still caught.
            String canonicalPath = sourceApk.getCanonicalPath();
            for (String clonePackage : CLONE_APP_PACKAGES) {
                if (canonicalPath.toLowerCase().contains(clonePackage.toLowerCase())) {
                    return true;
                }
            }
            
        } catch (Exception e) {}
        return false;
    }

    /**
     * Runs the same two list scans as checkApkPath, here on the native library directory. A null
     * directory throws inside the try and counts as no hit.
     */
    private boolean checkNativeLibPath() {
        try {
            String nativeLibDir = mContext.getApplicationInfo().nativeLibraryDir;
            for (String clonePackage : CLONE_APP_PACKAGES) {
                if (nativeLibDir.toLowerCase().contains(clonePackage.toLowerCase())) {
                    return true;
                }
            }
            for (String pattern : CLONE_PATH_PATTERNS) {
                if (nativeLibDir.toLowerCase().contains(pattern.toLowerCase())) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {}
        return false;
    }

    /**
     * Builds the shared_prefs path under the data directory; the directory does not have to exist
     * for the string tests. The final step resolves links with getCanonicalPath and scans the
     * result again.
     */
    private boolean checkSharedPrefsPath() {
        try {
            String ownPackage = mContext.getPackageName();
            File prefsFile = new File(mContext.getApplicationInfo().dataDir, "shared_prefs");
            
            String prefsPath = prefsFile.getAbsolutePath();
            String prefsPathLower = prefsPath.toLowerCase();
            
            for (String pattern : CLONE_PATH_PATTERNS) {
                if (prefsPathLower.contains(pattern.toLowerCase())) {
                    return true;
                }
            }
            
            // Unlike the lowercase test in checkApkPath, this package-name test is case-sensitive.
            if (!prefsPath.contains(ownPackage)) {
                return true;
            }
            
            String canonicalPath = prefsFile.getCanonicalPath();
            for (String pattern : CLONE_PATH_PATTERNS) {
                if (canonicalPath.toLowerCase().contains(pattern.toLowerCase())) {
                    return true;
                }
            }
            
        } catch (Exception e) {}
        return false;
    }

    /**
     * Scans four environment variables of the process that hold paths. A variable that is not set
     * makes System.getenv return null, and it is skipped.
     */
    private boolean checkEnvironmentVariables() {
        try {
            String[] envVars = {"CLASSPATH", "LD_LIBRARY_PATH", "ANDROID_DATA", "TMPDIR"};
            
            for (String envVar : envVars) {
                String value = System.getenv(envVar);
                if (value != null) {
                    String valueLower = value.toLowerCase();
                    for (String clonePackage : CLONE_APP_PACKAGES) {
                        if (valueLower.contains(clonePackage.toLowerCase())) {
                            return true;
                        }
                    }
                    for (String pattern : CLONE_PATH_PATTERNS) {
                        if (valueLower.contains(pattern.toLowerCase())) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Passes the external files, cache and OBB directories to isSuspiciousPath. Any of them that
     * is null is skipped.
     */
    private boolean checkExternalStoragePaths() {
        try {
            String ownPackage = mContext.getPackageName();
            
            File externalFilesDir = mContext.getExternalFilesDir(null);
            File externalCacheDir = mContext.getExternalCacheDir();
            File externalObbDir = mContext.getObbDir();
            
            if (externalFilesDir != null && isSuspiciousPath(externalFilesDir.getAbsolutePath(), ownPackage)) {
                return true;
            }
            if (externalCacheDir != null && isSuspiciousPath(externalCacheDir.getAbsolutePath(), ownPackage)) {
                return true;
            }
            if (externalObbDir != null && isSuspiciousPath(externalObbDir.getAbsolutePath(), ownPackage)) {
                return true;
            }
            
        } catch (Exception e) {}
        return false;
    }

    /**
     * Applies the same test as checkExternalStoragePaths to the code cache and no-backup
     * directories.
     */
    private boolean checkCodeCachePaths() {
        try {
            String ownPackage = mContext.getPackageName();
            
            File codeCacheDir = mContext.getCodeCacheDir();
            File noBackupDir = mContext.getNoBackupFilesDir();
            
            if (codeCacheDir != null && isSuspiciousPath(codeCacheDir.getAbsolutePath(), ownPackage)) {
                return true;
            }
            if (noBackupDir != null && isSuspiciousPath(noBackupDir.getAbsolutePath(), ownPackage)) {
                return true;
            }
            
        } catch (Exception e) {}
        return false;
    }

    /**
     * The result depends only on whether the lowercased path contains the lowercased package name.
     * When it does not, every branch returns true. When it does, the answer is false even if a
     * listed package or fragment also appears. For example,
     * /storage/emulated/0/Android/data/com.torvato.nutella/files gives false.
     */
    private boolean isSuspiciousPath(String path, String ownPackage) {
        if (path == null) return false;
        
        String pathLower = path.toLowerCase();
        
        if (!pathLower.contains(ownPackage.toLowerCase())) {
            for (String clonePackage : CLONE_APP_PACKAGES) {
                if (pathLower.contains(clonePackage.toLowerCase())) {
                    return true;
                }
            }
            
            for (String pattern : CLONE_PATH_PATTERNS) {
                if (pathLower.contains(pattern)) {
                    return true;
                }
            }
            
            return true;
        }
        return false;
    }

    /**
     * Uses reflection to read the private pathList and dexElements fields of BaseDexClassLoader,
     * which list the files the app's code was loaded from. Any reflection failure falls into the
     * inner catch and gives false. A class loader of another type is not examined.
     */
    private boolean checkClassLoaderDexPaths() {
        try {
            ClassLoader classLoader = mContext.getClassLoader();
            if (!(classLoader instanceof dalvik.system.BaseDexClassLoader)) {
                return false;
            }
            
            String ownPackage = mContext.getPackageName().toLowerCase();
            
            try {
                Field pathListField = dalvik.system.BaseDexClassLoader.class.getDeclaredField("pathList");
                pathListField.setAccessible(true);
                Object pathList = pathListField.get(classLoader);
                
                Field dexElementsField = pathList.getClass().getDeclaredField("dexElements");
                dexElementsField.setAccessible(true);
                Object[] dexElements = (Object[]) dexElementsField.get(pathList);
                
                if (dexElements != null) {
                    for (Object element : dexElements) {
                        String dexPath = null;

                        try {
                            // The element's dex file name is tried first. A failure here leaves
                            // dexPath null, so the fallback below runs.
                            Field dexFileField = element.getClass().getDeclaredField("dexFile");
                            dexFileField.setAccessible(true);
                            DexFile dexFile = (DexFile) dexFileField.get(element);

                            if (dexFile != null) {
                                dexPath = dexFile.getName();
                            }
                        } catch (Exception e) {}

                        // Fall back to the element's path field when no dex file name is available
                        if (dexPath == null) {
                            try {
                                Field pathField = element.getClass().getDeclaredField("path");
                                pathField.setAccessible(true);
                                Object pathObj = pathField.get(element);
                                if (pathObj != null) {
                                    dexPath = pathObj.toString();
                                }
                            } catch (Exception e) {}
                        }

                        if (dexPath != null) {
                            String dexPathLower = dexPath.toLowerCase();

                            // Only paths under /data/ are judged. A path that matches no list
                            // entry still counts when it lies under /data/app/ or /data/user/
                            // without this app's package name; for example,
                            // /data/app/com.other-1/base.apk is a hit.
                            if (dexPathLower.startsWith("/data/")) {
                                for (String clonePackage : CLONE_APP_PACKAGES) {
                                    if (dexPathLower.contains(clonePackage.toLowerCase())) {
                                        return true;
                                    }
                                }

                                for (String pattern : CLONE_PATH_PATTERNS) {
                                    if (dexPathLower.contains(pattern)) {
                                        return true;
                                    }
                                }

                                if (dexPathLower.contains("/data/") && 
                                    !dexPathLower.contains(ownPackage) &&
                                    (dexPathLower.contains("/data/app/") || dexPathLower.contains("/data/user/"))) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {}
            
        } catch (Exception e) {}
        return false;
    }

    /**
     * Scans both the data directory and the APK path for list entries. It then requires the APK to
     * lie under /data/app/, /data/app-lib/ or /system/, or to have a path containing /split_. A
     * null path on either side ends the probe with false.
     */
    private boolean checkDataDirectory() {
        try {
            ApplicationInfo appInfo = mContext.getApplicationInfo();
            String dataDir = appInfo.dataDir;
            
            String sourceDir = appInfo.sourceDir;
            if (dataDir == null || sourceDir == null) return false;
            
            String dataDirLower = dataDir.toLowerCase();
            String sourceDirLower = sourceDir.toLowerCase();
            
            for (String pattern : CLONE_PATH_PATTERNS) {
                if (dataDirLower.contains(pattern) || sourceDirLower.contains(pattern)) {
                    return true;
                }
            }
            
            for (String clonePackage : CLONE_APP_PACKAGES) {
                String packageLower = clonePackage.toLowerCase();
                if (dataDirLower.contains(packageLower) || sourceDirLower.contains(packageLower)) {
                    return true;
                }
            }
            
            // For example, /data/app/com.torvato.nutella-1/base.apk passes the first prefix, while
            // an APK under any other top-level directory without /split_ is a hit.
            if (!sourceDir.startsWith("/data/app/") && 
                !sourceDir.startsWith("/data/app-lib/") &&
                !sourceDir.startsWith("/system/") &&
                !sourceDir.contains("/split_")) {
                return true;
            }
            
        } catch (Exception e) {}
        return false;
    }

    /**
     * Counts installed entries with this app's package name. It reports a hit if any of them has a
     * uid different from the running process, if more than one exists, or if a direct lookup of
     * the package gives a different uid. A failure such as NameNotFoundException is caught and
     * gives false.
     */
    private boolean checkDuplicateInstallation() {
        try {
            PackageManager pm = mContext.getPackageManager();
            String ownPackage = mContext.getPackageName();
            int ownUid = android.os.Process.myUid();
            
            List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            int matchCount = 0;
            
            for (ApplicationInfo app : installedApps) {
                if (app.packageName.equals(ownPackage)) {
                    matchCount++;
                    if (app.uid != ownUid) {
                        return true;
                    }
                }
            }
            
            if (matchCount > 1) {
                return true;
            }
            
            // Repeats the uid comparison with a direct lookup, which applies even when the scan
            // above found no matching entry.
            int uid = pm.getApplicationInfo(ownPackage, 0).uid;
            if (uid != ownUid) {
                return true;
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Casts the application context to Application and compares the package name and data
     * directory of its base context with those of the React context. It then scans that data
     * directory for listed fragments. If the cast fails, the exception is caught and the probe
     * reports no hit.
     */
    private boolean checkApplicationContext() {
        try {
            Context appContext = mContext.getApplicationContext();
            Context baseContext = ((android.app.Application) appContext).getBaseContext();
            
            if (baseContext != null) {
                if (!baseContext.getPackageName().equals(mContext.getPackageName())) {
                    return true;
                }
                
                String baseDataDir = baseContext.getApplicationInfo().dataDir;
                String reactDataDir = mContext.getApplicationInfo().dataDir;
                
                if (!baseDataDir.equals(reactDataDir)) {
                    return true;
                }
                
                String baseDataDirLower = baseDataDir.toLowerCase();
                for (String pattern : CLONE_PATH_PATTERNS) {
                    if (baseDataDirLower.contains(pattern.toLowerCase())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Resolves every entry in /proc/self/fd, each a link to whatever that descriptor has open, and
     * looks for a listed package's data directory under /data/data/ or /data/user/0/. A fragment
     * match counts only when the resolved path lacks this app's package name. An entry that fails
     * to resolve is skipped, and the scan goes on.
     */
    private boolean checkOpenFileDescriptors() {
        try {
            File procFd = new File("/proc/self/fd");
            if (procFd.exists() && procFd.isDirectory()) {
                String ownPackage = mContext.getPackageName();
                File[] fds = procFd.listFiles();
                
                if (fds != null) {
                    for (File fd : fds) {
                        try {
                            String fdPath = fd.getCanonicalPath();
                            String fdPathLower = fdPath.toLowerCase();
                            
                            for (String clonePackage : CLONE_APP_PACKAGES) {
                                if (fdPathLower.contains("/data/data/" + clonePackage.toLowerCase()) ||
                                    fdPathLower.contains("/data/user/0/" + clonePackage.toLowerCase())) {
                                    return true;
                                }
                            }
                            
                            for (String pattern : CLONE_PATH_PATTERNS) {
                                if (fdPathLower.contains(pattern.toLowerCase()) && 
                                    !fdPathLower.contains(ownPackage.toLowerCase())) {
                                    return true;
                                }
                            }
                        } catch (Exception e) {}
                    }
                }
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Class.forName with initialize set to false loads a class without running its static
     * initializers. A missing class throws ClassNotFoundException, and the loop moves on to the
     * next name. forName never returns null, so any class that loads is a hit.
     */
    private boolean checkVirtualizationFrameworks() {
        try {
            ClassLoader classLoader = mContext.getClassLoader();
            if (classLoader == null) return false;

            for (String className : VIRTUAL_FRAMEWORK_CLASSES) {
                try {
                    Class<?> cls = Class.forName(className, false, classLoader);
                    if (cls != null) {
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                }
            }
            
        } catch (Exception e) {}
        return false;
    }

    /**
     * Reads the memory map of this process, one mapped region per line, looking for the native
     * library name fragments below and for listed package names. A SecurityException counts as a
     * hit, the same rule safeCheck applies.
     */
    private boolean checkProcMaps() {
        try {
            File procMaps = new File("/proc/self/maps");
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(procMaps)));
            String line;
            
            while ((line = reader.readLine()) != null) {
                String lineLower = line.toLowerCase();
                
                if (lineLower.contains("libva-native") || 
                    lineLower.contains("libsandhook") ||
                    lineLower.contains("libepic") ||
                    lineLower.contains("libdexposed") ||
                    lineLower.contains("libparallel") ||
                    lineLower.contains("libdualspace") ||
                    lineLower.contains("libvirtualapp")) {
                    reader.close();
                    return true;
                }
                
                for (String clonePackage : CLONE_APP_PACKAGES) {
                    // Package folders in mapped paths keep their dots, for example
                    // "/data/app/com.bly.chaos-1/base.apk".
                    if (lineLower.contains(clonePackage.toLowerCase())) {
                        reader.close();
                        return true;
                    }
                }
            }
            reader.close();
        } catch (SecurityException e) {
            return true;
        } catch (Exception e) {}
        return false;
    }

    /**
     * Combines three sources: the component of the stored activity, this app's own tasks from
     * getAppTasks, and the running-process entry whose pid equals this process. Class names
     * containing stub, chaos or plugin in any case also count. A failure in one task entry skips
     * only that entry, and a null activity skips the first source.
     */
    private boolean checkRunningTasks() {
        try {
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) return false;

            String ownPackage = mContext.getPackageName();

            if (activity != null) {
                try {
                    ComponentName componentName = activity.getComponentName();
                    if (componentName != null) {
                        String componentPackage = componentName.getPackageName();
                        String componentClass = componentName.getClassName();
                        
                        for (String clonePackage : CLONE_APP_PACKAGES) {
                            if (componentPackage.equalsIgnoreCase(clonePackage)) {
                                return true;
                            }
                        }
                        
                        if (componentClass.toLowerCase().contains("stub") || 
                            componentClass.toLowerCase().contains("chaos") || 
                            componentClass.toLowerCase().contains("plugin")) {
                            return true;
                        }
                        
                        // Any foreground component package other than this app's counts as a hit,
                        // even when it is not listed.
                        if (!componentPackage.equals(ownPackage)) {
                            return true;
                        }
                    }
                } catch (Exception e) {}
            }

            List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();

            for (ActivityManager.AppTask appTask : appTasks) {
                try {
                    ActivityManager.RecentTaskInfo taskInfo = appTask.getTaskInfo();
                    if (taskInfo != null) {
                        if (taskInfo.baseActivity != null) {
                            String basePackage = taskInfo.baseActivity.getPackageName();
                            String baseClass = taskInfo.baseActivity.getClassName();

                            for (String clonePackage : CLONE_APP_PACKAGES) {
                                if (basePackage.equalsIgnoreCase(clonePackage)) {
                                    return true;
                                }
                            }

                            if (baseClass.toLowerCase().contains("stub") || 
                                baseClass.toLowerCase().contains("chaos") || 
                                baseClass.toLowerCase().contains("plugin")) {
                                return true;
                            }
                        }

                        // topActivity is read only on Android 10 (Q) and later.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                            if (taskInfo.topActivity != null) {
                                String topPackage = taskInfo.topActivity.getPackageName();
                                String topClass = taskInfo.topActivity.getClassName();

                                for (String clonePackage : CLONE_APP_PACKAGES) {
                                    if (topPackage.equalsIgnoreCase(clonePackage)) {
                                        return true;
                                    }
                                }

                                if (topClass.toLowerCase().contains("stub") || 
                                    topClass.toLowerCase().contains("chaos") || 
                                    topClass.toLowerCase().contains("plugin")) {
                                    return true;
                                }
                            }
                        }

                        if (taskInfo.origActivity != null) {
                            String origPackage = taskInfo.origActivity.getPackageName();
                            for (String clonePackage : CLONE_APP_PACKAGES) {
                                if (origPackage.equalsIgnoreCase(clonePackage)) {
                                    return true;
                                }
                            }
                        }
                    }
                } catch (Exception e) {}
            }

            // getRunningAppProcesses may return null. The loop judges only the entry for this
            // process's pid.
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
            if (runningProcesses != null) {
                int myPid = android.os.Process.myPid();
                for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                    if (processInfo.pid == myPid) {
                        String processName = processInfo.processName;
                        String processNameLower = processName.toLowerCase();
                        
                        for (String clonePackage : CLONE_APP_PACKAGES) {
                            if (processNameLower.contains(clonePackage.toLowerCase())) {
                                return true;
                            }
                        }
                        
                        // The process name must begin with the package name. A secondary process
                        // such as com.torvato.nutella:remote passes, while any other prefix is a
                        // hit.
                        if (!processName.startsWith(ownPackage)) {
                            return true;
                        }
                    }
                }
            }

        } catch (Exception e) {}
        return false;
    }

    /**
     * Flags the internal files directory when it lies under one of the listed user ids, or under
     * any user id of 10 or more. A non-numeric user id also counts. So do a path with more dots
     * than APP_PACKAGE_DOT_COUNT, and one containing a listed fragment or package.
     */
    private boolean checkPrivatePath() {
        try {
            String filesDirPath = mContext.getFilesDir().getPath();
            
            String[] privateUserIds = {"999", "99"};
            for (String privateUserId : privateUserIds) {
                if (filesDirPath.contains("/data/user/" + privateUserId + "/")) {
                    return true;
                }
            }

            // Secondary users and work profiles have user ids of 10 and above
            if (filesDirPath.contains("/data/user/")) {
                // For /data/user/0/com.torvato.nutella/files, the split gives
                // "0/com.torvato.nutella/files". Its first segment is "0", which is below 10; a
                // path under /data/user/10/ would be a hit.
                String[] parts = filesDirPath.split("/data/user/");
                if (parts.length > 1) {
                    String userIdStr = parts[1].split("/")[0];
                    try {
                        int userId = Integer.parseInt(userIdStr);
                        if (userId >= 10) {
                            return true;
                        }
                    } catch (NumberFormatException e) {
                        return true;
                    }
                }
            }

            // /data/user/0/com.torvato.nutella/files has two dots, within the limit of three. A
            // package name with five segments has four dots by itself and is a hit.
            if (getDotCount(filesDirPath) > APP_PACKAGE_DOT_COUNT) {
                return true;
            }

            String filesDirPathLower = filesDirPath.toLowerCase();
            for (String pattern : CLONE_PATH_PATTERNS) {
                if (filesDirPathLower.contains(pattern)) {
                    return true;
                }
            }

            for (String clonePackage : CLONE_APP_PACKAGES) {
                if (filesDirPathLower.contains(clonePackage.toLowerCase())) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Looks for a listed package in the files directory path, the APK path and the name from
     * getProcessName. A null or empty process name skips that last step.
     */
    private boolean checkCloneAppRunning() {
        try {
            String filesDirPath = mContext.getFilesDir().getPath();
            String filesDirPathLower = filesDirPath.toLowerCase();
            
            String sourceDir = mContext.getApplicationInfo().sourceDir;
            String sourceDirLower = sourceDir.toLowerCase();

            for (String clonePackage : CLONE_APP_PACKAGES) {
                String clonePackageLower = clonePackage.toLowerCase();
                
                if (filesDirPathLower.contains(clonePackageLower) || 
                    sourceDirLower.contains(clonePackageLower)) {
                    return true;
                }
            }

            String processName = getProcessName();
            
            if (processName != null && !processName.isEmpty()) {
                for (String clonePackage : CLONE_APP_PACKAGES) {
                    if (processName.toLowerCase().contains(clonePackage.toLowerCase())) {
                        return true;
                    }
                }
            }

        } catch (Exception e) {}
        return false;
    }

    /**
     * Uses getInstallSourceInfo on Android 11 (R) and later, and falls back to
     * getInstallerPackageName when that throws or yields null. Unlike most probes, the installer
     * must equal a listed package exactly, ignoring case. A null installer is no hit.
     */
    private boolean checkInstallerPackage() {
        try {
            PackageManager pm = mContext.getPackageManager();
            String ownPackage = mContext.getPackageName();
            
            String installerPackage = null;
            
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                try {
                    android.content.pm.InstallSourceInfo info = pm.getInstallSourceInfo(ownPackage);
                    installerPackage = info.getInstallingPackageName();
                } catch (Exception e) {}
            }
            
            if (installerPackage == null) {
                installerPackage = pm.getInstallerPackageName(ownPackage);
            }
            
            if (installerPackage != null) {
                String installerPackageLower = installerPackage.toLowerCase();
                for (String clonePackage : CLONE_APP_PACKAGES) {
                    if (installerPackageLower.equals(clonePackage.toLowerCase())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Takes the process name from the platform on Android 9 (P) and later. On earlier versions it
     * reads /proc/self/cmdline and strips the NUL characters that separate the arguments. Returns
     * null on any failure.
     */
    private String getProcessName() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                return android.app.Application.getProcessName();
            } else {
                BufferedReader cmdlineReader = new BufferedReader(new InputStreamReader(
                    new FileInputStream("/proc/self/cmdline")));
                String processName = cmdlineReader.readLine();
                cmdlineReader.close();
                if (processName != null) {
                    return processName.trim().replace("\0", "");
                }
            }
        } catch (Exception e) {}
        return null;
    }

    // Counts dots, stopping early once the limit is exceeded
    private int getDotCount(String path) {
        // For example, "/data/user/0/com.a.b/files" gives 2. A path with five dots returns 4 at
        // the fourth dot without reading further.
        int count = 0;
        for (int i = 0; i < path.length(); i++) {
            if (path.charAt(i) == '.') {
                count++;
                if (count > APP_PACKAGE_DOT_COUNT) {
                    return count;
                }
            }
        }
        return count;
    }

    /**
     * /proc/self/cmdline holds the arguments separated by NUL bytes, so readLine returns the whole
     * content. Removing the NULs leaves, for example, "com.torvato.nutella". Besides listed
     * packages, any command line that does not start with this app's package name is a hit.
     */
    private boolean checkProcCmdline() {
        try {
            File cmdlineFile = new File("/proc/self/cmdline");
            if (!cmdlineFile.exists()) return false;

            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(cmdlineFile)));
            String cmdline = reader.readLine();
            reader.close();

            if (cmdline != null) {
                cmdline = cmdline.replace("\0", "");
                String ownPackage = mContext.getPackageName();
                
                String cmdlineLower = cmdline.toLowerCase();
                for (String clonePackage : CLONE_APP_PACKAGES) {
                    if (cmdlineLower.contains(clonePackage.toLowerCase())) {
                        return true;
                    }
                }
                
                if (!cmdline.startsWith(ownPackage)) {
                    return true;
                }
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Reads TracerPid and the Uid line from /proc/self/status, then the parent pid from
     * /proc/self/stat. A tracing process whose command line contains a listed package is a hit,
     * and so is a real uid that differs from the effective uid. The parent's command line is then
     * checked for listed packages and for chaos, plugin or stub.
     */
    private boolean checkParentProcess() {
        try {
            File statusFile = new File("/proc/self/status");
            if (statusFile.exists()) {
                BufferedReader statusReader = new BufferedReader(new InputStreamReader(new FileInputStream(statusFile)));
                String line;
                int tracerPid = 0;
                String uid = "";
                String euid = "";

                while ((line = statusReader.readLine()) != null) {
                    if (line.startsWith("TracerPid:")) {
                        tracerPid = Integer.parseInt(line.split(":")[1].trim());
                    } else if (line.startsWith("Uid:")) {
                        // The Uid line holds the real, effective, saved and filesystem uids
                        // separated by whitespace. For example, "Uid:\t10123\t10123\t10123\t10123"
                        // gives uid and euid both 10123.
                        String[] uidFields = line.split(":")[1].trim().split("\\s+");
                        if (uidFields.length >= 2) {
                            uid = uidFields[0];
                            euid = uidFields[1];
                        }
                    }
                }
                statusReader.close();

                if (tracerPid > 0) {
                    File tracerCmdline = new File("/proc/" + tracerPid + "/cmdline");
                    if (tracerCmdline.exists()) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(tracerCmdline)));
                        String tracerCmd = reader.readLine();
                        reader.close();

                        if (tracerCmd != null) {
                            tracerCmd = tracerCmd.replace("\0", "");
                            String tracerCmdLower = tracerCmd.toLowerCase();

                            for (String clonePackage : CLONE_APP_PACKAGES) {
                                if (tracerCmdLower.contains(clonePackage.toLowerCase())) {
                                    return true;
                                }
                            }
                        }
                    }
                }

                // An empty uid means no Uid line was parsed, and that case is not treated as a
                // hit.
                if (!uid.equals(euid) && !uid.isEmpty()) {
                    return true;
                }
            }

            // Field 4 of /proc/self/stat is the parent pid
            File statFile = new File("/proc/self/stat");
            if (statFile.exists()) {
                BufferedReader statReader = new BufferedReader(new InputStreamReader(new FileInputStream(statFile)));
                String stat = statReader.readLine();
                statReader.close();

                if (stat != null) {
                    String[] statParts = stat.split("\\s+");
                    if (statParts.length > 3) {
                        // A non-numeric field throws NumberFormatException, which the outer catch
                        // turns into no hit.
                        int ppid = Integer.parseInt(statParts[3]);
                        File parentCmdline = new File("/proc/" + ppid + "/cmdline");

                        if (parentCmdline.exists()) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(parentCmdline)));
                            String parentCmd = reader.readLine();
                            reader.close();

                            if (parentCmd != null) {
                                parentCmd = parentCmd.replace("\0", "");
                                String parentCmdLower = parentCmd.toLowerCase();

                                for (String clonePackage : CLONE_APP_PACKAGES) {
                                    if (parentCmdLower.contains(clonePackage.toLowerCase())) {
                                        return true;
                                    }
                                }
                                
                                if (parentCmdLower.contains("chaos") || 
                                    parentCmdLower.contains("plugin") || 
                                    parentCmdLower.contains("stub")) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Asks which packages share this process's uid. A null or empty answer, a listed package among
     * them, or the absence of this app's own package all count as hits.
     */
    private boolean checkUidPackageOwnership() {
        try {
            PackageManager pm = mContext.getPackageManager();
            String ownPackage = mContext.getPackageName();
            int myUid = android.os.Process.myUid();
            
            String[] packagesForUid = pm.getPackagesForUid(myUid);
            if (packagesForUid != null && packagesForUid.length > 0) {
                boolean ownPackageFound = false;
                for (String pkg : packagesForUid) {
                    if (ownPackage.equals(pkg)) {
                        ownPackageFound = true;
                    }
                    for (String clonePackage : CLONE_APP_PACKAGES) {
                        if (pkg.equalsIgnoreCase(clonePackage)) {
                            return true;
                        }
                    }
                }
                if (!ownPackageFound) {
                    return true;
                }
            } else {
                return true;
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Compares the uid the package manager records for this package with the running uid. A
     * difference is a hit, and so is the package not being found at all.
     */
    private boolean checkPackageUidMismatch() {
        try {
            PackageManager pm = mContext.getPackageManager();
            String ownPackage = mContext.getPackageName();
            
            int expectedUid = pm.getPackageUid(ownPackage, 0);
            int currentUid = android.os.Process.myUid();
            
            return currentUid != expectedUid;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        } catch (Exception e) {}
        return false;
    }

    private boolean checkMultipleUserProfiles() {
        try {
            int myUid = android.os.Process.myUid();
            // Android user id is the uid divided by 100000
            int userId = myUid / 100000;
            
            // For example, uid 10123 gives user 0 and passes, while uid 1010123 gives user 10 and
            // makes check report false at once.
            if (userId != 0) {
                return true;
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Outside a binder transaction, getCallingUid returns this process's own uid, so the package
     * lookup runs only when the calling uid differs. A hit then needs one of that uid's packages
     * to be listed.
     */
    private boolean checkCallingUid() {
        try {
            int myUid = android.os.Process.myUid();
            int callingUid = android.os.Binder.getCallingUid();
            
            if (callingUid != myUid) {
                PackageManager pm = mContext.getPackageManager();
                String[] callingPackages = pm.getPackagesForUid(callingUid);
                
                if (callingPackages != null) {
                    for (String callingPkg : callingPackages) {
                        for (String clonePackage : CLONE_APP_PACKAGES) {
                            if (callingPkg.equalsIgnoreCase(clonePackage)) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Acts only when the files directory path lacks this app's package name, compared
     * case-sensitively. In that case a listed package or fragment is a hit. Under /data/user/0/ or
     * /data/data/, so is any path segment starting with "com." other than this package; for
     * example, /data/user/0/com.other/files gives the segment com.other.
     */
    private boolean checkFilesDir() {
        try {
            File filesDir = mContext.getFilesDir();
            if (filesDir == null) return false;

            String filesDirPath = filesDir.getAbsolutePath();
            String filesDirPathLower = filesDirPath.toLowerCase();

            String ownPackage = mContext.getPackageName();
            if (!filesDirPath.contains(ownPackage)) {
                for (String clonePackage : CLONE_APP_PACKAGES) {
                    if (filesDirPathLower.contains(clonePackage.toLowerCase())) {
                        return true;
                    }
                }

                for (String pattern : CLONE_PATH_PATTERNS) {
                    if (filesDirPathLower.contains(pattern)) {
                        return true;
                    }
                }
                
                if (filesDirPath.contains("/data/user/0/") || filesDirPath.contains("/data/data/")) {
                    String[] parts = filesDirPath.split("/");
                    for (String part : parts) {
                        if (part.startsWith("com.") && part.contains(".") && !part.equals(ownPackage)) {
                            return true;
                        }
                    }
                }
            }

        } catch (Exception e) {}
        return false;
    }
}
