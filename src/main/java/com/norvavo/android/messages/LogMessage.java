/*
 * Debug-type, log-group message that adds a tag and a log level to Message's type and text fields.
 */
package com.norvavo.android.messages;

import com.norvavo.android.protocol.JsonUtils;
import com.norvavo.android.util.Protocol;

import org.json.JSONObject;

public class LogMessage extends Message {
	private String tag;
	private Protocol.MC.LogLevel level;

	@Override
	public Protocol.MC.MessageGroup getGroup() {
		return Protocol.MC.MessageGroup.LOG;
	}
	
	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
	
	public Protocol.MC.LogLevel getLevel() {
		return level;
	}

    /**
     * The string is converted through LogLevel.fromString, so getLevel returns whatever that
     * lookup yields.
     */
    public void setLevel(String level) {
		this.level = Protocol.MC.LogLevel.fromString(level);
	}

    public LogMessage() {
        super(Protocol.MC.MessageType.DEBUG);
	}

    @Override
    public JSONObject toDataJson() {
        JSONObject message = super.toDataJson();

        JsonUtils.safePut(message, "tag", tag);
        // setLevel must have been called first, because level is dereferenced here and would throw
        // if it were null.
        JsonUtils.safePut(message, "level", level.level);

        return message;
    }
}
