/*
 * Application entry point that keeps a static reference to itself and, on HTC devices below API
 * 14, installs a custom trust manager before any networking. It then starts an Applause session
 * with the app key and logs whether the session started.
 */
package com.velsavio;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import com.norvavo.android.Applause;
import com.velsavio.support.NetworkHack;

public class VelsaVioApplication extends Application
{
	private static final String APPLAUSE_APP_KEY = "YOUR_APPLAUSE_APP_KEY";

	static final String TAG = VelsaVioApplication.class.getSimpleName();

	private static VelsaVioApplication sInstance;


	@Override
	public void onCreate()
	{
		super.onCreate();
		// Assigned first so that getInstance returns this object throughout onCreate; before
		// onCreate runs it returns null.
		sInstance = this;
		final String phoneId = NetworkHack.getDeviceName();

		// Some older HTC devices need a custom trust manager for network access
		if (phoneId != null && phoneId.contains("htc") && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			Log.d(TAG, "Installing network hack for flawed phones");
			NetworkHack.installTrustAllCertificatesTrustManager();
		}

		boolean sessionStarted = Applause.startNewSession(this, APPLAUSE_APP_KEY);
		Log.d(TAG, "Applause session started: " + sessionStarted);
	}

	public static synchronized VelsaVioApplication getInstance()
	{
		return sInstance;
	}

}
