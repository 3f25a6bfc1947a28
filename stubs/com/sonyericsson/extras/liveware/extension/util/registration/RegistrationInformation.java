// Stand-in for Sony's SmartExtension RegistrationInformation: what an extension tells the host app about itself.
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.ContentValues;

public abstract class RegistrationInformation {

	public abstract int getRequiredNotificationApiVersion();

	public abstract int getRequiredWidgetApiVersion();

	public abstract int getRequiredControlApiVersion();

	public abstract int getRequiredSensorApiVersion();

	public abstract ContentValues getExtensionRegistrationConfiguration();

	public ContentValues[] getSourceRegistrationConfigurations() {
		return new ContentValues[0];
	}
}
