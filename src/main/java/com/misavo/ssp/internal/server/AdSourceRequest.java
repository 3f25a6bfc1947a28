/*
 * Fetches a VAST document for one ad source over HTTP and parses it. When the response is a
 * wrapper, it starts a child request for the wrapper's url with one less level allowed, and the
 * child's outcome is passed up through each parent. The listener learns the result by onFinished
 * for a parsed non-wrapper response, or by onComplete with a failure status for an empty,
 * unparseable, failed or too deeply wrapped response. fetchResponse starts the work, and onTimeout
 * and cancel stop it along the whole wrapper chain.
 */
package com.misavo.ssp.internal.server;

import android.content.Context;

import com.misavo.ssp.internal.dev.Debug;
import com.misavo.ssp.internal.dto.AdSource;
import com.misavo.ssp.internal.dto.VastResponse;
import com.misavo.ssp.internal.http.HttpFetcher;
import com.misavo.ssp.internal.http.HttpListener;

import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;

public class AdSourceRequest {

	/**
	 * Only the message is exposed. SUCCESS and EMPTY describe results, and the 3xx codes describe
	 * errors.
	 */
	public enum RequestStatus {
		SUCCESS(0, "Successful ad source request"),
		EMPTY(1, "Empty ad source request"),
		IO_ERROR(300, "IO Error on ad source request"),
		TIMEOUT(301, "Ad source request timed out"),
		WRAPPER_LIMIT(302, "Ad source request wrapper limit reached");

		private int code;
		private String message;

		RequestStatus(int code, String message) {
			this.code = code;
			this.message = message;
		}

		public String getMessage() {
			return message;
		}
	}

	public interface RequestListener {
		public void onFinished();

		public void onComplete(AdSourceRequest request);
	}

	public AdSource source;
	protected VastResponse response;
	private int wrapperLimit;
	private HttpFetcher fetcher;
	private HttpListener responseListener;
	private RequestListener listener;
	protected RequestStatus status;
	private boolean success;
	private long startTime;
	private long responseTime;
	private long requestStart;
	/**
	 * Milliseconds from the start of the HTTP fetch to the outcome. The parallel requester reads
	 * it for its log text.
	 */
	protected int duration = 0;
	private Context context;
	private AdSourceRequest wrapper;

	public AdSourceRequest(AdSource source, Context context, int wrapperLimit) {
		this.source = source;
		this.status = RequestStatus.SUCCESS;
		this.wrapperLimit = wrapperLimit;
		// startTime is taken at construction, so the timings logged by the HTTP callbacks also
		// count any wait before the fetch began.
		this.startTime = System.currentTimeMillis();
		this.context = context;
	}

	/**
	 * A null or empty body, or a body the parser rejects, gives EMPTY. With a limit of 2, a chain
	 * of wrappers can be followed two levels deep, and a third wrapper gives WRAPPER_LIMIT, which
	 * is relayed up both levels.
	 */
	private void handleResponse(int httpStatus, String xml) {
		// The fetch is done, so a later cancel no longer touches it.
		fetcher = null;
		if (xml != null && xml.length() != 0) {
			response = VastParser.getInstance().parse(xml);
			if (response != null) {
				if (response.isWrapper()) {
					if (wrapperLimit > 0) {
						Debug.v("[" + source.url + "] * found VAST Wrapper url=" + response.url);
						// follow the wrapper with one level less allowed
						wrapper = new AdSourceRequest(source, context, wrapperLimit - 1);
						// The child's outcome is relayed to this request's listener, so the top
						// request reports the final result of the whole chain. A failure carries
						// the child's status.
						wrapper.setListener(new RequestListener() {
							@Override
							public void onFinished() {
								finishOk();
							}

							@Override
							public void onComplete(AdSourceRequest request) {
								complete(request.status);
							}
						});
						wrapper.sendRequest(response.url);
					} else {
						Debug.w("[" + source.url + "] * found VAST Wrapper but wrapper limit reached");
						complete(RequestStatus.WRAPPER_LIMIT);
					}
				} else {
					finishOk();
				}

			} else {
				complete(RequestStatus.EMPTY);
			}
		} else {
			complete(RequestStatus.EMPTY);
		}
	}

	private void complete(RequestStatus status) {
		this.duration = (int) (System.currentTimeMillis() - requestStart);
		// Every failure path comes through here, which also clears success, while status stays
		// SUCCESS only on the finishOk path.
		this.success = false;
		this.status = status;
		this.fetcher = null;
		if (listener != null) {
			listener.onComplete(this);
		}
	}

	private void sendRequest(final String url) {
		fetcher = new HttpFetcher(context);
		requestStart = System.currentTimeMillis();
		try {
			responseListener = new HttpListener() {
				@Override
				public void onStart() {
					// Time from construction until the HTTP call begins. It is used only in log
					// lines.
					responseTime = System.currentTimeMillis() - startTime;
				}

				@Override
				public void onSuccess(int httpStatus, String xml) {
					final long duration = System.currentTimeMillis() - startTime;
					Debug.i("[" + url + "] ~ HTTP success start=" + responseTime + "ms total=" + duration + "ms ");
					handleResponse(httpStatus, xml);
				}

				@Override
				public void onFailure(Throwable error, String xml) {
					final long duration = System.currentTimeMillis() - startTime;
					Debug.e("[" + url + "] ~ HTTP failed start=" + responseTime + "ms total=" + duration + "ms " + source.url + " error=" + error);
					onError(error);
				}
			};

			// An exception thrown while starting the fetch is reported as IO_ERROR right away,
			// before this method returns.
			fetcher.fetch(url, responseListener);

		} catch (Exception e) {
			Debug.w("[" + url + "] ~ HTTP failed " + e.getMessage());
			complete(RequestStatus.IO_ERROR);
		}
	}

	private void onError(Throwable e) {
		// Connect and socket timeouts become TIMEOUT, and every other error becomes IO_ERROR.
		if (e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException) {
			complete(RequestStatus.TIMEOUT);
		} else {
			complete(RequestStatus.IO_ERROR);
		}
	}

	private void finishOk() {
		this.duration = (int) (System.currentTimeMillis() - requestStart);
		this.success = true;
		this.fetcher = null;
		if (listener != null) {
			listener.onFinished();
		}
	}

	public void setListener(RequestListener listener) {
		this.listener = listener;
	}

	public boolean isSuccess() {
		return success;
	}

	public AdSourceRequest getWrapper() {
		return wrapper;
	}

	public void fetchResponse() {
		if (source.isValid()) {
			sendRequest(source.url);
		} else {
			Debug.w("Calling fetchResponse on invalid url");
			complete(RequestStatus.IO_ERROR);
		}
	}

	/**
	 * Marks this request and every wrapper below it as TIMEOUT without calling any listener.
	 * cancel then drops the listener, so the caller has to report the timeout itself.
	 */
	public void onTimeout() {
		this.duration = (int) (System.currentTimeMillis() - requestStart);
		this.success = false;
		this.status = RequestStatus.TIMEOUT;
		if (wrapper != null) {
			wrapper.onTimeout();
		}
		cancel();
	}

	public void cancel() {
		listener = null;
		if (wrapper != null) {
			// The child's listener is cleared before cancelling it, so the child cannot relay a
			// late result through this request.
			wrapper.setListener(null);
			wrapper.cancel();
		}

		if (fetcher != null) {
			fetcher.cancel(true);
			fetcher = null;
		}

		if (responseListener != null) {
			responseListener.clear();
			responseListener = null;
		}
	}
}
