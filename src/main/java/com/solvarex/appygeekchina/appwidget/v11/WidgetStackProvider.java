/*
 * Stack-mode provider: passes mode 1 so every forwarded intent selects the stack layout.
 */
package com.solvarex.appygeekchina.appwidget.v11;

public class WidgetStackProvider extends WidgetProvider
{
	public WidgetStackProvider()
	{
		super(1);
	}
}
