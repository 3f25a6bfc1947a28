package com.solvarex.appygeekchina.appwidget.v11;

public class WidgetStackProvider extends com.solvarex.appygeekchina.appwidget.v3.WidgetProvider
{}
