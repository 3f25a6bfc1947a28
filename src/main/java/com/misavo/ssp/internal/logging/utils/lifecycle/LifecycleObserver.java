/*
 * Marker type with no methods; LifecycleManager stores objects of this type, such as
 * LifecycleMonitor.
 */
package com.misavo.ssp.internal.logging.utils.lifecycle;

public interface LifecycleObserver {
}
