package com.misavo.ssp.internal.adapters;

/**
 * Generic native ad adapter
 *
 */
public abstract class NativeAdapter implements AdAdapter {
}
