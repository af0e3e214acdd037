/*
 * Data-free EventBus event signalling that the upload manager has resumed.
 */
package com.velsavio.upload.event.manager;

import com.velsavio.support.EventBus;

public class OnUploadManagerResumed implements EventBus.Event {
}
