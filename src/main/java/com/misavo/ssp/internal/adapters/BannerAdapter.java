package com.misavo.ssp.internal.adapters;

/**
 * Generic banner request adapter
 *
 */
public abstract class BannerAdapter implements AdAdapter {
}
