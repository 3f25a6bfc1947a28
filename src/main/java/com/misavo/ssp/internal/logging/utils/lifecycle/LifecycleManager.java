/*
 * Lazily built singleton registry of LifecycleObserver objects; LifecycleMonitor registers itself
 * here when it is constructed.
 */
package com.misavo.ssp.internal.logging.utils.lifecycle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LifecycleManager {

	/**
	 * A copy-on-write list, so iteration never sees a concurrent add; addListener skips an
	 * observer already present by equals.
	 */
	private List<LifecycleObserver> listeners = new CopyOnWriteArrayList();

	private static class Holder {
	    public static final LifecycleManager instance = new LifecycleManager();
	  }

	  private LifecycleManager() {
	  }

	  public static LifecycleManager getInstance() {
	    return Holder.instance;
	  }

	  public void addListener(LifecycleObserver observer) {
		  if (!this.listeners.contains(observer)) {
            this.listeners.add(observer);
        }
	  }
}
