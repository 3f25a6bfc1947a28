/*
 * Sends HTTP requests to the URLs of stored events in the background and reschedules the ones that
 * fail. onHandleIntent runs on the worker thread and sends either all pending events from
 * EventStore or, while calls are in flight, only the event named in the intent. Each send is an
 * EventCall enqueued asynchronously and tracked in pendingCalls; its callback removes the event
 * from the store on success or backs it off on failure. When pendingCalls empties, the service
 * arms an alarm for the next due event and stops itself.
 */
package tv.melsadex.teadsevent.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tv.melsadex.teadsevent.StartServiceReceiver;
import tv.melsadex.teadsevent.logging.Constants;
import tv.melsadex.teadsevent.logging.NetworkUtils;
import tv.melsadex.teadsevent.logging.MelsadexLogger;
import tv.melsadex.teadsevent.model.Event;
import tv.melsadex.teadsevent.model.EventCall;
import tv.melsadex.teadsevent.storage.EventStore;

public class EventService extends WorkerService {

	private OkHttpClient client;
	/**
	 * Calls enqueued but not yet finished, shared between the worker thread and OkHttp callback
	 * threads and locked in onHandleIntent and removeCall.
	 */
	private final List pendingCalls = new ArrayList();

	private static final Integer REQUEST_CODE = 1;

	public EventService() {
		super("Melsadex.EventService");
	}

	/**
	 * Returns true only when the store held at least one pending event; with no network or an
	 * empty store it returns false so the caller stops the service.
	 */
	private boolean sendStoredEvents() {
		boolean initialised = false;
		if (NetworkUtils.isNetworkAvailable(this)) {
			List<Event> events = EventStore.getInstance(this).getPendingEvents();
			if (events == null || events.size() == 0) { // no event pending
				scheduleNextLaunch();
			} else {
				Iterator eventIterator = events.iterator();
				while (eventIterator.hasNext()) {
					sendEvent((Event) eventIterator.next());
				}
				initialised = true;
			}
		}
		return initialised;
	}

	private void sendEvent(final Event event) {
		if (NetworkUtils.isNetworkAvailable(this) && event != null && event.getUrl() != null) {

			if (client == null) {
				createClient();
			}
			// Build the request
			final Request request = new Request.Builder()
					.url(event.getUrl())
					.header("User-Agent", NetworkUtils.getUserAgent(this))
					.build();
			enqueueCall(new EventCall(event, client, request));
		}
	}

	private void enqueueCall(final EventCall call) {
		// Relies on EventCall.equals, so a call for an event id already in flight is dropped.
		if (!pendingCalls.contains(call)) {
			// Add the new call to the list
			pendingCalls.add(call);
			// Then enqueue
			call.enqueue(new com.squareup.okhttp.Callback() {
				@Override
				public void onFailure(final Request request, IOException e) {
					MelsadexLogger.error2(EventService.class.getSimpleName(), "sendCall failure: " + call.getEvent().getUrl() + " cause: " + e.getMessage());
					rescheduleEvent(call.getEvent());
					removeCall(call);
				}

				@Override
				public void onResponse(final Response response) {
					try {
						// The body is closed unread to release the connection.
						final java.io.Closeable body = response.body();
						if (body != null) {
							body.close();
						}
					} catch (IOException e) {
						// body content is not used
					}
					if (!response.isSuccessful()) { // not a 2xx response
						// error
						rescheduleEvent(call.getEvent());
					} else {
						// remove event from pending list
						EventStore.getInstance(EventService.this).removeEvent(call.getEvent());
					}
					removeCall(call);
				}
			});
		}
	}

	private void createClient() {
		client = new OkHttpClient();
		client.setConnectTimeout(Constants.TIMEOUT, TimeUnit.MILLISECONDS);
		client.setReadTimeout(Constants.TIMEOUT, TimeUnit.MILLISECONDS);
		client.setWriteTimeout(Constants.TIMEOUT, TimeUnit.MILLISECONDS);
	}

	/**
	 * Reschedule the loaded event
	 */
	private void rescheduleEvent(final Event event) {
		// If no success, reschedule the event
		Date now = new Date();
		// Example: an event that failed twice arrives with count 2, becomes 3, and gets now plus
		// RETRY_DELAY_3; from a sixth failure on the date stays unchanged.
		event.setFailureCount(event.getFailureCount() + 1);
		event.setLastSending(now);
		switch (event.getFailureCount()) {
		case 1:
			event.setNextSending(new Date(now.getTime() + Constants.RETRY_DELAY_1));
			break;
		case 2:
			event.setNextSending(new Date(now.getTime() + Constants.RETRY_DELAY_2));
			break;
		case 3:
			event.setNextSending(new Date(now.getTime() + Constants.RETRY_DELAY_3));
			break;
		case 4:
			event.setNextSending(new Date(now.getTime() + Constants.RETRY_DELAY_4));
			break;
		case 5:
			event.setNextSending(new Date(now.getTime() + Constants.RETRY_DELAY_5));
			break;
		default:
			break;
		}

		// Past the limit the event is dropped; otherwise the new counters and next sending date
		// are saved.
		if (event.getFailureCount() > Constants.MAX_FAILURE_COUNT) {
			// Remove the failed event if it exceeds maximum of send attempts
			EventStore.getInstance(this).removeEvent(event);
		} else {
			// reschedule the event
			EventStore.getInstance(this).updateEvent(event);
		}
	}

	private void removeCall(EventCall call) {
		if (call != null && pendingCalls != null) {
			synchronized (pendingCalls) {
				pendingCalls.remove(call);
				// The last finished call arms the next alarm and stops the service, whichever
				// start request it came from.
				if (pendingCalls.isEmpty()) {
					scheduleNextLaunch();
					stopSelf();
				}
			}
		}
	}

	private void scheduleNextLaunch() {
		// Clean events database
		EventStore.getInstance(this).cleanEvents();
		// Get next event planned
		Event nextEvent = EventStore.getInstance(this).getNextEvent();
		if (nextEvent == null) {
			MelsadexLogger.debug2(EventService.class.getSimpleName(), "No event to plan next launch");
		} else {
			Intent intent = new Intent(this, StartServiceReceiver.class);
			// A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent each
			// time, so setting the alarm replaces any earlier one instead of adding another.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC_WAKEUP, nextEvent.getNextSending().getTime(), pendingIntent);
			MelsadexLogger.debug2(EventService.class.getSimpleName(), "Next launch plan for " + nextEvent.getNextSending().toString());
		}
	}

	@Override
	protected void onHandleIntent(Message msg) {
		// This describes what will happen when service is triggered
		if (msg != null) {
			Intent intent = (Intent) msg.obj;
			// -1 marks a start without an event id, including a null intent.
			long eventId = -1;
			if (intent != null) {
				eventId = intent.getLongExtra("event_id", -1);
			}
			if (client == null) {
				createClient();
			}

			synchronized (pendingCalls) {
				// Without an event id, nothing is done while calls are still pending
				if (eventId != -1 || pendingCalls.size() <= 0) {
					if (eventId == -1) {
						if (!sendStoredEvents()) {
							// stopSelfResult stops only if msg.arg1 is the latest start id, so a
							// newer start request keeps the service alive.
							stopSelfResult(msg.arg1);
						}
					} else if (pendingCalls.size() == 0) {
						if (!sendStoredEvents()) {
							stopSelfResult(msg.arg1);
						}
					} else {
						Event event = EventStore.getInstance(this).getEvent(eventId);
						if (event == null) {
							stopSelfResult(msg.arg1);
						}
						sendEvent(event);
					}
				}
			}
		}
	}
}
