/*
 * EventBus event carrying one snapshot of the upload manager's status: the queue size plus running
 * and paused flags. All three are set once by the constructor and read through getters.
 */
package com.velsavio.upload.event.manager;

import com.velsavio.support.EventBus;

public class OnUploadManagerStatusChanged implements EventBus.Event {

    private int mQueueSize;
    private boolean mRunning;
    private boolean mPaused;

    public OnUploadManagerStatusChanged(int queueSize, boolean running, boolean paused) {
        mQueueSize = queueSize;
        mRunning = running;
        mPaused = paused;
    }

    public int getQueueSize() {
        return mQueueSize;
    }

    public boolean isRunning() {
        return mRunning;
    }

    public boolean isPaused() {
        return mPaused;
    }
}
