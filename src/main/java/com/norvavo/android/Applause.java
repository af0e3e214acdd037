/*
 * Starts one SDK session per process. The API-key overload builds a Configuration and delegates to
 * the synchronized entry point, which lets only the first call through. init then validates the
 * configuration, sets up injection, stores the injected client in shared static state, wraps it in
 * a default crash handler and schedules a login with the app's version.
 */
package com.norvavo.android;

import android.content.Context;

import com.norvavo.android.config.Configuration;
import com.norvavo.android.exception.ApplauseUncaughtExceptionHandler;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.logic.AbstractClient;
import com.norvavo.android.protocol.model.Version;

import com.google.inject.Module;

public class Applause {

	public enum Mode {
		QA, MARKET
	}

	protected static AbstractClient client;

	protected Applause() {
	}

	static boolean started = false;

	public static boolean startNewSession(Context context, String apiKey) {
		Configuration configuration = new Configuration.Builder(context).withAPIKey(apiKey).build();
		return startNewSession(context, configuration);
	}

	public static synchronized boolean startNewSession(Context context, Configuration conf) {
		if (conf == null) {
			throw new IllegalArgumentException("Configuration must not be null");
		}
		// The flag is checked and set under the class lock, so concurrent callers cannot both
		// reach init, and every later call returns false.
		if (started) {
			return false;
		} else {
			started = true;
		}
		return init(context, conf);
	}

	static boolean init(Context context, Configuration configuration) {
		return init(context, configuration, null);
	}

	static boolean init(Context context, Configuration configuration, Module extraModule) {
		if (!configuration.isValid()) {
			Log.d("APPLAUSE", "Configuration is not valid");
			return false;
		}
		AppInjector.init(context, configuration, extraModule);

		// AppInjector.init must run first because the client is resolved from it; getClient stays
		// null until this line runs.
		client = AppInjector.getInstance(AbstractClient.class);
		Thread.setDefaultUncaughtExceptionHandler(new ApplauseUncaughtExceptionHandler(client));
		Version appVersion = com.norvavo.android.util.System.getApplicationVersion(context);
		client.scheduleLogin(configuration.apiKey, appVersion);
		return true;
	}

	public static AbstractClient getClient() {
		return client;
	}

}
