/*
 * EventBus event carrying a completed upload's metadata. The constructor replaces the null
 * initialiser with whatever it is given, null included.
 */
package com.velsavio.upload.event.task;

import com.velsavio.support.EventBus;
import com.velsavio.upload.data.UploadMetadata;

public class OnUploadTaskCompleted implements EventBus.Event {

    private UploadMetadata metadata = null;

    public OnUploadTaskCompleted(UploadMetadata metadata) {
        this.metadata = metadata;
    }

    public UploadMetadata getMetadata() {
        return metadata;
    }

}
