/*
 * Declares an empty interface with no methods for the commands package.
 */
package com.misavo.ssp.internal.mraid.commands;

public interface CustomCloseListener {
}
