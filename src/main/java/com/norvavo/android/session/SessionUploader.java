/*
 * Keeps an upload directory under the app's files directory and watches it for session directories
 * moved into it. moveToUpload moves a session's storage there. onNewSession is this object's own
 * directory-observer callback and flushes the packets of each session that arrives.
 */
package com.norvavo.android.session;

import android.content.Context;

import com.norvavo.android.log.LibLog;

import java.io.File;

public class SessionUploader implements DirectoryObserver.NewSessionListener  {
    private static final String TAG = SessionUploader.class.getSimpleName();

    public static boolean ENABLED_FOR_ONLINE_FINISHED = false;

    File uploadDirectory;
    DirectoryObserver directoryObserver;
    private final Context context;

    public static File getUploadDirectory(Context context) {
        return new File(context.getFilesDir(), Storage.UPLOAD_DIR);
    }

    public boolean exists() {
        return uploadDirectory != null && uploadDirectory.isDirectory() && uploadDirectory.canWrite();
    }

    public SessionUploader(Context context) {
        this.context = context;
        uploadDirectory = getUploadDirectory(context);

        // mkdirs also returns false when the directory already exists, so exists() below, not this
        // result, decides whether watching starts.
        if(!uploadDirectory.mkdirs()) {
            LibLog.e(TAG, "Cannot create session upload directory " + uploadDirectory);
        }

        // If the directory is missing or not writable, no observer is created and moveToUpload
        // returns false.
        if (exists()) {
            directoryObserver = new DirectoryObserver(uploadDirectory.getAbsolutePath());
            directoryObserver.setListener(this);
            directoryObserver.startWatching();
        }
    }

    public boolean moveToUpload(Session session) {
        if (!exists()) {
            return false;
        }
        LibLog.d(TAG, "Moving session " + session + " to upload directory");
        Storage storage = session.getStorage();
        return storage.moveTo(uploadDirectory);
    }

    @Override
    public void onNewSession(String sessionPath) {
        LibLog.d(TAG, "Got new session to upload " + sessionPath);
        // The observer reports a name relative to the watched directory, so the name is resolved
        // against uploadDirectory.
        File sessionDirectory = new File(uploadDirectory, sessionPath);
        Storage storage = Storage.fromDisk(context, sessionDirectory);
        // Runs on the observer's event thread, not the thread that moved the session.
        storage.flushPackets();
    }
}
