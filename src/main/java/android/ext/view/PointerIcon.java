/*
 * Looks up the platform pointer-icon class once by reflection. setPointerIcon then calls its
 * static two-int method with the caller's type and -1, swallowing any Throwable so callers never
 * see an exception.
 */
package android.ext.view;

import java.lang.reflect.Method;

public final class PointerIcon {

    private static Class CLASS;

    static {
        try {
            CLASS = Class.forName("android.view.PointerIcon");
        } catch (Throwable e) {}
    }

    public static void setPointerIcon(int type) {
        try {
            Method setHoveringSpenIcon = CLASS.getMethod("setHoveringSpenIcon", new Class[] { int.class, int.class });
            setHoveringSpenIcon.invoke(null, new Object[] { type, -1 });
        } catch (Throwable e) {}
    }
}
