/*
 * Starts one AdSourceRequest per valid source at the same time. Once every started request has
 * finished, failed or timed out, it hands the full list to onSourcesLoaded, which also holds the
 * unstarted requests for invalid sources. Each started request gets a timeout runnable on the main
 * looper, and the runnable is removed when the request reports first. Failures go to
 * onSourceFailed before they are counted. total and completed are shared counters, and each
 * requestSources call resets them.
 */
package com.misavo.ssp.internal.server;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.misavo.ads.AdParameters;
import com.misavo.ssp.internal.AdLogEvent;
import com.misavo.ssp.internal.AdLogType;
import com.misavo.ssp.internal.dev.Debug;
import com.misavo.ssp.internal.dto.AdSource;

import java.util.ArrayList;

public class ParallelSourceRequester {

	public interface SourcesListener {
		public void onSourceFailed(AdLogEvent event, AdSource source);
		public void onSourcesLoaded(ArrayList<AdSourceRequest> adSources);
	}

	private SourcesListener listener;
	private int total;
	private int completed;
	private Context context;
	private AdParameters params;
	private Handler handler;
	private long startTime;
	private ArrayList<AdSourceRequest> results;

	public ParallelSourceRequester(Context context, AdParameters params) {
		this.context = context;
		handler = new Handler(Looper.getMainLooper());
		this.params = params;
	}

	/**
	 * The last completion triggers onSourcesLoaded. It calls the listener without a null check, so
	 * a listener is expected to be set.
	 */
	private void onRequestComplete() {
		completed++;
		if (completed == total) {
			Debug.i("Parallel calls completed in " + (System.currentTimeMillis() - startTime) + "ms.");
			listener.onSourcesLoaded(results);
		}
	}

	public void setListener(SourcesListener listener) {
		this.listener = listener;
	}

	public void requestSources(AdSources adSources, final int wrapperLimit) throws NoSourcesException {

		// A null or empty source list throws NoSourcesException, and no callback is made.
		if (adSources == null || adSources.getSources() == null || adSources.getSources().size() <= 0) {
			throw new NoSourcesException();
		}

		total = 0;
		completed = 0;
		results = new ArrayList<AdSourceRequest>(adSources.getSources().size());
		for (AdSource src : adSources.getSources()) {
			final AdSourceRequest request = new AdSourceRequest(src, context, wrapperLimit);
			results.add(request);
			if (src.isValid()) {
				// The clock starts at the first valid source.
				if (total == 0) {
					startTime = System.currentTimeMillis();
				}
				total++;
				// fires if the source does not answer within the ad source timeout
				final Runnable runnable = new Runnable() {
					@Override
					public void run() {
						Debug.v("Canceling timed out source request No #" + total);
						// onTimeout detaches the request's listener, so the request is counted
						// once, here, and never again by a late response.
						request.onTimeout();

						if (listener != null) {
							listener.onSourceFailed(AdLogType.AD_SOURCES_REQUEST_TIMEOUT.getAdLogEvent("Timeout after " + request.duration + "ms for source url: "
									+ request.source.url), request.source);
						}

						onRequestComplete();
					}
				};

				AdSourceRequest.RequestListener requestListener = new AdSourceRequest.RequestListener() {
					@Override
					public void onFinished() {
						// Removing the timer stops the same request from being counted a second
						// time.
						handler.removeCallbacks(runnable);
						onRequestComplete();
					}

					@Override
					public void onComplete(AdSourceRequest req) {
						handler.removeCallbacks(runnable);
						if (listener != null) {
							// TIMEOUT and WRAPPER_LIMIT get their own messages, and any other
							// status uses the message of its RequestStatus.
							switch (req.status) {
								case TIMEOUT:
									listener.onSourceFailed(AdLogType.AD_SOURCES_REQUEST_TIMEOUT.getAdLogEvent("Timeout after " + req.duration + "ms for source url: "
											+ req.source.url), req.source);
									break;
								case WRAPPER_LIMIT:
									listener.onSourceFailed(AdLogType.AD_SOURCES_REQUEST_FAILED.getAdLogEvent("Wrapper Limit of " + wrapperLimit + " reached"), req.source);
									break;
								default:
									listener.onSourceFailed(AdLogType.AD_SOURCES_REQUEST_FAILED.getAdLogEvent(req.status.getMessage()), req.source);
									break;
							}
						}
						onRequestComplete();
					}
				};

				request.setListener(requestListener);
				// The timer is posted before fetchResponse because a request can fail
				// synchronously, and its onComplete then removes this timer.
				handler.postDelayed(runnable, params.getAdSourceTimeout());
				request.fetchResponse();
			}
		}

		// When every source is invalid, nothing was started, so the list of unstarted requests is
		// delivered at once.
		if (total == 0 && listener != null) {
			listener.onSourcesLoaded(results);
		}

	}
}
