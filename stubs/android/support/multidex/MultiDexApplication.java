// Stand-in for the support library's MultiDexApplication: the host loads all classes from one class path, so there is
// nothing to install; it is the framework Application.
package android.support.multidex;

public class MultiDexApplication extends android.app.Application {
}
