/*
 * Unchecked error type; the widget's empty view shows it without a retry hint.
 */
package com.solvarex.appygeekchina.appwidget;

public class NoSuchWidgetException extends RuntimeException {
	
}
