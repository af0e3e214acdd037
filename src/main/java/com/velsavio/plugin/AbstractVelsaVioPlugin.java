/*
 * Base Cordova plugin that rejects null or blank action names before handing the rest to a
 * subclass hook, and subscribes the plugin to the EventBus. Registration happens in initialize and
 * onResume and is dropped in onPause. Accessors expose the Cordova interface, its activity and the
 * application object.
 */
package com.velsavio.plugin;

import android.app.Activity;

import com.velsavio.VelsaVioApplication;
import com.velsavio.support.EventBus;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public abstract class AbstractVelsaVioPlugin extends CordovaPlugin {
	
	static final String TAG = AbstractVelsaVioPlugin.class.getSimpleName();
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		EventBus.register(this);
	}
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {		
		// A null or whitespace-only action returns false, so Cordova treats it as an unhandled
		// action and the subclass never sees it; trim means "  " is rejected as well.
		if(action == null || action.trim().length() == 0) {
			return false;
		}
		return onExecuteJavascriptAction(action, args, callbackContext);
	}	
	public abstract boolean onExecuteJavascriptAction(String action, JSONArray args, CallbackContext callbackContext) throws JSONException;
	
	@Override
	public void onPause(boolean multitasking) {
		super.onPause(multitasking);
		// Paired with the register call in onResume, so the plugin is subscribed only while the
		// host is active.
		EventBus.unregister(this);
	}
	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
		EventBus.register(this);
	}
	
	public CordovaInterface getCordova() {
		return cordova;
	}
	
	public Activity getActivity() {
		return cordova.getActivity();
	}
	
	public VelsaVioApplication getApplication() {
		// The cast requires the application class to be VelsaVioApplication, or a ClassCastException
		// is thrown.
		return (VelsaVioApplication)cordova.getActivity().getApplication();
	}

}
