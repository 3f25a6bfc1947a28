/*
 * Passes the binder from the system's connection callback to one waiting caller through a blocking
 * queue, so a worker thread can bind and then wait for it.
 */
package com.cmcm.picks.adid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AdServiceConnection implements ServiceConnection {
	
	boolean binderTaken = false;
	private final BlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>();

	public void onServiceConnected(ComponentName name,
			IBinder service) {
		try {
			binderQueue.put(service);
		} catch (InterruptedException e) {
		}
	}

	public void onServiceDisconnected(ComponentName name) {
	}

	/**
	 * Blocks until onServiceConnected queues a binder; a second call throws IllegalStateException,
	 * even while the first is still waiting.
	 */
	public IBinder takeBinder() throws InterruptedException {
		if (binderTaken)
			throw new IllegalStateException();
		binderTaken = true;
		return binderQueue.take();
	}
}
