/*
 * Stack-mode configurator: passes mode 1 so the stack layout is the one configured.
 */
package com.solvarex.appygeekchina.appwidget.v11;

public class WidgetStackConfigurator extends WidgetConfigurator
{
	public WidgetStackConfigurator()
	{
		super(1);
	}
}
