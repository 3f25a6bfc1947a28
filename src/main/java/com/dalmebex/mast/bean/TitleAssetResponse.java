/*
 * Title asset in a response, carrying the title text.
 */
package com.dalmebex.mast.bean;

public class TitleAssetResponse extends AssetResponse {
    public String titleText;
}
