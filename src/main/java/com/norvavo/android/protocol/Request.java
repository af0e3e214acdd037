package com.norvavo.android.protocol;

/**
 * Body of a call to the SDK service. toJson gives the JSON text that is posted.
 */
public interface Request {
    String toJson();
}
