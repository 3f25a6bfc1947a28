/*
 * Requests an image asset of a given type, with a width and a height.
 */
package com.dalmebex.mast.bean;

public class ImageAssetRequest extends AssetRequest {
    public ImageAssetTypes imageType = null;
    public int width;
    public int height;
}
