package com.norvavo.android.conditions;

import com.norvavo.android.protocol.JsonModel;

import org.json.JSONObject;

/**
 * A condition that gathers its data on acquire() and gives it as JSON from toJson().
 */
public interface ConditionModel extends JsonModel {

    /**
     * Stands for a part that could not be described. It is an empty object and must not be
     * filled, since every condition shares it.
     */
    JSONObject NULL = new JSONObject();

    void acquire();
}
