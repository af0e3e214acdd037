/*
 * Watches one directory for entries moved into it and passes each moved entry's name to a
 * replaceable listener.
 */
package com.norvavo.android.session;

import android.os.FileObserver;

public class DirectoryObserver extends FileObserver {
    private static final String TAG = DirectoryObserver.class.getSimpleName();

    public interface NewSessionListener {
        void onNewSession(String sessionPath);
        NewSessionListener NULL = new NewSessionListener() {
            @Override
            public void onNewSession(String sessionPath) {
                //ignoring
            }
        };
    }

    /**
     * Starts as the no-op listener, so events that arrive before setListener is called are dropped
     * instead of hitting null.
     */
    NewSessionListener listener = NewSessionListener.NULL;

    public DirectoryObserver(String directory) {
        super(directory, FileObserver.MOVED_TO);
    }

    public synchronized void setListener(NewSessionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onEvent(int event, String path) {
        // Masking with ALL_EVENTS removes extra flag bits before the comparison. path is relative
        // to the watched directory.
        if (path != null && (event & FileObserver.ALL_EVENTS) == FileObserver.MOVED_TO) {
            listener.onNewSession(path);
        }
    }
}
