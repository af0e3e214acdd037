/*
 * Mutable holder for the upload manager's paused and suspended flags plus two metadata lists, the
 * pending upload queue and the stored media. Each setter keeps the list reference it is given and
 * the matching getter returns that same object, so changes made through either side are shared.
 */
package com.velsavio.upload.data;

import java.util.List;

public class UploadManagerState {

    /* Is the upload manager paused */
    private boolean mPaused;

    /* Is the upload manager suspended */
    private boolean mSuspended;

    /**
     * Null until setUploadQueue is called, because no default list is created.
     */
    private List<UploadMetadata> uploadQueue;

    /**
     * Also null until its setter runs.
     */
    private List<UploadMetadata> storedMedia;

    public boolean isPaused() {
        return mPaused;
    }

    public void setPaused(boolean paused) {
        mPaused = paused;
    }

    public boolean isSuspended() {
        return mSuspended;
    }

    public void setSuspended(boolean suspended) {
        mSuspended = suspended;
    }

    public List<UploadMetadata> getUploadQueue() {
        return uploadQueue;
    }

    public void setUploadQueue(List<UploadMetadata> uploadQueue) {
        this.uploadQueue = uploadQueue;
    }

    public List<UploadMetadata> getStoredMedia() {
        return storedMedia;
    }

    public void setStoredMedia(List<UploadMetadata> storedMedia) {
        this.storedMedia = storedMedia;
    }
}
