/*
 * Requests a title asset, with a length value.
 */
package com.dalmebex.mast.bean;

public class TitleAssetRequest extends AssetRequest {
    public int length;
}
