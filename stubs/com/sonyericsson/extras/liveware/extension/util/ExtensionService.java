// Stand-in for Sony's SmartExtension ExtensionService: the service a Sony host app talks to. This host has no
// Sony host app, so when started the service can't register: it reports that (onRegisterResult(false)) and stops.
package com.sonyericsson.extras.liveware.extension.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

public abstract class ExtensionService extends Service {
	private final String m_extensionKey;

	public ExtensionService(String extensionKey) {
		m_extensionKey = extensionKey;
	}

	public void onRegisterResult(boolean success) {
	}

	// Called for the host app's view events; there is no host app here.
	protected void onViewEvent(Intent intent) {
	}

	protected abstract RegistrationInformation getRegistrationInformation();

	protected abstract boolean keepRunningWhenConnected();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onRegisterResult(false);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
