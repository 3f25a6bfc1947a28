// Stand-in for the support library's FragmentActivity: the framework Activity plus the custom non-configuration
// instance, carried over a configuration change by the framework's onRetainNonConfigurationInstance().
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	public Object getLastCustomNonConfigurationInstance() {
		return getLastNonConfigurationInstance();
	}
}
