/*
 * Requests a data asset of a given type, with a length value.
 */
package com.dalmebex.mast.bean;

public class DataAssetRequest extends AssetRequest {
    public DataAssetTypes dataAssetType = null;
    public int length;
}
