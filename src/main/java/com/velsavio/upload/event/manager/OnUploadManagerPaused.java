/*
 * Data-free EventBus event signalling that the upload manager has paused.
 */
package com.velsavio.upload.event.manager;

import com.velsavio.support.EventBus;

public class OnUploadManagerPaused implements EventBus.Event {
}
