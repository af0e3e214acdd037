/*
 * EventBus event carrying a failed upload's metadata, set once at construction and returned
 * unchanged.
 */
package com.velsavio.upload.event.task;

import com.velsavio.support.EventBus;
import com.velsavio.upload.data.UploadMetadata;

public class OnUploadTaskFailed implements EventBus.Event {

    private UploadMetadata metadata;

    public OnUploadTaskFailed(UploadMetadata metadata) {
        this.metadata = metadata;
    }

    public UploadMetadata getMetadata() {
        return metadata;
    }

}
