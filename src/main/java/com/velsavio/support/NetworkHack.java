/*
 * Gives a lower-case device name and swaps in the SSL socket factory that HttpsURLConnection uses
 * by default. The two static methods share no state, and the factory change lasts for the rest of
 * the process once installed.
 */
package com.velsavio.support;

import android.os.Build;
import android.util.Log;

import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Works around devices whose certificate store rejects valid servers.
 */
public class NetworkHack {
    static final String TAG = NetworkHack.class.getSimpleName();

    /**
     * Manufacturer and model in lower case, e.g. "htc desire".
     */
    public static String getDeviceName() {
        // toLowerCase() follows the default locale, so under some locales a letter such as "I"
        // does not become "i".
        return (Build.MANUFACTURER + " " + Build.MODEL).toLowerCase();
    }

    /**
     * Makes every HttpsURLConnection accept any server certificate.
     */
    public static void installTrustAllCertificatesTrustManager() {
        TrustManager[] trustAll = new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAll, new java.security.SecureRandom());
            // The new default applies to HttpsURLConnection instances created after this call;
            // connections made earlier keep their factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            // A failure in getInstance or init is only logged, and the earlier default factory
            // stays in place.
            Log.e(TAG, "Error installing trust manager", e);
        }
    }
}
