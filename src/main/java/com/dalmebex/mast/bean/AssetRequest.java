/*
 * Base for a native ad asset request: the asset's id and whether the asset is required.
 */
package com.dalmebex.mast.bean;

public abstract class AssetRequest {
    public int assetId;
    public boolean isRequired = false;
}
