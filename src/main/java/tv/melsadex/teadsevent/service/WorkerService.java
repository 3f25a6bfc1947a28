package tv.melsadex.teadsevent.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * A Service that reuses the same worker thread for all start requests
 *
 */
public abstract class WorkerService extends Service {
	/**
	 * There is one HandlerThread per service instance, so intents are handled one after another.
	 */
	private volatile Looper  looper;
	private volatile MessageHandler  handler;

	private boolean redeliver;
	private String name;

	public WorkerService(String name) {
		super();
		this.name = name;
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same WorkerService, but it won't hold up anything else.
	 *
	 * @param msg Message to work on
	 */
	protected abstract void onHandleIntent(Message msg);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		HandlerThread thread = new HandlerThread("IntentService[" + name + "]");
		thread.start();
		looper = thread.getLooper();
		handler = new MessageHandler(looper);
	}

	@Override
	public void onDestroy() {
		// Quitting drops messages that are still queued.
		looper.quit();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Message msg = handler.obtainMessage();
		// The startId travels in arg1 so the subclass can call stopSelfResult for this exact
		// request.
		msg.arg1 = startId;
		msg.obj = intent;
		handler.sendMessage(msg);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		// Nothing shown sets redeliver, so this returns START_NOT_STICKY.
		return redeliver ? START_REDELIVER_INTENT : START_NOT_STICKY;
	}

	private final class MessageHandler extends Handler {

		public MessageHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			onHandleIntent(msg);
		}
	}
}
