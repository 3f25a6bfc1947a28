/*
 * Unchecked exception that carries only a message describing a rejected value.
 */
package com.htc.blinkfeed.exception;

public class InvalidValueException extends RuntimeException {

    public InvalidValueException(String msg) {
        super(msg);
    }
}
