/*
 * Base for typed text messages: it holds a type, a text and optional debug info. It builds the
 * data object that subclasses extend by calling super.toDataJson and adding keys.
 */
package com.norvavo.android.messages;

import com.norvavo.android.common.DebugInfo;
import com.norvavo.android.protocol.JsonUtils;
import com.norvavo.android.util.Protocol;

import org.json.JSONObject;

public abstract class Message extends BaseMessage {
	private DebugInfo debugInfo = null;

	
	/**
	 * Set by the constructor, and must be non-null by serialization, because toDataJson calls
	 * toString on it.
	 */
	protected Protocol.MC.MessageType type;
	protected String message;

    public Message(Protocol.MC.MessageType type) {
        this.type = type;
    }
	
	public Protocol.MC.MessageType getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	public DebugInfo getDebugInfo() {
		return debugInfo;
	}

	public void setDebugInfo(DebugInfo debugInfo) {
		this.debugInfo = debugInfo;
	}
	
	@Override
	public JSONObject toDataJson() {
        // A new object is built on every call, so subclasses can add keys without affecting
        // earlier results.
        JSONObject message = new JSONObject();

        JsonUtils.safePut(message, "type", type.toString());
        JsonUtils.safePut(message, "message", this.message);

        // The debug_info key is written only when debug info has been set.
        if (debugInfo != null) {
            JsonUtils.safePut(message, "debug_info", debugInfo.toJson());
        }

        return message;
	}

}
