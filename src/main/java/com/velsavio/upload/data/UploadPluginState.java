/*
 * Snapshot of the upload plugin's state: the running upload, the queue and the media list. It is
 * fixed in the constructor and read only through getters. The JsonProperty names running, queue
 * and media set the keys Jackson uses for these fields.
 */
package com.velsavio.upload.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class UploadPluginState {

    @JsonProperty("running")
    private UploadMetadata mRunning;

    @JsonProperty("queue")
    private List<UploadMetadata> mQueue;

    @JsonProperty("media")
    private List<UploadMetadata> mMedia;

    public UploadPluginState(UploadMetadata running, List<UploadMetadata> queue, List<UploadMetadata> media) {
        mRunning = running;
        mQueue = queue;
        mMedia = media;
    }

    public UploadMetadata getRunning() {
        return mRunning;
    }

    public List<UploadMetadata> getQueue() {
        return mQueue;
    }

    public List<UploadMetadata> getMedia() {
        return mMedia;
    }
}
