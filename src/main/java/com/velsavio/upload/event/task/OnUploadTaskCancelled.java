/*
 * EventBus event naming a cancelled upload only by its UUID string, with no metadata attached.
 */
package com.velsavio.upload.event.task;

import com.velsavio.support.EventBus;

public class OnUploadTaskCancelled implements EventBus.Event {

    private String uploadUUID;

    public OnUploadTaskCancelled(String uploadUUID) {
        this.uploadUUID = uploadUUID;
    }

    public String getUploadUUID() {
        return uploadUUID;
    }

}
