/*
 * Reports whether the device looks rooted by trying three independent checks in order and stopping
 * at the first that succeeds: test-keys in the build tags, a fixed APK path under /system/app, and
 * an su binary in any of the listed directories.
 */
package android.ext.util;

import android.os.Build;

import java.io.File;

/**
 * Root finder.
 */
public final class RootTools
{
    private static final String[] BIN_PATHS =
    {
        "/sbin/", "/system/bin/", "/system/xbin/",
        "/data/local/xbin/", "/data/local/bin/",
        "/system/sd/xbin/", "/system/bin/failsafe/",
        "/data/local/"
    };

    public static boolean isRootAvailable()
    {
        return RootTools.checkRootMethod1() || RootTools.checkRootMethod2() || RootTools.checkRootMethod4();
    }

    private static boolean checkRootMethod1()
    {
        String TAGS = Build.TAGS;
        return TAGS != null && TAGS.contains("test-keys");
    }

    private static boolean checkRootMethod2()
    {
        return fileExists("/system/app/Superuser.apk");
    }

    private static boolean fileExists(String fileName)
    {
        boolean exists = false;

        // Any exception from the file check, such as a security denial, is treated as the file not
        // existing.
        try
        {
            File f = new File(fileName);
            exists = f.exists();
        }
        catch (Exception e) {}

        return exists;
    }

    private static boolean checkRootMethod4()
    {
        return findBinary(BIN_PATHS, "su");
    }

    private static boolean findBinary(String[] paths, String command)
    {
        boolean found = false;

        for (String path : paths)
        {
            // Each directory entry ends with a slash, so plain concatenation forms paths like
            // /system/xbin/su.
            if (fileExists(path + command))
            {
                found = true;
                break;
            }
        }

        return found;
    }
}
