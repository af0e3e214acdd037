/*
 * Starts the upload manager service each time this receiver gets a broadcast, logging first; the
 * intent's action is never checked, so only the receiver's registration decides what triggers it.
 */
package com.velsavio.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velsavio.upload.UploadManagerService;

/**
 * Starts the upload manager service when the device has booted.
 */
public class VelsaVioOnBootReceiver extends BroadcastReceiver {
	static final String TAG = VelsaVioOnBootReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "Starting Upload Manager service on boot");
		// An explicit intent naming the service class, so only that component is started.
		Intent service = new Intent(context, UploadManagerService.class);
		context.startService(service);
	}

}
