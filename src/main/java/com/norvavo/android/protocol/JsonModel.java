package com.norvavo.android.protocol;

import org.json.JSONObject;

/**
 * A model that is sent to the server (or stored) as a JSON object.
 */
public interface JsonModel {
    JSONObject toJson();
}
