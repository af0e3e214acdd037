/*
 * Base Cordova activity that listens on the event bus and binds to the upload service only while
 * resumed, undoing both in onPause. Upload status events refresh cached fields, and subclasses can
 * override the bound and unbound hooks. getUploadManagerService returns null until the first
 * connection and again after a disconnect.
 */
package com.velsavio.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.velsavio.support.EventBus;
import com.velsavio.upload.UploadManagerService;
import com.velsavio.upload.event.manager.OnUploadManagerStatusChanged;
import com.squareup.otto.Subscribe;

import org.apache.cordova.CordovaActivity;

public class AbstractVelsaVioActivity extends CordovaActivity
{
	static final String TAG = AbstractVelsaVioActivity.class.getSimpleName();

	/**
	 * Set by the connection callback; unbinding in onPause does not clear it.
	 */
	private UploadManagerService mUploadManagerService;
	private boolean mServiceBound = false;
	private boolean mRunning;
	private boolean mPaused;
	private int mQueueSize;

	@Override
	protected void onResume()
	{
		super.onResume();
		EventBus.register(this);

		Intent intent = new Intent(this, UploadManagerService.class);
		// BIND_AUTO_CREATE creates the service if needed. The following startService keeps it
		// running after onPause unbinds.
		mServiceBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		startService(intent);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Unbinding a connection that never bound throws IllegalArgumentException, so the
		// bindService result guards this call.
		if (mServiceBound)
		{
			unbindService(mConnection);
			mServiceBound = false;
		}

		EventBus.unregister(this);
	}

	private ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Bound to UploadManagerService, cast the IBinder and get the service instance
			UploadManagerService.UploadManagerServiceBinder binder = (UploadManagerService.UploadManagerServiceBinder) service;
			mUploadManagerService = binder.getService();
			mServiceBound = true;
			onUploadServiceBound();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// The binding stays until onPause unbinds it.
			mUploadManagerService = null;
			onUploadServiceUnbound();
		}
	};

	protected void onUploadServiceBound()
	{
		Log.d(TAG, "Upload manager service bound");
	}

	protected void onUploadServiceUnbound()
	{
		Log.d(TAG, "Upload manager service unbound");
	}

	/**
	 * Delivered only while registered, between onResume and onPause; it caches the latest status
	 * before refreshing the UI.
	 */
	@Subscribe
	public void onUploadManagerStatusChanged(final OnUploadManagerStatusChanged event)
	{
		mRunning = event.isRunning();
		mPaused = event.isPaused();
		mQueueSize = event.getQueueSize();

		updateStatusUI();
	}

	private void updateStatusUI()
	{
	}

	public UploadManagerService getUploadManagerService()
	{
		return mUploadManagerService;
	}
}
