/*
 * Base for one asset in a native ad response, identified by its asset id.
 */
package com.dalmebex.mast.bean;

public abstract class AssetResponse {
    public int assetId;
}
