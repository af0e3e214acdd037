package com.norvavo.android.protocol;

import com.norvavo.android.log.LibLog;
import com.norvavo.android.protocol.identify.IdentifyRequest;
import com.norvavo.android.protocol.identify.IdentifyResponse;
import com.norvavo.android.protocol.login.LoginRequest;
import com.norvavo.android.protocol.login.LoginResponse;
import com.norvavo.android.util.Network;

import java.io.IOException;

import org.json.JSONObject;

/**
 * ApiInterface over HTTP: each call posts its request's JSON to an endpoint below
 * Configuration.serverURL and reads the JSON object the service answers.
 */
public class ApiAdapter implements ApiInterface {
    private static final String TAG = ApiAdapter.class.getSimpleName();

    static final String IDENTIFY_ENDPOINT = "device/identify";
    static final String LOGIN_ENDPOINT = "device/login";

    @Override
    public IdentifyResponse identify(IdentifyRequest request) throws ApiException {
        return IdentifyResponse.fromJson(call(IDENTIFY_ENDPOINT, request, null, null));
    }

    /**
     * The credentials go as HTTP basic authentication, as for every call made for a user.
     */
    @Override
    public LoginResponse login(LoginRequest request, String email, String password) throws ApiException {
        return LoginResponse.fromJson(call(LOGIN_ENDPOINT, request, email, password));
    }

    JSONObject call(String endpoint, Request request, String user, String password) throws ApiException {
        try {
            return Network.sendRequest(endpoint, request.toJson(), user, password);
        } catch (IOException e) {
            LibLog.w(TAG, "Call to " + endpoint + " failed: " + e);
            throw new ApiException("Call to " + endpoint + " failed", e);
        }
    }
}
