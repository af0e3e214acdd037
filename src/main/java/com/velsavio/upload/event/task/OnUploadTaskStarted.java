/*
 * EventBus event naming a started upload only by its UUID string, set once.
 */
package com.velsavio.upload.event.task;

import com.velsavio.support.EventBus;

public class OnUploadTaskStarted implements EventBus.Event {

    private String uploadUUID;

    public OnUploadTaskStarted(String uploadUUID) {
        this.uploadUUID = uploadUUID;
    }

    public String getUploadUUID() {
        return uploadUUID;
    }

}
