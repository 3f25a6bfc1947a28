package tv.melsadex.sdk;

import android.content.Context;

public class MelsadexRes {

    /**
     * Gets the resource id of a resource holded by the app
     *
     * @param context Context of the applications
     * @param resourceType Type of the resource in Android (like layout, id, etc)
     * @param resourceName Name of the resource
     * @return the resource id
     */
    public static int getResourceId(Context context, String resourceType,
            String resourceName) {
        // Falls back to reading the generated R class by reflection if the resources lookup throws
        // NoClassDefFoundError.
        try {
            return lookupResourceId(context, resourceType, resourceName);
        } catch (NoClassDefFoundError e) {
            // Use Java Reflection to get resource id
            return lookupResourceIdReflectively(context, resourceType, resourceName);
        }
    }

    /**
     * Tries to get the resource id of the given resource
     * @param context Context of the application
     * @param resourceType Type of the resource in Android (like layout, id, etc)
     * @param resourceName Name of the resource
     * @return the resource id
     */
    private static int lookupResourceId(Context context, String resourceType, String resourceName) {
        // getIdentifier returns 0 when no resource matches, the same value the reflective path
        // falls back to.
        return context.getResources().getIdentifier(resourceName, resourceType,
                context.getPackageName());
    }

    /**
     * If a NoClassDefFoundError has been thrown calling lookupResourceId() ... we use
     * Java Reflection to get the ID of a resource.
     * @param context Context of the application
     * @param resourceType Type of the resource in Android (like layout, id, etc)
     * @param resourceName Name of the resource
     * @return the resource id, or 0 if it could not be found
     */
    private static int lookupResourceIdReflectively(Context context, String resourceType,
            String resourceName) {
        // Stays 0 unless a matching field is found, so every failure below returns 0.
        int id = 0;
        try {
            String packageName = context.getPackageName();

            // Resource types are nested classes of the app's R class, named like
            // "com.example.R$layout".
            Class<?> clazz = Class.forName(packageName + ".R");
            Class<?>[] classes = clazz.getClasses();
            Class<?> desiredClass = null;

            // Splitting the nested class name on "$" keeps the type part, e.g.
            // "com.example.R$layout" gives "layout".
            for (Class<?> c : classes)
                if (c.getName().split("\\$")[1].equals(resourceType)) {
                    desiredClass = c;
                    break;
                }

            // If no nested class matches the type, the id stays 0. The fields are static, so the
            // argument to getInt is not used as an instance.
            if (desiredClass != null)
                id = desiredClass.getField(resourceName).getInt(desiredClass);

        } catch (ClassNotFoundException | IllegalArgumentException | SecurityException
                | IllegalAccessException | NoSuchFieldException e) {
            // Lookup failures are only printed; the caller gets 0.
            e.printStackTrace();
        }

        return id;
    }

}
