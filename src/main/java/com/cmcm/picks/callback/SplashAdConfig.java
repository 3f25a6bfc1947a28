/*
 * Holds splash-ad request settings. It rejects a non-positive slot id and fills unset values with
 * defaults at construction.
 */
package com.cmcm.picks.callback;

public class SplashAdConfig{
    private int slotId;     // 广告ID
    private long timeoutMillis;
    private int requestCount;
    private int retryCount;
    private int errorCode;

    public SplashAdConfig(int slotId, int requestCount, int retryCount, long timeoutMillis, int errorCode) {
        this.slotId = slotId;
        this.requestCount = requestCount;
        this.retryCount = retryCount;
        this.timeoutMillis = timeoutMillis;
        this.errorCode = errorCode;
        // This check runs before applyDefaults, so a slot id of 0 throws, while other zero values
        // are replaced.
        if(this.slotId <= 0) {
            throw new RuntimeException("Splash Ad Config is Error !");
        }
        applyDefaults();
    }

    /**
     * Only a negative error code is replaced, so 0 is kept. For example, (5, 0, -1, 0, -2) yields
     * 2 requests, 3 retries, a 3000 ms timeout and error code 60004.
     */
    private void applyDefaults() {
        if (timeoutMillis <= 0) {
            timeoutMillis = 3000;
        }

        if (requestCount <= 0) {
            requestCount = 2;
        }

        if (retryCount <= 0) {
            retryCount = 3;
        }

        if (errorCode < 0) {
            errorCode = 60004;
        }
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getSlotId() {
        return this.slotId;
    }
    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
