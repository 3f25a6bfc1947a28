/*
 * Singleton that tracks whether the app is in the foreground and tells its LifecycleListeners when
 * it returns there. It registers itself with LifecycleManager when constructed. Its resumed,
 * foreground and checkScheduled flags are package-private, so PendingStateTask can read and update
 * them.
 */
package com.misavo.ssp.internal.logging.utils.lifecycle;

import android.os.Handler;
import android.os.Looper;

import com.misavo.ssp.internal.logging.utils.concurrent.SingletonHolder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LifecycleMonitor implements LifecycleObserver {

    private Handler handler = new Handler(Looper.getMainLooper());
    boolean checkScheduled;
    /**
     * Both flags start true, so isForeground reports true before any state change is seen.
     */
    boolean resumed = true;
    boolean foreground = true;
    private SingletonHolder executorProvider;
    private List<LifecycleListener> listeners = new CopyOnWriteArrayList();

    private static class Holder {
        public static final LifecycleMonitor instance = new LifecycleMonitor(SingletonHolder.getInstance());
    }

    private LifecycleMonitor(SingletonHolder executorProvider) {
        this.executorProvider = executorProvider;
        LifecycleManager.getInstance().addListener(this);
    }

    public static LifecycleMonitor getInstance() {
        return Holder.instance;
    }

    final void notifyListeners() {
        // Iterates a snapshot, so a listener added during notification is not called in the same
        // pass.
        for (LifecycleListener listener : this.listeners) {
            listener.onStateChanged();
        }
    }

    public void addListener(LifecycleListener listener) {
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public boolean isForeground() {
        return this.foreground;
    }
}
