/*
 * Configurator for the list widget, passing mode 0 to its superclass.
 */
package com.solvarex.appygeekchina.appwidget.v11;

public class WidgetListConfigurator extends WidgetConfigurator {
	
	public WidgetListConfigurator() {
		super(0);
	}
	
}
