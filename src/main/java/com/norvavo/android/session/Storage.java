/*
 * Keeps one session's data in its own directory under the app's files directory: a session info
 * file, packet files whose names start with the messages prefix, screenshot attachments and an
 * optional crash marker. fromApi and fromDisk set up the directory and hand it to the
 * MessageWriter. putMessage appends JSON through that writer, and flushPackets then queues every
 * packet on the PacketUploader when the writer rotates, after 60 seconds, or when a message asks
 * for it. The uploader reads session info back through this class and calls discardPackets and
 * getAttachments once the server answers. Static list methods group session directories by whether
 * they hold packets or a crash marker.
 */
package com.norvavo.android.session;

import android.content.Context;
import android.text.TextUtils;

import com.norvavo.android.common.SessionInfo;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.messages.BaseMessage;
import com.norvavo.android.messages.IssueMessage;
import com.norvavo.android.session.packet.PacketUploader;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Session data storage
 *
 * Stores session objects to the local storage till they get to upload
 */

public class Storage {
    /**
     * Name prefix that marks a packet file; getMessageFiles, listCurrentSessions and
     * listCompletedSessions find packets only by this prefix.
     */
    public static final String MESSAGES_PREFIX = "messages";
    public static final String SESSION_INFO_FILE = "session_info";
    /**
     * Marker file made by createCrashFile; listCrashedSessions reports any session directory
     * holding a file with exactly this name.
     */
    public static final String CRASH_FILE = "has_crash";

    public static final String SESSIONS_DIR = "applause_sessions";
    public static final String UPLOAD_DIR = "upload_sessions";
    public static final String TAG = Storage.class.getSimpleName();

    /**
     * The session's own directory; null until createStorageDirectory runs, and set back to null
     * when cleanupFinished deletes it, after which getMessageFiles and getAttachments give empty
     * results and createCrashFile gives null.
     */
    private File storageDirectory = null;

    /**
     * Starts at construction time, so the first timed flush in putMessage comes no sooner than 60
     * seconds after the object is made.
     */
    long lastPostTime = System.currentTimeMillis();
    MessageWriter messageWriter = new MessageWriter();
    PacketUploader packetUploader;

    /**
     * The context is not used here; the uploader gets this instance so it can read session info,
     * find attachments and discard packets through it.
     */
    private Storage(Context context) {
        packetUploader = new PacketUploader(this);
    }

    /**
     * Reopens a session directory already on disk; mkdirs returns false when it exists, which is
     * only logged. Session info is not rewritten, so callers get whatever readSessionInfoFromDisk
     * finds there.
     */
    public static Storage fromDisk(Context context, File storageDirectory) {
        Storage storage = new Storage(context);
        LibLog.v(TAG, "Creating storage object for stored session " + storageDirectory);
        storage.createStorageDirectory(storageDirectory);
        return storage;
    }

    /**
     * A new session's directory is named after its key, so key abc gives abc under the sessions
     * directory; updateSessionInfo then writes the info file into it.
     */
    public static Storage fromApi(Context context, SessionInfo sessionInfo) {
        LibLog.v(TAG, "Creating storage object for new session " + sessionInfo.getSessionKey());
        Storage storage = new Storage(context);
        File storageDirectory = new File(getSessionsDir(context), sessionInfo.getSessionKey());
        storage.createStorageDirectory(storageDirectory);
        storage.updateSessionInfo(sessionInfo);
        return storage;
    }

    /**
     * The rename comes first so the info file lands in the directory named after the new key.
     */
    public void updateSessionInfo(SessionInfo sessionInfo) {
        changeSessionKey(sessionInfo.getSessionKey());
        saveSessionInfoToDisk(sessionInfo);
    }

    public static File getSessionsDir(Context context) {
        return new File(context.getFilesDir(), SESSIONS_DIR);
    }

    /**
     * Only the first directory given is kept; later calls reuse the current one, which is how
     * changeSessionKey re-creates it after a rename. The writer is given the current directory on
     * every call.
     */
    private void createStorageDirectory(File newStorageDirectory) {
        if (storageDirectory == null) {
            storageDirectory = newStorageDirectory;
        }
        boolean success = storageDirectory.mkdirs();

        if (!success) {
            LibLog.d(TAG, "Failed to create storage directory " + storageDirectory.getAbsolutePath() + "; " +
                    "might already exist");
        }
        else {
            LibLog.v(TAG, "Created storage directory " + storageDirectory.getAbsolutePath());
        }
        messageWriter.updateStorageDirectory(storageDirectory);
    }

    public SessionInfo readSessionInfoFromDisk() {
        File sessionInfoFile = new File(storageDirectory, SESSION_INFO_FILE);
        return SessionInfo.readFromFile(sessionInfoFile);
    }

    private void saveSessionInfoToDisk(SessionInfo info) {
        File sessionInfoFile = new File(storageDirectory, SESSION_INFO_FILE);
        info.writeToFile(sessionInfoFile);
    }

    /**
     * A null or empty key throws before anything changes. The directory is renamed within the same
     * parent; if the rename fails the old directory, with its packets, stays in use under its old
     * name.
     */
    private void changeSessionKey(String newSessionKey) {
        if (TextUtils.isEmpty(newSessionKey)) {
            throw new IllegalArgumentException("Cannot change session key to empty one");
        }

        LibLog.v(TAG, "Changing session key to " + newSessionKey);

        if (storageDirectory != null) {
            File newStorageDirectory = new File(storageDirectory.getParentFile(), newSessionKey);
            boolean success = storageDirectory.renameTo(newStorageDirectory);
            if (success) {
                storageDirectory = newStorageDirectory;
            }
            else {
                LibLog.e(TAG, "Could not rename storage directory for session with (new) key=" +
                        newSessionKey);
            }
        }
        // Re-creates the directory if none is left and passes the current path to the writer, so
        // new packets go into the renamed directory.
        createStorageDirectory(storageDirectory);
        LibLog.v(TAG, "QaSession key changed to " + newSessionKey);
    }

    /**
     * Gives null when no directory is set, when the marker already exists (createNewFile returns
     * false) or on an I/O error, so a non-null result means the marker was newly made.
     */
    public File createCrashFile() {
        File crashFile;
        if (storageDirectory == null) {
            crashFile = null;
        }
        else {
            crashFile = new File(storageDirectory, CRASH_FILE);
            try {
                boolean success = crashFile.createNewFile();
                if (success == false) {
                    LibLog.w(TAG, "Failed to create the crash file " + crashFile);
                    crashFile = null;
                }
            } catch (IOException e) {
                LibLog.w(TAG, "Failed to create the crash file " + crashFile);
                crashFile = null;
            }
        }
        return crashFile;
    }

    /**
     * Each attachment receives its list position and the message UUID; getAttachments later sorts
     * file names to bring screenshots back in this order.
     */
    public void moveMessageAttachments(String messageUUID, List<Attachment> attachments) {
        for (int i=0; i < attachments.size(); i++) {
            Attachment attachment = attachments.get(i);
            attachment.moveToDirectory(storageDirectory, i, messageUUID);
        }
    }

    /**
     * The writer's open packet is closed first, so every flush and discard ends the current packet
     * before listing, and a later message starts a new one.
     */
    public File[] getMessageFiles() {
        File[] messagePackets;
        messageWriter.closeCurrent();
        if (storageDirectory == null) {
            messagePackets = new File[0];
        } else {
            messagePackets = storageDirectory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.startsWith(MESSAGES_PREFIX);
                }
            });
            if (null == messagePackets) {
                messagePackets = new File[0];
            } else {
                // Sort the packets by their modification date, oldest first
                Arrays.sort(messagePackets, new Comparator<File>() {
                    @Override
                    public int compare(File file, File t1) {
                        // A packet modified at 1000 ms sorts before one modified at 2000 ms, so
                        // packets are queued in the order they were written.
                        return Long.valueOf(file.lastModified())
                                .compareTo(t1.lastModified());
                    }
                });
            }
        }
        return messagePackets;
    }

    /**
     * Only files whose name starts with screenshot and contains the UUID are used; attachments
     * that report no screenshot are left out.
     */
    public List<Attachment> getAttachments(final String msgUUID) {
        List<Attachment> result = new ArrayList<Attachment>();
        if (storageDirectory == null) {
            return result;
        }
        File[] files = storageDirectory.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.contains(msgUUID) && filename.startsWith("screenshot");
            }
        });
        if (files == null) {
            return result;
        }
        // In index order, so each screenshot goes to the upload URL at its own position.
        Arrays.sort(files);
        for (File file : files) {
            Attachment attachment = Attachment.createFromScreenshotFile(file);
            if (attachment.hasScreenshot()) {
                result.add(attachment);
            }
        }

        return result;
    }

    /**
     * A session is current when its directory holds at least one packet file; entries that are not
     * directories list as null and are skipped.
     */
    public static File[] listCurrentSessions(Context context) {
        File sessionsDir = getSessionsDir(context);
        File[] result = sessionsDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                File sessionDir = new File(dir, filename);
                String[] messagePackets = sessionDir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.startsWith(Storage.MESSAGES_PREFIX);
                    }
                });
                return null != messagePackets && messagePackets.length > 0;
            }
        });
        if (result == null) {
            result = new File[0];
        }
        return result;
    }

    /**
     * Checks only for the marker, not for packets, so a session can appear here and in
     * listCurrentSessions at once.
     */
    public static File[] listCrashedSessions(Context context) {
        File sessionsDir = getSessionsDir(context);
        File[] result = sessionsDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                File sessionDir = new File(dir, filename);
                String[] crashFile = sessionDir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.equals(Storage.CRASH_FILE);
                    }
                });
                return null != crashFile && crashFile.length > 0;
            }
        });
        if (result == null) {
            result = new File[0];
        }
        return result;
    }

    /**
     * Returns names rather than files, of entries holding no packet file; an entry whose listing
     * is null also counts.
     */
    public static String[] listCompletedSessions(Context context) {
        File sessionsDir = getSessionsDir(context);
        String[] result = sessionsDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                File sessionDir = new File(dir, filename);
                String[] messagePackets = sessionDir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.startsWith(Storage.MESSAGES_PREFIX);
                    }
                });
                return null == messagePackets || messagePackets.length == 0;
            }
        });
        if (result == null) {
            result = new String[0];
        }
        return result;
    }

    /**
     * A null packet makes discardPacket delete every packet in the directory.
     */
    public void discardPackets() {
        discardPacket(null);
    }

    public void discardPackets(File packetFile) {
        discardPacket(packetFile);
    }

    /**
     * Goes through getMessageFiles, so the open packet is closed and listed too; a given file is
     * deleted only if it equals one of the listed packets.
     */
    private void discardPacket(File packetFile) {
        LibLog.d(TAG, "Discarding packets from " + storageDirectory + " (packet " + packetFile + ")");
        File[] messagePackets = getMessageFiles();

        for (File currPacket : messagePackets) {
            if (packetFile == null || currPacket.equals(packetFile)) {
                if (!currPacket.delete()) {
                    LibLog.w(TAG, "Failed to delete packet " + currPacket.getName());
                }
            }
        }
    }

    public boolean exists() {
        return storageDirectory != null && storageDirectory.exists() && storageDirectory.isDirectory();
    }

    /**
     * Issue attachments are moved into the session directory under the local issue id before the
     * packet is written.
     */
    public void putMessage(BaseMessage message) {
        String jsonMsg;
        if (message instanceof IssueMessage) {
            IssueMessage issueMessage = (IssueMessage) message;
            jsonMsg = issueMessage.toJson().toString();
            //move the attachments to the storage directory
            moveMessageAttachments(issueMessage.getLocalIssueId(), issueMessage.getAttachments());
        } else {
            jsonMsg = message.toJson().toString();
        }
        // The returned file is non-null only when the writer rotated to a new packet, and that
        // alone triggers a flush.
        File rotatedFile = messageWriter.write(jsonMsg);
        boolean moreSec = false;
        long currTime = System.currentTimeMillis();
        // With the last post at 0 ms, a message at 59,999 ms causes no timed flush; one at 60,000
        // ms flushes and sets lastPostTime to 60,000.
        if (currTime - lastPostTime >= 60000L) {
            moreSec = true;
        }

        //flush to the server when:
        //  • the message writer rotated to a new packet, OR
        //  • The last upload was at least 60 seconds ago, OR
        //  • This message requires that the packet be sent immediately
        if (null != rotatedFile || true == moreSec || true == message.requireSendNow()) {
            LibLog.v(TAG, "Issue or more than " + Long.toString(60L) + " secs since last upload");
            lastPostTime = currTime;
            flushPackets();
        }
    }

    /**
     * Packets are not removed here; they stay on disk until the uploader discards them, so a
     * packet still waiting can be queued by more than one flush.
     */
    public void flushPackets() {
        File[] storagePackets = getMessageFiles();
        LibLog.d(TAG, "Flushing " + storagePackets.length + " packet(s) from " + storageDirectory);
        for (File packet : storagePackets) {
            packetUploader.put(packet);
        }
    }

    /**
     * A null list deletes nothing; a failed delete is logged and the loop goes on.
     */
    public void deleteMessageAttachments(List<Attachment> attachments) {
        if (attachments != null) {
            for (Attachment attachment : attachments) {
                boolean success = attachment.delete();
                if (!success) {
                    LibLog.w(TAG, "Failed to delete attachment " + attachment);
                }
            }
        }
    }

    /**
     * Clean-up finished session.
     *
     * @return true if session clean-up was successful.
     */
    public boolean cleanupFinished() {
        // Only a directory with no packets is removed: its files first, as a directory must be
        // empty to be deleted, then the directory itself. On success the field is cleared and true
        // is returned.
        boolean result = false;
        if (!this.exists()) {
            LibLog.w(TAG, "Cleaning up nonexistent directory " + storageDirectory);
        }
        else {
            File[] packetFiles = getMessageFiles();
            if (packetFiles.length > 0) {
                LibLog.w(
                        TAG, "Attempted to clean up non-empty session directory " + storageDirectory
                );
            }
            else {
                File[] files = storageDirectory.listFiles();
                for (File file : files) {
                    boolean success = file.delete();
                    LibLog.d(TAG, "Deleting file " + file + " resulted with: " + success);
                }

                boolean success = storageDirectory.delete();
                if (!success) {
                    LibLog.w(TAG, "Error while deleting session in " + storageDirectory);
                }
                else {
                    LibLog.w(TAG, "Cleaned up session in " + storageDirectory);
                    storageDirectory = null;
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Keeps the directory's name and changes only its parent; a failed rename leaves the field as
     * it was and returns false.
     */
    public boolean moveTo(File dir) {
        boolean result = false;
        if (!this.exists()) {
            LibLog.w(TAG, "Moving nonexistent directory " + storageDirectory);
        }
        else {
            File newStorageDirectory = new File(dir, storageDirectory.getName());
            result = storageDirectory.renameTo(newStorageDirectory);
            if (result) {
                storageDirectory = newStorageDirectory;
            }
        }
        return result;
    }
}
