/*
 * Image asset in a response, holding a MASTNativeAd.Image that can be read through the public
 * field or through the getter and setter.
 */
package com.dalmebex.mast.bean;

import com.dalmebex.mast.MASTNativeAd;

public class ImageAssetResponse extends AssetResponse {
    public MASTNativeAd.Image image;

    public MASTNativeAd.Image getImage() {
        return image;
    }

    public void setImage(MASTNativeAd.Image image) {
        this.image = image;
    }
}
