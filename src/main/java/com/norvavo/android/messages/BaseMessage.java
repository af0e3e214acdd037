/*
 * Base for messages serialized as a JSON envelope holding the group name, a timestamp and a data
 * object that each subclass supplies through toDataJson.
 */
package com.norvavo.android.messages;

import com.norvavo.android.protocol.JsonModel;
import com.norvavo.android.protocol.JsonUtils;
import com.norvavo.android.util.Common;
import com.norvavo.android.util.Protocol;

import org.json.JSONObject;

public abstract class BaseMessage implements JsonModel {
	/**
	 * Set from the current time when the object is constructed, and can be overwritten later by
	 * setTimestamp.
	 */
	private double timestamp = Common.getCurrentTimestamp();
	
	public abstract Protocol.MC.MessageGroup getGroup();
	
	public double getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(double timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * Defaults to false; IssueMessage overrides it to return true.
	 */
	public boolean requireSendNow() {
		return false;
	}

    @Override
    public JSONObject toJson() {
        JSONObject localMessage = new JSONObject();

        JsonUtils.safePut(localMessage, "group", getGroup().group);
        JsonUtils.safePut(localMessage, "timestamp", timestamp);
        // The data object is whatever the subclass builds, and a null from toDataJson is passed
        // through unchanged.
        JsonUtils.safePut(localMessage, "data", toDataJson());

        return localMessage;
    }

    public abstract JSONObject toDataJson();
}
