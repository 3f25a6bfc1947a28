package com.solvarex.appygeekchina.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.solvarex.appygeekchina.AppStart;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** What the hosts of the background parts do: run the services that were started. */
final class Hosts {
	/** Runs each service started meanwhile, as Android would, and the app's work that follows; returns their intents. */
	static List<Intent> runServices(AppStart run) throws Exception {
		List<Intent> started = new ArrayList<>();
		// Drains the queue of started services; a service started by another is picked up by this
		// same loop, since follow() runs before the next poll.
		for (Intent intent; (intent = shadowOf(run.app).getNextStartedService()) != null; ) {
			started.add(intent);
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// The startId is the 1-based position in this run's list.
			Robolectric.buildService(cls, intent).create().startCommand(0, started.size());
			run.follow();
		}
		return started;
	}

	/** Runs a call as a host in another process makes it: on a binder thread, not on the app's main thread. */
	static <T> T binderCall(Callable<T> call) throws Exception {
		// A new thread for each call keeps it off the test's main thread; get() rethrows its
		// failure as ExecutionException, and shutdown lets the thread end.
		ExecutorService binder = Executors.newSingleThreadExecutor();
		try {
			return binder.submit(call).get();
		}
		finally {
			binder.shutdown();
		}
	}
}
