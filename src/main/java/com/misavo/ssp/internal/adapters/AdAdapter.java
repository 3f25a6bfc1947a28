package com.misavo.ssp.internal.adapters;

/**
 * Generic Ad adapter
 *
 */
public interface AdAdapter {
    /**
     * Releases what the adapter holds. Instances are built reflectively by AdapterRegistry, so
     * every concrete adapter needs a public no-argument constructor.
     */
    public void onDestroy();
}
