package com.norvavo.android.session;

import com.norvavo.android.log.LibLog;
import com.norvavo.android.util.Strings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Responsible for batching session messages to disk.
 */
public class MessageWriter {

    public static final String TAG = MessageWriter.class.getSimpleName();

    /**
     * The file and its writer are set and cleared together. The size counts what was written to
     * the file since it was opened.
     */
    private File currentPacketFile = null;

    private OutputStreamWriter currentPacketWriter = null;

    private long currentPacketSize = 0;

    private File storageDirectory = null;

    /**
     * Used to update where messages should be written to. This will close the
     * current {@link #currentPacketFile}.
     */
    public void updateStorageDirectory(File messagesDirectory) {
        // Closing first keeps the packet being written in the old directory, so later packets go
        // to the new one.
        this.closeCurrent();
        storageDirectory = messagesDirectory;
        LibLog.v(TAG, "Set directory to " + storageDirectory);
    }

    public boolean isOpen() {
        return storageDirectory != null && currentPacketFile != null
                && currentPacketFile.canWrite();
    }

    public File openNew() {
        // Ensure we've closed the current packet file.
        if (currentPacketFile != null) {
            this.closeCurrent();
        }

        File newFile = null;
        if (storageDirectory == null) {
            return newFile;
        }

        // Uses a random name. If that file already exists, createNewFile fails and null is
        // returned instead of reusing it.
        newFile = new File(storageDirectory, "messages_" + Strings.randomString());
        try {
            if (newFile.createNewFile()) {
                currentPacketFile = newFile;
                // Append is false, so the packet starts empty.
                currentPacketWriter = new FileWriter(newFile, false);
                currentPacketSize = 0;
            } else {
                LibLog.w(TAG, "Failed to 'touch' the new packet file " + newFile);
                newFile = null;
            }
        } catch (IOException e) {
            LibLog.e(TAG, "Could not open messages file for writing.");
            newFile = null;
        }
        return newFile;
    }

    /**
     * Returns the closed file, or null if none was open. State is reset even when flush or close
     * throws.
     */
    public synchronized File closeCurrent() {
        File result = null;
        if (currentPacketFile == null) {
            return result;
        }
        result = currentPacketFile;
        try {
            if (currentPacketWriter != null) {
                try {
                    currentPacketWriter.flush();
                } finally {
                    currentPacketWriter.close();
                }
            }
        } catch (IOException e) {
            LibLog.w(TAG, "Could not correctly close FileWriter for packet " + currentPacketFile);
        }
        currentPacketFile = null;
        currentPacketWriter = null;
        currentPacketSize = 0;
        LibLog.v(TAG, "Closed packet " + result.getName());
        return result;
    }

    /**
     * Checks to see if the current packet should be rotated, and if so, closes current packet and
     * opens a new packet. Currently, MessageWriter considers the file size as its sole trigger
     * point for rotating
     *
     * @return handle to the closed packet file if rotated, null if rotate not necessary
     */
    private File rotateFile() {
        if (!isOpen()) {
            return null;
        }

        // 819200 is 800 * 1024. The check runs before each write, so a packet can exceed the limit
        // by up to one message.
        if (currentPacketSize < 819200L) {
            return null;
        }

        File closedFile = null;
        LibLog.v(TAG, "Rotating packet " + currentPacketFile);
        closedFile = this.closeCurrent();
        // If opening fails here, writeMessage tries to open a packet again.
        this.openNew();
        return closedFile;
    }

    /**
     * Writes a message to the current packet, rotating the packet first if needed.
     */
    public synchronized File write(String jsonMessage) {
        // Rotate packet if it has reached its size limit.
        File rotatedFile = rotateFile();
        // After a rotation the message goes into the new packet. The returned file is the one just
        // closed, or null.
        writeMessage(jsonMessage);
        return rotatedFile;
    }

    /**
     * Opens a packet on demand. Returns the packet size after the write, or -1 if nothing was
     * written.
     */
    public long writeMessage(String jsonMessage) {
        if (!isOpen()) {
            File openedFile = this.openNew();
            if (openedFile == null) {
                LibLog.e(TAG, "Couldn't open new file to write message to");
                return -1;
            }
        }
        try {
            long writeBytes;
            currentPacketWriter.write(jsonMessage);
            // Demarcate messages with a comma.
            currentPacketWriter.write(",");
            // Flushing each message keeps the file complete up to its last comma.
            currentPacketWriter.flush();
            // Counts characters, not encoded bytes. For example, "{}" adds 3.
            writeBytes = jsonMessage.length() + 1;
            currentPacketSize += writeBytes;
            LibLog.v(TAG, "Written " + writeBytes + " byte(s) to " + currentPacketFile);
            return currentPacketSize;
        } catch (IOException e) {
            LibLog.e(TAG, "Could not write message to packet " + currentPacketFile);
        }
        return -1;
    }

}
