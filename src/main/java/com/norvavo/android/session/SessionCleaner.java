/*
 * Queues deletion of a finished session's directory onto one background thread, so cleanups run
 * one at a time in the order they were requested.
 */
package com.norvavo.android.session;

import android.content.Context;
import android.text.TextUtils;

import com.norvavo.android.log.LibLog;

import com.google.inject.Inject;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Class performing cleaning up of session data
 */
public class SessionCleaner {

    static final String TAG = SessionCleaner.class.getSimpleName();

    private final Context context;

    ExecutorService executorService;

    {
        ThreadFactory factory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setPriority(Thread.MIN_PRIORITY);
                t.setName(TAG);
                return t;
            }
        };

        executorService = Executors.newSingleThreadExecutor(factory);
    }

    @Inject
    public SessionCleaner(Context context) {
        this.context = context;
    }

    public void clean(String sessionKey) {
        // Null or empty keys are ignored, and nothing is enqueued for them.
        if (TextUtils.isEmpty(sessionKey)) {
            return;
        }

        File sessionsDir = Storage.getSessionsDir(context);
        File sessionRoot = new File(sessionsDir, sessionKey);

        // The Storage is built on the calling thread, and only cleanupFinished runs on the
        // executor thread.
        final Storage storage = Storage.fromDisk(context, sessionRoot);

        LibLog.v(TAG, "Enqueuing " + sessionKey + " for deletion");
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                storage.cleanupFinished();
            }
        });
    }
}
