/*
 * Names the JavaScript object and function that MraidView addresses through callFromNative.
 */
package com.misavo.ssp.internal.mraid;

public class BridgeTarget {

    public String objectName;
    public String functionName;
}
