/*
 * Wraps a billing response code with a readable message; only code 0 counts as success.
 */
package com.google.iab;

public class IabResult {
    int mResponse;
    String mMessage;
    public IabResult(int response, String message) {
        mResponse = response;
        // A null or blank message falls back to the code's description; otherwise the description
        // is appended, so "Timeout" becomes "Timeout (response: <description>)".
        if (message == null || message.trim().length() == 0) {
            mMessage = IabHelper.getResponseDesc(response);
        }
        else {
            mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }
    
    public String getMessage() {
        return mMessage;
    }
    
    public boolean isSuccess() {
        return mResponse == 0;
    }

    public String toString() {
        return "IabResult: " + getMessage();
    }
    
}
