/*
 * Condition-group message whose data object is the condition tree, parsed from JSON text.
 */
package com.norvavo.android.messages;

import com.norvavo.android.util.Protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class ConditionMessage extends BaseMessage {
    private JSONObject conditionJson;

	@Override
	public Protocol.MC.MessageGroup getGroup() {
		return Protocol.MC.MessageGroup.CONDITION;
	}

    public ConditionMessage(String condition) {
        // Null is rejected here, before parsing is attempted.
        if (condition == null) {
            throw new IllegalArgumentException("Condition tree must not be null");
        }

        // If the text is not valid JSON, the exception is ignored and conditionJson stays null, so
        // toDataJson returns null.
        try {
            conditionJson = new JSONObject(condition);
        } catch (JSONException e) {
        }
    }

    @Override
    public JSONObject toDataJson()
    {
        return conditionJson;
    }
}
