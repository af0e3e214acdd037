/*
 * Keeps a persistent first-in-first-out queue of pending uploads and a list of finished ones,
 * starting a new UploadAsyncTask for the head of the queue only when no task is running. add
 * enqueues and persists, then scheduleNextUpload starts the head when the manager is not paused,
 * the file exists and the network is up. Task outcome events from the bus move the head into
 * stored media on completion, or rotate it to the tail on failure. The paused and suspended flags,
 * the queue and stored media are written to a JSON file in the app's files directory after most
 * changes and read back in the constructor. Status changes are broadcast as
 * OnUploadManagerStatusChanged events.
 */
package com.velsavio.upload;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velsavio.support.EventBus;
import com.velsavio.upload.data.UploadComment;
import com.velsavio.upload.data.UploadManagerState;
import com.velsavio.upload.data.UploadMetadata;
import com.velsavio.upload.data.UploadPluginState;
import com.velsavio.upload.event.manager.OnUploadManagerPaused;
import com.velsavio.upload.event.manager.OnUploadManagerResumed;
import com.velsavio.upload.event.manager.OnUploadManagerStatusChanged;
import com.velsavio.upload.event.task.OnUploadTaskCancelled;
import com.velsavio.upload.event.task.OnUploadTaskCompleted;
import com.velsavio.upload.event.task.OnUploadTaskFailed;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UploadManager {

    static final String TAG = UploadManager.class.getSimpleName();

    /**
     * Static, so it is shared by every instance; it serializes file writes and edits to
     * stored-media entries.
     */
    private static final Object LOCK = new Object();

    private static final String STATE_FILE_NAME = "upload_manager_state.json";

    private UploadManagerService mUploadManagerService;

    // Hold a reference so we can cancel it, if necessary
    private UploadAsyncTask mRunningTask;

    /**
     * The head is the upload being run or the next to run; it stays queued while its task runs and
     * is removed only by the completed, failed or missing-file paths.
     */
    private ConcurrentLinkedQueue<UploadMetadata> mUploadQueue = new ConcurrentLinkedQueue<>();

    /**
     * Finished uploads, appended by onUploadTaskCompleted with no two entries sharing an upload
     * manager id; comments and the starred flag are edited in place here.
     */
    private List<UploadMetadata> mStoredMedia = new ArrayList<>();

    private ObjectMapper jsonMapper = new ObjectMapper();

    private Context mContext;

    /**
     * Set when connectivity is lost; cleared by scheduleNextUpload once the network is back, so it
     * does not block scheduling on its own.
     */
    private boolean isSuspended;

    /**
     * Blocks scheduleNextUpload entirely; only resume clears it, and the value survives restarts
     * through the state file.
     */
    private boolean isPaused;

    /**
     * Holds the ids of uploads that failed. An entry is removed when that upload completes or is
     * dropped for a missing file.
     */
    private HashMap<String, Boolean> mFailedShotMap;

    /**
     * The context must be the UploadManagerService, since it is cast to that type to ask about the
     * network and report an empty queue. Scheduling starts only if a state file existed; an
     * IOException is printed and the manager starts with an empty queue.
     */
    public UploadManager(Context context) {
        mContext = context;
        mUploadManagerService = (UploadManagerService) context;
        mFailedShotMap = new HashMap<>();

        try {
            if (reloadStateFromDisk()) {
                scheduleNextUpload();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A paused manager has nothing to cancel, because pause already cancelled any task and
     * scheduling refuses to start one while paused. The flags are not persisted here.
     */
    public void onDestroy() {
        if (!isPaused) {
            Log.d(TAG, "Stopping upload manager as service was destroyed");
            if (isRunning()) {
                Log.d(TAG, "Cancel running upload task");
                mRunningTask.cancel(true);
            }
            notifyUploadManagerStatusChanged();
        }
    }

    /**
     * Assigns a fresh random id, replacing any id already set; that id is the key for the failure
     * map and for the duplicate check in stored media. Returns false on any exception, though the
     * metadata may already be queued, for example when persisting fails after the offer.
     */
    public boolean add(UploadMetadata metadata) {
        final String uploadManagerId = UUID.randomUUID().toString();
        Log.d(TAG, String.format("Adding upload to manager [%s]", uploadManagerId));
        Log.d(TAG, metadata.toString());

        try {
            metadata.setUploadManagerId(uploadManagerId);
            // Enqueued before persisting so that the written file includes this upload.
            mUploadQueue.offer(metadata);

            Log.d(TAG, "Adding upload - Before persist to disk");
            persistStateToDisk();
            Log.d(TAG, "Adding upload - After persist to disk");

            Log.d(TAG, ">>> ON ADD METADATA");
            printStateAsError();

            // While paused the upload only waits in the queue; resume schedules it later. A
            // suspended manager still reaches scheduleNextUpload, which decides from the current
            // network state.
            if (!isPaused) {
                scheduleNextUpload();
            }

            notifyUploadManagerStatusChanged();

            return true;
        }catch (Exception e) {
            Log.e(TAG, "Error adding upload", e);
            return false;
        }
    }

    public void remove(String key) {

    }

    /**
     * Triggered by connectivity loss. It cancels the running task and persists, and posts the same
     * paused event as pause. The cancelled upload stays at the head of the queue, because
     * onUploadTaskCancelled only drops the task reference.
     */
    public void suspend() {
        if (!isSuspended) {
            Log.d(TAG, "Suspending upload manager");
            isSuspended = true;

            if (isRunning()) {
                Log.d(TAG, "Cancel running upload task");
                mRunningTask.cancel(true);
            }

            try {
                persistStateToDisk();
            } catch (IOException e) {
                e.printStackTrace();
            }

            notifyUploadManagerStatusChanged();
            EventBus.post(new OnUploadManagerPaused());
        } else {
            Log.d(TAG, "Upload manager not running");
        }
    }

    /**
     * The cancelled upload remains at the head, so it is the first one retried after resume.
     */
    public void pause() {
        if (!isPaused) {
            Log.d(TAG, "Pausing upload manager");
            isPaused = true;

            if (isRunning()) {
                Log.d(TAG, "Cancel running upload task");
                mRunningTask.cancel(true);
            }

            try {
                persistStateToDisk();
            } catch (IOException e) {
                e.printStackTrace();
            }

            notifyUploadManagerStatusChanged();
            EventBus.post(new OnUploadManagerPaused());
        } else {
            Log.d(TAG, "Upload manager not running");
        }
    }

    public void resume() {
        if (isPaused) {
            Log.d(TAG, "Resuming upload manager");
            // Cleared and persisted before scheduling so that scheduleNextUpload does not refuse
            // the call.
            isPaused = false;
            try {
                persistStateToDisk();
            } catch (IOException e) {
                e.printStackTrace();
            }
            scheduleNextUpload();
            EventBus.post(new OnUploadManagerResumed());
        } else {
            Log.d(TAG, "Upload manager already running, no need to resume");
        }
    }

    /**
     * Decision chain: paused, then lift suspension if the network is up, then start the head if no
     * task runs, its file exists and the network is up. Example: queue [A with missing file, B],
     * idle, network up: A is polled and persisted, the recursive call peeks B and starts its task.
     * With the network down nothing starts, and B waits at the head until a connectivity broadcast
     * calls this again.
     */
    public void scheduleNextUpload() {
        if (isPaused) {
            Log.d(TAG, "Can't schedule next upload when the upload manager is paused");
        } else {
            // If a previous upload scheduled the next upload while network connection was lost, then the
            // upload manager will be left on the suspended state so we need to reset it here
            if (isSuspended && mUploadManagerService.isNetworkConnected()) {
                Log.d(TAG, "Resuming from suspended state");
                isSuspended = false;
                try {
                    persistStateToDisk();
                } catch (IOException e) {
                    Log.e(TAG, "Error persisting status after resuming from suspended state", e);
                }

                EventBus.post(new OnUploadManagerResumed());
            }

            if (!isRunning()) {
                UploadMetadata nextUpload = mUploadQueue.peek();
                if (nextUpload != null) {
                    Log.d(TAG, "Scheduling next upload task...");

                    // The file path must be an absolute file URI string; URI.create rejects
                    // malformed strings and File(URI) rejects other schemes with an
                    // IllegalArgumentException.
                    File uploadFile = new File(URI.create(nextUpload.getFilePath()));
                    if (uploadFile.exists()) {
                        Log.d(TAG, "Upload file exists, proceeding...");

                        if (mUploadManagerService.isNetworkConnected()) {
                            Log.d(TAG, "Network is up, starting upload task...");

                            // The upload is only peeked, not polled, so a crash or cancel leaves
                            // it at the head for the next attempt.
                            mRunningTask = new UploadAsyncTask(nextUpload);
                            mRunningTask.execute();
                        } else {
                            Log.w(TAG, "Network is down, skipping task start...");
                        }
                    } else {
                        Log.d(TAG, "Upload file not found!! Removing from queue");

                        // A missing file drops the upload, and any failure recorded for it, without
                        // adding it to stored media. Each consecutive missing file adds one recursive
                        // call.
                        mFailedShotMap.remove(mUploadQueue.poll().getUploadManagerId());
                        try {
                            persistStateToDisk();
                        } catch (IOException e) {
                            Log.e(TAG, "Error persisting status after removing upload from queue", e);
                        }
                        scheduleNextUpload();
                    }
                } else {
                    Log.d(TAG, "Upload queue is empty...");
                    // Dropping the reference makes getUploadState report no running upload once
                    // the queue is empty.
                    mRunningTask = null;
                }
            } else {
                Log.d(TAG, "Upload task running already...");
            }
            // Posted on every call that is not refused for pause, including each recursive step
            // past a missing file.
            notifyUploadManagerStatusChanged();
        }
    }

    /**
     * Every stored upload matching both ids gets the new comment, which starts unread. The file is
     * written once for all matches; the result is true when at least one upload matched, even if
     * the write failed, since that error is only logged.
     */
    public boolean addComment(String crewId, String uploadId, String comment, String created) {
        boolean success = false;
        UploadComment uploadComment = new UploadComment(comment, created, false);
        boolean changed = false;
        synchronized (LOCK) {
            for (UploadMetadata meta : mStoredMedia) {
                if (meta.getCrewId().equals(crewId) && meta.getUploadId().equals(uploadId)) {
                    List<UploadComment> comments;
                    // A null comment list is replaced by a new one, which setComments then stores
                    // on the upload.
                    if (meta.getComments() != null) {
                        comments = meta.getComments();
                    } else {
                        comments = new ArrayList<UploadComment>();
                    }
                    comments.add(uploadComment);
                    meta.setComments(comments);
                    changed = true;
                }
            }

            if (changed) {
                try {
                    persistStateToDisk();
                } catch (IOException e) {
                    Log.e(TAG, "Error persisting status after adding comment", e);
                }
                success = true;
            }
        }

        return success;
    }

    /**
     * Marks as read each comment on the matching uploads whose text and created value are both
     * equal to the arguments. The result is true only when such a comment was found, not merely a
     * matching upload.
     */
    public boolean commentRead(String crewId, String uploadId, String comment, String created) {
        boolean success = false;
        UploadComment uploadComment = new UploadComment(comment, created, false);
        boolean changed = false;
        synchronized (LOCK) {
            for (UploadMetadata meta : mStoredMedia) {
                if (meta.getCrewId().equals(crewId) && meta.getUploadId().equals(uploadId)) {
                    List<UploadComment> comments;
                    if (meta.getComments() != null) {
                        comments = meta.getComments();
                    } else {
                        comments = new ArrayList<UploadComment>();
                    }
                    for (UploadComment uComment : comments) {
                        if (uComment.getComment().equals(comment) && uComment.getCreated().equals(created)) {
                            uComment.setRead(true);
                            changed = true;
                        }
                    }
                    meta.setComments(comments);
                }
            }

            if (changed) {
                try {
                    persistStateToDisk();
                } catch (IOException e) {
                    Log.e(TAG, "Error persisting status after adding comment", e);
                }
                success = true;
            }
        }

        return success;
    }

    /**
     * Only ever sets the starred flag, never clears it; the result is true when any stored upload
     * matched.
     */
    public boolean flagFavourite(String crewId, String uploadId) {
        boolean success = false;
        boolean changed = false;
        synchronized (LOCK) {
            for (UploadMetadata meta : mStoredMedia) {
                if (meta.getCrewId().equals(crewId) && meta.getUploadId().equals(uploadId)) {
                    meta.setStarred(true);
                    changed = true;
                }
            }

            if (changed) {
                try {
                    persistStateToDisk();
                } catch (IOException e) {
                    Log.e(TAG, "Error persisting status after adding comment", e);
                }
                success = true;
            }
        }

        return success;
    }

    public boolean isRunning() {
        // A cancelled task counts as not running even before its cancel event clears the
        // reference, so scheduleNextUpload may start a new task in that window.
        return mRunningTask != null && !mRunningTask.isCancelled();
    }

    public boolean isSuspended() {
        return isSuspended;
    }

    public boolean isPaused() {
        return isPaused;
    }

    /**
     * The queue is copied into an array under the lock so the written list is a fixed snapshot.
     * The whole file is overwritten on each call, and calls from the comment methods re-enter
     * LOCK, which Java monitors allow.
     */
    private void persistStateToDisk() throws IOException {
        Log.d(TAG, "Persisting state to disk");
        synchronized (LOCK) {
            UploadMetadata[] queue = new UploadMetadata[mUploadQueue.size()];
            mUploadQueue.toArray(queue);

            UploadManagerState state = new UploadManagerState();
            state.setSuspended(isSuspended);
            state.setPaused(isPaused);
            state.setUploadQueue(Arrays.asList(queue));
            state.setStoredMedia(mStoredMedia);
            File outputStateFile = new File(mContext.getFilesDir(), STATE_FILE_NAME);
            jsonMapper.writeValue(outputStateFile, state);
        }
    }

    /**
     * Returns true whenever a state file existed, including a corrupt one. In that case the file
     * is deleted and an empty state is used, leaving both flags false and the queue empty.
     */
    private boolean reloadStateFromDisk() throws IOException {
        boolean hasReadState = false;
        Log.d(TAG, "Reloading state from disk");
        synchronized (LOCK) {
            File inputStateFile = new File(mContext.getFilesDir(), STATE_FILE_NAME);
            if (inputStateFile.exists()) {
                Log.d(TAG, "Previous state exists");
                UploadManagerState state;
                try {
                    state = jsonMapper.readValue(inputStateFile, UploadManagerState.class);
                } catch (Exception e) {
                    Log.e(TAG, "State file seemed to be corrupted, deleting it");
                    state = new UploadManagerState();
                    inputStateFile.delete();
                }

                isPaused = state.isPaused();
                isSuspended = state.isSuspended();

                mUploadQueue = new ConcurrentLinkedQueue<UploadMetadata>();
                if (state.getUploadQueue() != null && state.getUploadQueue().size() > 0) {
                    for (UploadMetadata meta : state.getUploadQueue()) {
                        // Null entries in the saved queue are skipped so later peeks and id
                        // lookups see only real uploads.
                        if (meta != null) {
                            mUploadQueue.offer(meta);
                        }
                    }
                }

                // The deserialized list is used directly and later appended to by
                // onUploadTaskCompleted.
                mStoredMedia = state.getStoredMedia() != null ? state.getStoredMedia() : new ArrayList<UploadMetadata>();
                hasReadState = true;
                notifyUploadManagerStatusChanged();
            } else {
                Log.d(TAG, "Previous state does not exist");
            }
        }
        return hasReadState;
    }

    public UploadPluginState getUploadState() {
        UploadMetadata running = null;
        if (mRunningTask != null) {
            // This may be the metadata of a cancelled task until its cancel event arrives.
            running = mRunningTask.getUploadMetadata();
        }
        return new UploadPluginState(running, getUploadQueueAsList(), getStoredMedia());
    }

    /**
     * Returns a fixed-size snapshot; changing it does not change the queue.
     */
    public List<UploadMetadata> getUploadQueueAsList() {
        UploadMetadata[] queue = new UploadMetadata[mUploadQueue.size()];
        mUploadQueue.toArray(queue);
        return Arrays.asList(queue);
    }

    public List<UploadMetadata> getStoredMedia() {
        // Returns the live list, so changes made by a caller end up in the next write to disk.
        return mStoredMedia;
    }

    public int getQueueSize() {
        return mUploadQueue != null ? mUploadQueue.size() : 0;
    }

    public void notifyUploadManagerStatusChanged() {
        EventBus.post(new OnUploadManagerStatusChanged(getQueueSize(), isRunning(), isPaused));
    }

    /**
     * Logs the full state at error level; a serialization failure is only printed.
     */
    private void printStateAsError() {
        try {
            String stateString = jsonMapper.writeValueAsString(getUploadState());
            Log.e(TAG, stateString);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    /**
     * EVENT LISTENER METHODS
     */

    @Subscribe
    public void onUploadTaskFailed(OnUploadTaskFailed event) {
        // Polls the head and appends the running task's metadata, which in normal flow is that
        // same head, so the failed upload moves to the tail and is recorded in the failure map.
        // This relies on mRunningTask still being set. Failed heads are then rotated to the tail
        // until one that has not failed is at the head, and that one is scheduled. Example: queue
        // [A, B, C], A fails, map {A}: queue becomes [B, C, A]; 3 > 1 and B has not failed, so B
        // starts. Nothing is persisted here.
        Log.d(TAG, "Cleaning up running task on failure");
        // Remove head, re-add to end of queue

            mUploadQueue.poll();
            mUploadQueue.offer(mRunningTask.getUploadMetadata());
            mFailedShotMap.put(
                mRunningTask.getUploadMetadata().getUploadManagerId(),
                true
            );
            mRunningTask = null;

            // Compares counts only; when the queue holds no more entries than recorded failures,
            // nothing is scheduled until a later trigger.
            while (isNonFailingTaskScheduled()) {
                UploadMetadata nextUpload = mUploadQueue.peek();
                String id = nextUpload.getUploadManagerId();

                if (mFailedShotMap.get(id) != null) {
                    mUploadQueue.poll();
                    mUploadQueue.offer(nextUpload);
                } else {
                    scheduleNextUpload();
                    break;
                }
            }
    }

    /**
     * True when the queue size exceeds the number of recorded failures, for example 3 queued with
     * 1 failure.
     */
    public boolean isNonFailingTaskScheduled() {
        return mUploadQueue.size() > mFailedShotMap.size();
    }

    @Subscribe
    public void onUploadTaskCancelled(OnUploadTaskCancelled event) {
        // The cancelled upload stays at the head; nothing is persisted or scheduled here.
        Log.d(TAG, "Cleaning up running task on cancel");
        mRunningTask = null;
    }

    @Subscribe
    public void onUploadTaskCompleted(final OnUploadTaskCompleted event) {
        // Polls the head on the assumption that it is the finished upload, falling back to the
        // event's metadata when the queue is empty. The upload is added to stored media unless an
        // entry with the same id exists, its failure record is cleared, then the state is
        // persisted and the next upload is scheduled.
        Log.d(TAG, "Removing completed task from upload queue");

        UploadMetadata eventMeta = event.getMetadata();
        UploadMetadata meta = mUploadQueue.poll();

        meta = meta != null ? meta : eventMeta;

        boolean exists = false;
        for (int i = 0; i < mStoredMedia.size(); i++) {
            if (mStoredMedia.get(i).getUploadManagerId().equals(meta.getUploadManagerId())) {
                exists = true;
            }
        }
        if (!exists) {
            mStoredMedia.add(meta);
        }
        mRunningTask = null;
        mFailedShotMap.remove(meta.getUploadManagerId());

        Log.d(TAG, ">>> ON UPLOAD COMPLETED");
        printStateAsError();

        try {
            persistStateToDisk();
            notifyUploadManagerStatusChanged();

            // The queue is checked after persisting, so the written file already lacks the
            // finished upload.
            if (getQueueSize() > 0) {
                scheduleNextUpload();
            } else {
                // Only notify completion on the status bar if no activity is bound
                mUploadManagerService.notifyQueueDone();
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }
}
