/*
 * Detects at class load whether either of two launcher-page packages is installed, and reads a
 * numeric package id for each from string resources. The static block runs once, using the
 * application instance as context, and every public method only reads the four cached finals. A
 * resource that does not parse as an int throws during this initialization.
 */
package com.telmera;

import android.content.Context;
import android.ext.app.Activity;
import android.ext.app.Application;

import com.solvarex.appygeekchina.R;

@SuppressWarnings("HardCodedStringLiteral")
public final class Wiko {
    private static final boolean WIKO;
    private static final boolean TINNO;
    private static final int PACKAGE_ID_WIKO;
    private static final int PACKAGE_ID_TINNO;

    static {
        Context context = Application.getInstance();
        WIKO = isInstalled(context, "com.ape.smartleftpage");
        TINNO = isInstalled(context, "com.ape.leftpage");
        PACKAGE_ID_WIKO = getPackageId(context, R.string.package_id_wiko);
        PACKAGE_ID_TINNO = getPackageId(context, R.string.package_id_tinno);
    }

    /* Implementation */

    private static boolean isInstalled(Context context, String packageName) {
        return Activity.isInstalled(context, packageName, true);
    }

    @SuppressWarnings("SameParameterValue")
    private static int getPackageId(Context context, int key) {
        return Integer.parseInt(context.getString(key));
    }

    /* Public interface */

    public static boolean isEnabled(Context context) {
        // && binds tighter than ||, so each flag is paired with its own id; the context argument
        // is not read.
        return WIKO && PACKAGE_ID_WIKO != 0 || TINNO && PACKAGE_ID_TINNO != 0;
    }

    public static int getPackageId(Context context) {
        // WIKO wins when both are installed; when neither is, the TINNO id is still returned.
        return WIKO ? PACKAGE_ID_WIKO : PACKAGE_ID_TINNO;
    }
}
