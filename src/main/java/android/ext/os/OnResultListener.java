/*
 * Callbacks for the outcome of a background load: a result, an error or a cancellation.
 */
package android.ext.os;

public interface OnResultListener<T> {
	void onSuccess(T result);

	void onFailure(Throwable e);

	void onCancel();
}
