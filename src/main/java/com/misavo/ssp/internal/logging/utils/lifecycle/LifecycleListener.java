/*
 * Callback that LifecycleMonitor.notifyListeners invokes on each registered listener.
 */
package com.misavo.ssp.internal.logging.utils.lifecycle;

public interface LifecycleListener {
    void onStateChanged();
}
