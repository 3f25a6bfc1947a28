/*
 * Settles LifecycleMonitor's foreground flag from its resumed flag. If resumed but not in the
 * foreground, it sets foreground and notifies listeners; if not resumed, it clears foreground
 * without notifying. It always clears checkScheduled.
 */
package com.misavo.ssp.internal.logging.utils.lifecycle;

class PendingStateTask implements Runnable {
    /**
     * Must be set before run is called.
     */
    LifecycleMonitor monitor;

    @Override
    public void run() {
        if (this.monitor.resumed) {
            if (!this.monitor.foreground) {
                this.monitor.foreground = true;
                this.monitor.notifyListeners();
            }
        } else {
            this.monitor.foreground = false;
        }
        this.monitor.checkScheduled = false;
    }
}
