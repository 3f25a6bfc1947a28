// Stand-in for Helpshift's HSCallable: gives the metadata sent along with a support request.
package com.helpshift.support;

import java.util.HashMap;

public interface HSCallable {
	HashMap call();
}
