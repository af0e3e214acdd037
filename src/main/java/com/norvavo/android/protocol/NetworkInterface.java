package com.norvavo.android.protocol;

import com.norvavo.android.util.Network;

import java.io.IOException;
import java.net.URL;

/**
 * The transport the SDK's calls to its service go through.
 */
public interface NetworkInterface {

    /**
     * Posts a JSON body to url and returns the text of the answer. Credentials, when user is not
     * null, go as HTTP basic authentication. A failed connection throws IOException.
     */
    String post(URL url, String body, String user, String password) throws IOException;

    /**
     * Plain HTTP(S) through HttpURLConnection.
     */
    NetworkInterface SIMPLE_NETWORK_INTERFACE = new NetworkInterface() {
        @Override
        public String post(URL url, String body, String user, String password) throws IOException {
            return Network.post(url, body, user, password);
        }
    };
}
