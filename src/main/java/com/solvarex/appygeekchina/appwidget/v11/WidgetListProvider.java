/*
 * List-widget provider that passes mode 0 to its superclass constructor.
 */
package com.solvarex.appygeekchina.appwidget.v11;

public class WidgetListProvider extends WidgetProvider {
	
	public WidgetListProvider() {
		super(0);
	}
	
}
