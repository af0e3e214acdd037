package com.norvavo.android.protocol;

import com.norvavo.android.protocol.identify.IdentifyRequest;
import com.norvavo.android.protocol.identify.IdentifyResponse;
import com.norvavo.android.protocol.login.LoginRequest;
import com.norvavo.android.protocol.login.LoginResponse;

/**
 * Calls to the SDK service. A status the service answers, good or bad, comes back in the
 * response; ApiException means no answer could be had or read.
 */
public interface ApiInterface {

    class ApiException extends Exception {
        public ApiException(String message) {
            super(message);
        }

        public ApiException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    IdentifyResponse identify(IdentifyRequest request) throws ApiException;

    /**
     * Logs in as email, whose password may be null.
     */
    LoginResponse login(LoginRequest request, String email, String password) throws ApiException;

    /**
     * Used when the application lacks the INTERNET permission: every call fails.
     */
    ApiInterface NO_INTERNET_INTERFACE = new ApiInterface() {
        @Override
        public IdentifyResponse identify(IdentifyRequest request) throws ApiException {
            throw new ApiException("No INTERNET permission");
        }

        @Override
        public LoginResponse login(LoginRequest request, String email, String password) throws ApiException {
            throw new ApiException("No INTERNET permission");
        }
    };
}
