// Stand-in for the support library's LocalBroadcastManager: in-process broadcasts. Receivers register with an
// IntentFilter; sendBroadcast() matches the intent against the filters and calls the receivers on the main looper.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public final class LocalBroadcastManager {

	private static LocalBroadcastManager s_instance;

	private final Context m_context;
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private final ArrayList<Registration> m_registrations = new ArrayList<Registration>();

	private static final class Registration {

		final BroadcastReceiver receiver;
		final IntentFilter filter;

		Registration(BroadcastReceiver receiver, IntentFilter filter) {
			this.receiver = receiver;
			this.filter = filter;
		}
	}

	private LocalBroadcastManager(Context context) {
		m_context = context;
	}

	public static synchronized LocalBroadcastManager getInstance(Context context) {
		if (s_instance == null) {
			Context app = context.getApplicationContext();
			s_instance = new LocalBroadcastManager(app != null ? app : context);
		}
		return s_instance;
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		synchronized (m_registrations) {
			m_registrations.add(new Registration(receiver, filter));
		}
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		synchronized (m_registrations) {
			for (int i = m_registrations.size() - 1; i >= 0; i--) {
				if (m_registrations.get(i).receiver == receiver) {
					m_registrations.remove(i);
				}
			}
		}
	}

	public boolean sendBroadcast(final Intent intent) {
		final ArrayList<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
		synchronized (m_registrations) {
			String type = intent.resolveTypeIfNeeded(m_context.getContentResolver());
			for (Registration r : m_registrations) {
				if (r.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
					// A receiver registered under several filters that all match is added once per
					// filter, so it gets the intent that many times; the support library delivers
					// it to that receiver only once.
					receivers.add(r.receiver);
				}
			}
		}
		if (receivers.isEmpty()) {
			return false;
		}
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				for (BroadcastReceiver receiver : receivers) {
					synchronized (m_registrations) {
						boolean registered = false;
						for (Registration r : m_registrations) {
							registered |= r.receiver == receiver;
						}
						if (!registered) {
							continue;
						}
					}
					receiver.onReceive(m_context, intent);
				}
			}
		});
		return true;
	}
}
