/*
 * Unchecked exception for plugin errors, built from a message, a cause, or both, so callers need
 * not declare it in throws clauses.
 */
package com.htc.blinkfeed.exception;

public class InvalidPluginException extends RuntimeException {

    public InvalidPluginException(String detailMessage) {
        super(detailMessage);
    }

    public InvalidPluginException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public InvalidPluginException(Throwable throwable) {
        super(throwable);
    }

}
