/*
 * Sends the identify request off the main thread and reports the outcome on the injected UI
 * handler. identify() starts a named thread that runs run(), which calls the API synchronously. On
 * success the response goes to the injected IdentifyFinishedListener on the handler's thread. On
 * ApiException it shows a toast naming the server URL and puts up the report notification.
 */
package com.norvavo.android.logic;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.norvavo.android.R;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.notification.Notifier;
import com.norvavo.android.protocol.ApiInterface;
import com.norvavo.android.protocol.identify.IdentifyRequest;
import com.norvavo.android.protocol.identify.IdentifyResponse;

import com.google.inject.Inject;

public class QaIdentifyHandler implements Runnable {
    @Inject IdentifyRequest identifyRequest;
    @Inject ApiInterface apiInterface;
    @Inject Handler uiHandler;
    @Inject Context context;
    @Inject Configuration configuration;
    @Inject Notifier notifier;

    public interface OnIdentifyFinishedListener {
        void onIdentifyFinished(IdentifyResponse response);
    }

    public void identify() {
        // Each call starts a new thread, so calling twice sends two requests.
        Thread identifyThread = new Thread(this);
        identifyThread.setName("ApplauseIdentify");

        identifyThread.start();
    }

    @Override
    public void run() {
        try {
            // This is a blocking network call. Only ApiException is caught, so any other exception
            // ends the thread without either dispatch.
            final IdentifyResponse response = apiInterface.identify(identifyRequest);

            dispatchIdentifyFinished(response);
        } catch (ApiInterface.ApiException e) {
            dispatchIdentifyFailed(e);
        }
    }

    private void dispatchIdentifyFinished(final IdentifyResponse response) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is looked up when the post runs, not when the request was made.
                AppInjector.getInstance(IdentifyFinishedListener.class).onIdentifyFinished(response);
            }
        });
    }

    void dispatchIdentifyFailed(final ApiInterface.ApiException e) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The configured server URL is formatted into the message text.
                String message = context.getString(R.string.applause_toast_cant_identify, configuration.serverURL);

                Toast.makeText(context, message, Toast.LENGTH_LONG).show();

                // After the toast, the report notification is shown through the injected Notifier.
                notifier.setReportNotification();
            }
        });
    }
}
