/*
 * Exposes an upload manager to JavaScript through Cordova. onExecuteJavascriptAction maps each
 * action name either to storing a long-lived callback or to a handler. A handler reads its
 * arguments, calls the UploadManagerService taken from the hosting activity, and answers once
 * through the request's callback. Results are built by serializing service objects to text with
 * Jackson and reparsing that text into org.json types, which is what CallbackContext accepts.
 * Upload events reach the @Subscribe method, are serialized the same way, and are pushed to
 * whichever stored callback matches the event type. Until the matching set command has run, that
 * callback is null and its events are dropped.
 */
package com.velsavio.plugin;

import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velsavio.activity.VelsaVioActivity;
import com.velsavio.upload.UploadManagerService;
import com.velsavio.upload.data.UploadMetadata;
import com.velsavio.upload.data.UploadPluginState;
import com.velsavio.upload.event.plugin.OnNotifyUploadPlugin;
import com.squareup.otto.Subscribe;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadServicePlugin extends AbstractVelsaVioPlugin {

	static String TAG = UploadServicePlugin.class.getSimpleName();
	
	public static final String PLUGIN_NAME = UploadServicePlugin.class.getSimpleName();
	
	//Plugin commands
	private static final String CMD_SET_UPLOAD_SUCCESS_CALLBACK = "setOnUploadSuccessCallback";
	private static final String CMD_SET_UPLOAD_PROGRESS_CALLBACK = "setOnUploadProgressCallback";
	private static final String CMD_SET_UPLOAD_FAILURE_CALLBACK = "setOnUploadFailureCallback";
	private static final String CMD_SET_UPLOAD_START_CALLBACK = "setOnUploadStartCallback";
	/**
	 * Action names are compared with exact, case-sensitive equals against the strings sent from
	 * JavaScript.
	 */
	private static final String CMD_ENQUEUE = "enqueue";
	private static final String CMD_GET_UPLOAD_QUEUE = "getUploadQueue";
	private static final String CMD_GET_STORED_MEDIA = "getStoredMedia";
	private static final String CMD_GET_UPLOAD_STATE = "getUploadState";
	private static final String CMD_ADD_COMMENT = "addComment";
	private static final String CMD_COMMENT_READ = "commentRead";
	private static final String CMD_FLAG_FAVOURITE = "flagFavourite";
	//Plugin callbacks
	private CallbackContext mOnUploadSuccessCallback;
	/**
	 * Each stored callback is replaced by the latest set call for its event type and is reused for
	 * every later event of that type; the set call itself is never answered.
	 */
	private CallbackContext mOnUploadProgressCallback;
	private CallbackContext mOnUploadFailureCallback;
	private CallbackContext mOnUploadStartCallback;
	
	/**
	 * Shared by the query handlers and the event method to turn service objects and events into
	 * JSON text.
	 */
	private ObjectMapper mObjectMapper = new ObjectMapper();
	
	public UploadServicePlugin() {
		
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		Log.d(TAG, "Initializing plugin");
	}

	@Override
	public boolean onExecuteJavascriptAction(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Stays false only for unknown actions. Every known action returns true even when its
		// handler later reports an error through the callback.
		boolean ret = false;
		if(CMD_SET_UPLOAD_SUCCESS_CALLBACK.equals(action)) {
			Log.d(TAG, "Setting onUploadSuccess callback");
			ret = true;
			mOnUploadSuccessCallback = callbackContext;
		} else if(CMD_SET_UPLOAD_PROGRESS_CALLBACK.equals(action)) {
			Log.d(TAG, "Setting onUploadProgress callback");
			ret = true;
			mOnUploadProgressCallback = callbackContext;
		} else if(CMD_SET_UPLOAD_FAILURE_CALLBACK.equals(action)) {
			Log.d(TAG, "Setting onUploadFailure callback");
			ret = true;
			mOnUploadFailureCallback = callbackContext;
		} else if(CMD_SET_UPLOAD_START_CALLBACK.equals(action)) {
			Log.d(TAG, "Setting onUploadStart callback");
			ret = true;
			mOnUploadStartCallback = callbackContext;
		} else if(CMD_ENQUEUE.equals(action)) {
			Log.d(TAG, "enqeue called");
			ret = true;
			handleActionEnqueue(args, callbackContext);
		} else if(CMD_GET_UPLOAD_QUEUE.equals(action)) {
			Log.d(TAG, "get upload queue called");
			ret = true;
			handleActionGetUploadQueue(args, callbackContext);
		} else if(CMD_GET_STORED_MEDIA.equals(action)) {
			Log.d(TAG, "get stored media called");
			ret = true;
			handleActionGetStoredMedia(args, callbackContext);
		} else if(CMD_GET_UPLOAD_STATE.equals(action)) {
			Log.d(TAG, "get upload state called");
			ret = true;
			handleActionGetUploadState(args, callbackContext);
		} else if(CMD_ADD_COMMENT.equals(action)) {
			Log.d(TAG, "add comment called");
			ret = true;
			handleActionAddComment(args, callbackContext);
		} else if(CMD_COMMENT_READ.equals(action)) {
			Log.d(TAG, "add comment called");
			ret = true;
			handleActionCommentRead(args, callbackContext);
		} else if(CMD_FLAG_FAVOURITE.equals(action)) {
			Log.d(TAG, "flag favourite called");
			ret = true;
			handleActionFlagFavourite(args, callbackContext);
		} else {
			Log.w(TAG, String.format("Unknown action [%s] received in plugin", action));
		}
		return ret;
	}
	
	private UploadManagerService getUploadManagerService() {
		// Requires the hosting activity to be a VelsaVioActivity, or a ClassCastException is thrown.
		return ((VelsaVioActivity)getActivity()).getUploadManagerService();
	}

	/**
	 * The first argument must be a JSON object; if it is missing or of another type, getJSONObject
	 * throws and the caller gets the error message below. run() is called directly, so queueing
	 * and the reply happen on the calling thread.
	 */
	private void handleActionEnqueue(JSONArray args, CallbackContext callbackContext) {
		try {
			JSONObject obj = args.getJSONObject(0);
			Log.d(TAG, obj.toString(2));
			Log.d(TAG, "Preparing to add upload to queue");
			new EnqueueFileThread(obj, callbackContext, getUploadManagerService()).run();
		} catch(JSONException e) {
			e.printStackTrace();
			callbackContext.error("Error queuing file for upload");
		}
	}
	
	/**
	 * Builds UploadMetadata from the request JSON at construction, then on run queues it and
	 * replies with the queue; it keeps its own ObjectMapper rather than the plugin's.
	 */
	private static class EnqueueFileThread implements Runnable {
		
		private UploadMetadata mFileMetadata;
		private CallbackContext mCallbackContext;
		private UploadManagerService mUploadManagerService;
		private ObjectMapper mObjectMapper = new ObjectMapper();
		
		public EnqueueFileThread(JSONObject jsonObject, CallbackContext callbackContext, 
				UploadManagerService uploadManagerService) {
			mFileMetadata = new UploadMetadata(jsonObject);
			mCallbackContext = callbackContext;
			mUploadManagerService = uploadManagerService;
		}
		
		public void run() {
			if(mFileMetadata != null) {
				Log.d(TAG, "Adding new file to upload queue");
				mUploadManagerService.queueUpload(mFileMetadata);
				try {
					// The reply is the whole queue after the add, not just the new item. If
					// serializing fails, the error carries the exception message even though the
					// upload is already queued.
					String jsonQueue = mObjectMapper.writeValueAsString(mUploadManagerService.getUploadQueue());
					Log.d(TAG, "JSON QUEUE -> "+jsonQueue);
					JSONArray result = new JSONArray(jsonQueue);				
					mCallbackContext.success(result);
				} catch(Exception e) {
					e.printStackTrace();
					mCallbackContext.error(e.getMessage());
				}
			} else {
				//Error queueing upload
				mCallbackContext.error("Error enqueuing file for upload");
			}
		}		
	}

	/**
	 * Arguments are ignored. Any exception, including one from looking up the service, is reported
	 * with the fixed message below.
	 */
	private void handleActionGetUploadQueue(JSONArray args, CallbackContext callbackContext) {
		try {
			List<UploadMetadata> uploadQueue = getUploadManagerService().getUploadQueue();
			JSONArray argQueue = new JSONArray(mObjectMapper.writeValueAsString(uploadQueue));
			Log.d(TAG, "Getting upload queue");
			Log.d(TAG, argQueue.toString(2));
			callbackContext.success(argQueue);
		} catch(Exception e) {
			e.printStackTrace();
			callbackContext.error("Error getting upload queue");
		}
	}
	
	/**
	 * The state object is serialized to text and reparsed as a JSONObject, so the reply is a
	 * single object rather than an array.
	 */
	private void handleActionGetUploadState(JSONArray args, CallbackContext callbackContext) {
		try {
			UploadPluginState state = getUploadManagerService().getUploadState();
			JSONObject argState = new JSONObject(mObjectMapper.writeValueAsString(state));
			callbackContext.success(argState);
		} catch(Exception e) {
			Log.e(TAG, "Error getting upload state", e);
			callbackContext.error("Error getting upload queue");
		}
	}	
	
	/**
	 * Called for OnNotifyUploadPlugin events while the plugin is registered on the EventBus. Each
	 * branch serializes the whole event. A FAILURE event still reaches JavaScript as an OK result
	 * on the failure callback. An ERROR result on any callback means the event itself could not be
	 * serialized or parsed.
	 */
	@Subscribe
	public void onNotifyUploadPluginEvent(OnNotifyUploadPlugin event) {
		switch(event.getType()) {
			case START:
				Log.d(TAG, "Got start event");
				if(mOnUploadStartCallback != null) {
					try {
						String jsonEvent = mObjectMapper.writeValueAsString(event);
						executePluginCallbackSuccess(mOnUploadStartCallback, new JSONObject(jsonEvent));
					} catch(Exception e) {
						e.printStackTrace();
						executePluginCallbackError(mOnUploadStartCallback, e.getMessage());
					}
				}
				break;
			case PROGRESS:
				Log.d(TAG, "Got progress event");
				if(mOnUploadProgressCallback != null) {
					try {
						String jsonEvent = mObjectMapper.writeValueAsString(event);
						executePluginCallbackSuccess(mOnUploadProgressCallback, new JSONObject(jsonEvent));
					} catch(Exception e) {
						e.printStackTrace();
						executePluginCallbackError(mOnUploadProgressCallback, e.getMessage());
					}
				}
				break;
			case SUCCESS:
				Log.d(TAG, "Got success event");
				if(mOnUploadSuccessCallback != null) {
					try {
						String jsonEvent = mObjectMapper.writeValueAsString(event);
						executePluginCallbackSuccess(mOnUploadSuccessCallback, new JSONObject(jsonEvent));
					} catch(Exception e) {
						e.printStackTrace();
						executePluginCallbackError(mOnUploadSuccessCallback, e.getMessage());
					}
				}
				break;
			case FAILURE:
				Log.d(TAG, "Got failure event");
				if(mOnUploadFailureCallback != null) {
					try {
						String jsonEvent = mObjectMapper.writeValueAsString(event);
						executePluginCallbackSuccess(mOnUploadFailureCallback, new JSONObject(jsonEvent));
					} catch(Exception e) {
						e.printStackTrace();
						executePluginCallbackError(mOnUploadFailureCallback, e.getMessage());
					}
				}
				break;
			// Event types other than the four above produce no callback.
			default:
				//Ignore other events
				break;
		}
	}
	
	/**
	 * Keep-callback leaves the JavaScript callback open after this result, so the same stored
	 * callback can deliver later events; without it Cordova would drop the callback after the
	 * first result.
	 */
	private void executePluginCallbackSuccess(CallbackContext callback, JSONObject params) {
		PluginResult res = new PluginResult(PluginResult.Status.OK, params);
		res.setKeepCallback(true);
		callback.sendPluginResult(res);
	}
	
	/**
	 * Wraps the message as {"message": ...}. When e.getMessage() is null, put removes the key, so
	 * an exception without a message arrives as {}.
	 */
	private void executePluginCallbackError(CallbackContext callback, String message) {
		JSONObject error = new JSONObject();
		try {
			error.put("message", message);
		} catch(JSONException e) {
			e.printStackTrace();			
		}
		PluginResult res = new PluginResult(PluginResult.Status.ERROR, error);
		res.setKeepCallback(true);
		callback.sendPluginResult(res);
	}

	/**
	 * Same pattern as the queue query: arguments are ignored and the service list is reparsed into
	 * a JSONArray.
	 */
	private void handleActionGetStoredMedia(JSONArray args, CallbackContext callbackContext) {
		try {
			List<UploadMetadata> storedMedia = getUploadManagerService().getStoredMedia();
			JSONArray argStoredMedia = new JSONArray(mObjectMapper.writeValueAsString(storedMedia));
			Log.d(TAG, "Getting stored media");
			Log.d(TAG, argStoredMedia.toString(2));
			callbackContext.success(argStoredMedia);
		} catch(Exception e) {
			e.printStackTrace();
			callbackContext.error("Error getting stored media");
		}		
	}		

	/**
	 * Expects four arguments in order: crewId, uploadId, comment, created. getString coerces
	 * non-string values, so a number 5 becomes "5". A missing index throws and gives "Error adding
	 * comment", while a false result from the service gives "Not added".
	 */
	private void handleActionAddComment(JSONArray args, CallbackContext callbackContext) {
		try {
			String crewId = args.getString(0);
			String uploadId = args.getString(1);
			String comment = args.getString(2);
			String created = args.getString(3);
			if(getUploadManagerService().addComment(crewId, uploadId, comment, created)) {
				callbackContext.success();
			} else {
				callbackContext.error("Not added");
			}
		} catch(Exception e) {
			e.printStackTrace();
			callbackContext.error("Error adding comment");
		}		
	}	
	
	/**
	 * Takes the same four arguments in the same order as addComment. A false result from the
	 * service gives "Not flagged read", and a missing argument gives the generic error.
	 */
	private void handleActionCommentRead(JSONArray args, CallbackContext callbackContext) {
		try {
			String crewId = args.getString(0);
			String uploadId = args.getString(1);
			String comment = args.getString(2);
			String created = args.getString(3);
			if(getUploadManagerService().commentRead(crewId, uploadId, comment, created)) {
				callbackContext.success();
			} else {
				callbackContext.error("Not flagged read");
			}
		} catch(Exception e) {
			e.printStackTrace();
			callbackContext.error("Error flagging comment read");
		}		
	}		
	
	/**
	 * Only crewId and uploadId are read; any extra arguments are ignored.
	 */
	private void handleActionFlagFavourite(JSONArray args, CallbackContext callbackContext) {
		try {
			String crewId = args.getString(0);
			String uploadId = args.getString(1);
			if(getUploadManagerService().flagFavourite(crewId, uploadId)) {
				callbackContext.success();
			} else {
				callbackContext.error("Not flagged");
			}
		} catch(Exception e) {
			e.printStackTrace();
			callbackContext.error("Error flagging favourite");
		}		
	}		
}
