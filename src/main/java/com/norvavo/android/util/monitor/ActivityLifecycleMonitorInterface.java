package com.norvavo.android.util.monitor;

/**
 * Tells listeners when the application's activities come to the front and when they have all
 * left it.
 */
public interface ActivityLifecycleMonitorInterface {

    interface CallbackListener {
        void wentToForeground();

        void wentToBackground();
    }

    void register(CallbackListener callbackListener);

    void unregister(CallbackListener callbackListener);

    /**
     * For systems without activity lifecycle callbacks (before API 14): nothing can be watched
     * there, so listeners are not kept and never called.
     */
    ActivityLifecycleMonitorInterface NULL = new ActivityLifecycleMonitorInterface() {
        @Override
        public void register(CallbackListener callbackListener) {
            // nothing to report to the listener on such a system
        }

        @Override
        public void unregister(CallbackListener callbackListener) {
            // no listener is ever kept
        }
    };
}
