/*
 * EventBus event describing one upload step for the plugin layer. It carries a type of START,
 * PROGRESS, SUCCESS or FAILURE, the upload's metadata, and transferred and total byte counts. The
 * JsonProperty names give the keys used when Jackson serializes it.
 */
package com.velsavio.upload.event.plugin;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.velsavio.support.EventBus;
import com.velsavio.upload.data.UploadMetadata;

public class OnNotifyUploadPlugin implements EventBus.Event {

    public enum PluginUploadEvent {
        START,
        PROGRESS,
        SUCCESS,
        FAILURE
    };

    @JsonProperty("type")
    private PluginUploadEvent mType;

    @JsonProperty("metadata")
    private UploadMetadata mMetadata;

    @JsonProperty("transferredBytes")
    private long mTransferredBytes;

    @JsonProperty("totalBytes")
    private long mTotalBytes;

    /**
     * Form without byte counts: transferredBytes and totalBytes keep their default of 0.
     */
    public OnNotifyUploadPlugin(PluginUploadEvent type, UploadMetadata metadata) {
        mType = type;
        mMetadata = metadata;
    }

    /**
     * Form with byte counts. Nothing checks that transferredBytes is at most totalBytes or that
     * either value is non-negative.
     */
    public OnNotifyUploadPlugin(PluginUploadEvent type, UploadMetadata metadata, long transferredBytes, long totalBytes) {
        mType = type;
        mMetadata = metadata;
        mTransferredBytes = transferredBytes;
        mTotalBytes = totalBytes;
    }

    public PluginUploadEvent getType() {
        return mType;
    }

    public UploadMetadata getMetadata() {
        return mMetadata;
    }

    public long getTransferredBytes() {
        return mTransferredBytes;
    }

    public long getTotalBytes() {
        return mTotalBytes;
    }

}
