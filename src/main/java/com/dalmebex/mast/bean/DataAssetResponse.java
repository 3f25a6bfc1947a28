/*
 * Data asset in a response: its type and the returned value as a string.
 */
package com.dalmebex.mast.bean;

public class DataAssetResponse extends AssetResponse {
    public DataAssetTypes dataAssetType = null;
    public String value;
}
