/*
 * Runs a resumable upload of one local file in the background and reports its stages through the
 * event bus. doInBackground works in four steps. It asks the API for an upload address for the
 * encoded file key. It sends an empty PUT to learn how many bytes the server already holds. It
 * streams the remaining bytes with a Content-Range PUT. Finally it posts the metadata as JSON to
 * confirm the upload. mUploadedBytes and mTotalBytes are written on the worker thread and read on
 * the UI thread for progress, while mUploadMetadata gains the upload address, video key, hash and
 * storage file along the way.
 */
package com.velsavio.upload;

import android.os.AsyncTask;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velsavio.support.EventBus;
import com.velsavio.upload.data.UploadMetadata;
import com.velsavio.upload.event.plugin.OnNotifyUploadPlugin;
import com.velsavio.upload.event.task.OnUploadTaskCancelled;
import com.velsavio.upload.event.task.OnUploadTaskCompleted;
import com.velsavio.upload.event.task.OnUploadTaskFailed;
import com.squareup.okhttp.OkHttpClient;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * No parameters, Long progress values, and a Boolean result that decides which events
 * onPostExecute posts.
 */
public class UploadAsyncTask extends AsyncTask<Void, Long, Boolean> {

  static final String TAG = UploadAsyncTask.class.getSimpleName();

  /** Base address of the upload API; tests and the start point it at a server on this machine. */
  private static String sApiBaseUrl = "https://api.videoservice.example";
  /**
   * The %s is filled with the URL-encoded file key.
   */
  private static final String API_UPLOAD_REQUEST = "/upload-request/%s";
  private static final String API_UPLOAD_DONE = "/video";

  /**
   * Both timeouts are in milliseconds (one minute each) and are applied to every connection this
   * task opens.
   */
  private static final int HTTP_TIMEOUT_CONNECT = 60000;
  private static final int HTTP_TIMEOUT_READ = 60000;

  public static final String HTTP_GET = "GET";
  public static final String HTTP_POST = "POST";
  public static final String HTTP_PUT = "PUT";

  private ObjectMapper mJsonMapper;
  private OkHttpClient mHttpClient;

  private UploadMetadata mUploadMetadata;

  /**
   * Volatile because uploadFile adds to it on the worker thread while onProgressUpdate reads it on
   * the UI thread.
   */
  private volatile long mUploadedBytes;
  /**
   * Set once in doInBackground before the first progress update; a missing file leaves it at 0,
   * which makes the percentage read 100.
   */
  private long mTotalBytes;

  private String mUploadUUID;

  /**
   * Starts at 0, so the first progress update always passes the 35 ms gate.
   */
  private long mLastUpdateTime;
  private int mUploadedPercentage;

  /**
   * The upload manager id doubles as the task's UUID in logs and the cancel event; each task gets
   * its own HTTP client and JSON mapper.
   */
  public UploadAsyncTask(UploadMetadata metadata) {
    mUploadMetadata = metadata;
    mUploadUUID = metadata.getUploadManagerId();
    mHttpClient = new OkHttpClient();
    mJsonMapper = new ObjectMapper();
  }

  @Override
  protected Boolean doInBackground(Void... nothing) {
    // Stays false unless every stage succeeds; any exception is logged here and false is returned,
    // which makes onPostExecute post the failure events.
    boolean uploadProcessStatus = false;
    try {
      Log.d(TAG, String.format("[%s] Attempting upload of file", mUploadMetadata.getUploadManagerId()));

      // Encoded so the key can sit inside a URL path segment.
      String fileKey = URLEncoder.encode(mUploadMetadata.getFileKey(), "utf-8");
      String fileUploadUrl = requestUploadUrlForKey(fileKey);

      Log.d(TAG, String.format("[%s] FileKey = %s", mUploadMetadata.getUploadManagerId(), fileKey));
      Log.d(TAG, String.format("[%s] UploadUrl = %s", mUploadMetadata.getUploadManagerId(), fileUploadUrl));

      // A null address means the request did not answer 201 with a Location header.
      if (fileUploadUrl != null) {
        mUploadMetadata.setUploadUrl(fileUploadUrl);

        mUploadMetadata.setVideo(mUploadMetadata.getFileKey());

        // The path is parsed as a URI, so it must be a URI string such as a file: address rather
        // than a plain path.
        File fileToUpload = new File(URI.create(mUploadMetadata.getFilePath()));
        mTotalBytes = fileToUpload.exists() ? fileToUpload.length() : 0;

        // A null status means the server answered neither 200 nor 308, and the task ends with
        // false.
        UploadStatus uploadStatus = requestUploadStatus(fileUploadUrl, mTotalBytes);

        if (uploadStatus != null) {
          mUploadedBytes = uploadStatus.getBytesUploaded();
          mUploadedPercentage = calculateUploadPercentage();
          // onProgressUpdate ignores the value passed and reads the byte fields, so this posts the
          // resumed position.
          publishProgress(0L);

          Log.d(TAG, String.format("[%s] UploadStatus = %d/%d", mUploadMetadata.getUploadManagerId(), mUploadedBytes, mTotalBytes));
          Log.d(TAG, String.format("[%s] Upload/Resume data", mUploadUUID));

          // The listener forwards each chunk's running total to publishProgress, which hands it to
          // the UI thread.
          boolean fileUploadStatus = uploadFile(fileToUpload,
              fileUploadUrl,
              uploadStatus,
              new OnByteSentListener() {
                @Override
                public void onTransferredBytesCountChanged(long uploadedBytes) {
                  publishProgress(uploadedBytes);
                }
              });

          // Metadata is confirmed only after the server accepted the file bytes with a 2xx status.
          if (fileUploadStatus) {
            Log.d(TAG, "[%s] Sending Upload/Resume metadata");
            uploadProcessStatus = confirmUploadSuccess();
          } else {
            uploadProcessStatus = false;
          }
        }
      } else {
        uploadProcessStatus = false;
      }
    } catch (Exception ex) {
      Log.e(TAG, "Error in upload task", ex);
    }

    return uploadProcessStatus;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    EventBus.post(new OnNotifyUploadPlugin(OnNotifyUploadPlugin.PluginUploadEvent.START, mUploadMetadata));
  }

  @Override
  protected void onPostExecute(Boolean status) {
    super.onPostExecute(status);
    // doInBackground returns a primitive boolean boxed, so status is never null here.
    if (status) {
      Log.d(TAG, String.format("Upload task done [%s]", mUploadUUID));
      EventBus.post(new OnNotifyUploadPlugin(OnNotifyUploadPlugin.PluginUploadEvent.SUCCESS, mUploadMetadata));
    } else {
      Log.d(TAG, String.format("Upload task failed [%s]", mUploadUUID));
      // A failure posts two events: the task-failed event and the plugin FAILURE event.
      EventBus.post(new OnUploadTaskFailed(mUploadMetadata));
      EventBus.post(new OnNotifyUploadPlugin(OnNotifyUploadPlugin.PluginUploadEvent.FAILURE, mUploadMetadata));
    }
  }

  @Override
  protected void onProgressUpdate(Long... uploadedBytes) {
    super.onProgressUpdate(uploadedBytes);
    // Posts only if more than 35 ms passed since the last post, or once the upload reaches 100%,
    // so the final state is always sent. For example, updates at 1000 ms and 1020 ms post only the
    // first unless the second is at 100%.
    long currentUpdateTime = System.currentTimeMillis();
    long updateDifference = currentUpdateTime - mLastUpdateTime;
    int uploadedPercentage = calculateUploadPercentage();

    if (updateDifference > 35L || uploadedPercentage == 100) {

      mLastUpdateTime = currentUpdateTime;
      mUploadedPercentage = uploadedPercentage;

      // The byte counts are read from the fields at this moment, not from the value passed to
      // publishProgress.
      EventBus.post(new OnNotifyUploadPlugin(OnNotifyUploadPlugin.PluginUploadEvent.PROGRESS,
          mUploadMetadata,
          mUploadedBytes,
          mTotalBytes));
    }
  }

  @Override
  protected void onCancelled() {
    // AsyncTask calls this instead of onPostExecute when the task is cancelled, so no success or
    // failure event follows.
    super.onCancelled();
    Log.d(TAG, String.format("Upload task cancelled [%s]", mUploadUUID));
    EventBus.post(new OnUploadTaskCancelled(mUploadUUID));
  }

  private int calculateUploadPercentage() {
    // Multiplies before dividing to keep integer precision, e.g. 2500 of 10000 bytes gives 250000
    // / 10000 = 25. An empty file is wholly uploaded.
    return mTotalBytes == 0 ? 100 : (int) (mUploadedBytes * 100 / mTotalBytes);
  }

  private String requestUploadUrlForKey(String fileKey) throws IOException {
    // For example, a key encoded as "a+b" gives the base address followed by
    // "/upload-request/a+b".
    String uploadRequestUrl = sApiBaseUrl + String.format(API_UPLOAD_REQUEST, fileKey);

    // A POST with output enabled but no body written and input disabled; only the status and
    // Location header are read.
    HttpURLConnection connection = openHttpConnection(uploadRequestUrl, HTTP_POST, true, false);

    // Response code should be 201
    // Returns the upload URL for file
    String uploadUrl = null;
    int responseCode = connection.getResponseCode();
    if (responseCode == HttpURLConnection.HTTP_CREATED) {
      uploadUrl = connection.getHeaderField("Location");
    }

    return uploadUrl;
  }

  private UploadStatus requestUploadStatus(String fileUploadUrl, long totalFileSize) throws IOException {
    Map<String, String> headers = new HashMap<String, String>();
    headers.put("Content-Length", "0");

    if (totalFileSize == 0) {
      headers.put("Content-Range", "bytes */*");
    } else {
      headers.put("Content-Range", "bytes */" + totalFileSize);
    }

    HttpURLConnection uploadConnection = null;

    try {
      uploadConnection = openHttpConnection(fileUploadUrl,
          HTTP_PUT,
          true,
          false,
          headers);
      // Opening and closing the output stream sends the empty body before the response code is
      // read.
      OutputStream outputStream = uploadConnection.getOutputStream();
      outputStream.close();

      int uploadStatusCode = uploadConnection.getResponseCode();

      switch (uploadStatusCode) {
        // File already uploaded
        case HttpURLConnection.HTTP_OK:
          // 200 means the server holds the whole file, so the status is done and uploadFile sends
          // nothing.
          return new UploadStatus(totalFileSize, totalFileSize);

        // Uploaded range
        case 308:
          // A header such as "bytes=0-4095" splits on "-" into "bytes=0" and "4095", so 4096 bytes
          // are held; without the header, nothing is held.
          String uploadRange = uploadConnection.getHeaderField("Range");

          if (uploadRange == null || uploadRange.trim().length() <= 0) {
            return new UploadStatus(0, totalFileSize);
          } else {
            String[] uploadRangeValues = uploadRange.split("-");
            // The range is inclusive, so the number after the dash is the last byte held and the
            // count is one more.
            return new UploadStatus(Long.parseLong(uploadRangeValues[1]) + 1, totalFileSize);
          }

        // Any other status code is an error
        default:
          return null;
      }
    } finally {
      // The connection is disconnected on every return path, including the early returns inside
      // the switch.
      if (uploadConnection != null) {
        uploadConnection.disconnect();
      }
    }
  }

  private boolean uploadFile(File fileToUpload,
      String fileUploadUrl,
      UploadStatus uploadStatus,
      OnByteSentListener onByteSentListener) throws IOException {
    boolean hasUploadFinished = false;

    // Done means uploaded equals total, which includes an empty file at 0 of 0.
    if (uploadStatus.isDone()) {
      hasUploadFinished = true;
    } else {
      Map<String, String> headers = new HashMap<String, String>();
      // For example, a 10000-byte file with 4096 bytes held sends Content-Length 5904 and
      // Content-Range "bytes 4096-9999/10000".
      headers.put("Content-Length", String.valueOf(uploadStatus.getContentLength()));
      headers.put("Content-Range", uploadStatus.getRangeStringValue());

      HttpURLConnection fileUploadConnection = openHttpConnection(fileUploadUrl,
          HTTP_PUT,
          true,
          true,
          headers);

      Log.d(TAG, String.format("[%s] Uploading file [%s] to [%s]",
          mUploadMetadata.getUploadManagerId(),
          fileToUpload.getAbsolutePath(),
          fileUploadUrl));
      Log.d(TAG, String.format("[%s] Upload status [uploaded=%d, remaining=%d, total=%d]",
          mUploadMetadata.getUploadManagerId(),
          mUploadedBytes,
          uploadStatus.getContentLength(),
          mTotalBytes));

      InputStream inputStream = null;
      OutputStream outputStream = null;
      try {
        inputStream = new FileInputStream(fileToUpload);
        outputStream = new BufferedOutputStream(fileUploadConnection.getOutputStream());
        // Moves past the bytes the server already has so the body starts at the lower bound of the
        // range.
        inputStream.skip(mUploadedBytes);

        byte[] buffer = new byte[8192];
        int count = -1;
        // Each read of up to 8 KB is written, added to mUploadedBytes and reported, so progress
        // advances once per chunk.
        while ((count = inputStream.read(buffer)) != -1) {
          outputStream.write(buffer, 0, count);
          mUploadedBytes += count;

          onByteSentListener.onTransferredBytesCountChanged(mUploadedBytes);
        }

        Log.d(TAG, "[%s] Flushing output stream");
        outputStream.flush();
      } catch (Exception ex) {
        Log.e(TAG, "Error uploading file", ex);
        // A stream error returns false without reading the response code; the finally block still
        // closes both streams.
        return false;
      } finally {
        Log.d(TAG, "[%s] Closing streams");

        if (inputStream != null) {
          inputStream.close();
        }

        if (outputStream != null) {
          outputStream.close();
        }
      }

      // The response is read after the body stream is closed, and any 2xx status counts as
      // finished.
      int finalStatus = fileUploadConnection.getResponseCode();
      Log.d(TAG, String.format("[%s] Status code [%d]", mUploadMetadata.getUploadManagerId(), finalStatus));

      hasUploadFinished = finalStatus >= 200 && finalStatus < 300;
    }

    return hasUploadFinished;
  }

  /**
   * Sends the whole metadata object as JSON. On 200 it reads the body's "hash", fills in the hash
   * and storage file, and posts the completed event. Any other status returns false.
   */
  private boolean confirmUploadSuccess() throws Exception {
    String jsonMetadata = mJsonMapper.writeValueAsString(mUploadMetadata);
    // The length counts UTF-8 bytes rather than characters, so a one-character "é" counts as 2.
    long dataLength = jsonMetadata.getBytes("UTF-8").length;

    Log.d(TAG, String.format("[%s] Sending metadata", mUploadMetadata.getUploadManagerId()));
    Log.d(TAG, jsonMetadata);

    BufferedReader in = null;
    BufferedOutputStream out = null;

    Map<String, String> headers = new HashMap<String, String>();
    headers.put("Content-Type", "application/json; charset=utf8");
    headers.put("Content-Length", String.valueOf(dataLength));
    try {
      HttpURLConnection uploadDoneConnection = openHttpConnection(sApiBaseUrl + API_UPLOAD_DONE,
          HTTP_POST,
          true,
          true,
          headers);

      uploadDoneConnection.connect();
      out = new BufferedOutputStream(uploadDoneConnection.getOutputStream());
      out.write(jsonMetadata.getBytes("UTF-8"));
      out.flush();

      int status = uploadDoneConnection.getResponseCode();
      Log.d(TAG, String.format("[%s] Status code [%d]", mUploadMetadata.getUploadManagerId(), status));

      switch (status) {
        case HttpURLConnection.HTTP_OK:
          in = new BufferedReader(new InputStreamReader(uploadDoneConnection.getInputStream()));
          StringBuffer result = new StringBuffer();

          String line = "";
          while ((line = in.readLine()) != null) {
            result.append(line);
          }

          // getString throws if "hash" is absent, and the exception reaches doInBackground, which
          // then returns false.
          JSONObject jsonResult = new JSONObject(result.toString());
          String hashValue = jsonResult.getString("hash");
          String s3file = String.format("https://storage.googleapis.com/360.media.videoservice.example/%s.mp4", hashValue);
          // Null or "video" media gets a fixed storage address built from the hash, e.g. hash
          // "abc" ends in "/abc.mp4"; other media keep the local file path.
          if (mUploadMetadata.getMedia() == null || mUploadMetadata.getMedia().equals("video")) {
            mUploadMetadata.setS3file(s3file);
          } else {
            mUploadMetadata.setS3file(mUploadMetadata.getFilePath());
          }
          mUploadMetadata.setHash(hashValue);

          // Posted here on the worker thread, before onPostExecute posts the plugin SUCCESS event.
          EventBus.post(new OnUploadTaskCompleted(mUploadMetadata));
          return true;

        default:
          // Any status other than 200, including other 2xx codes, counts as a failed confirmation.
          return false;
      }
    } finally {
      if (out != null) {
        out.close();
      }

      if (in != null) {
        in.close();
      }
    }
  }

  /**
   * The same as the full overload, with no extra request headers.
   */
  private HttpURLConnection openHttpConnection(String httpUrl, String httpMethod, boolean doOutput, boolean doInput) {
    return openHttpConnection(httpUrl, httpMethod, doOutput, doInput, null);
  }

  /**
   * Any exception while building the connection is logged, the connection is disconnected if it
   * exists, and null is returned.
   */
  private HttpURLConnection openHttpConnection(String httpUrl,
      String method,
      boolean doOutput,
      boolean doInput,
      Map<String, String> headers) {
    HttpURLConnection connection = null;

    try {
      URL url = new URL(httpUrl);

      Log.d(TAG, String.format("Opening URI [%s]", url.toString()));
      connection = mHttpClient.open(url);
      connection.setRequestMethod(method);
      connection.setDoOutput(doOutput);
      connection.setDoInput(doInput);
      // Caching is off, so each status query and upload goes to the server.
      connection.setUseCaches(false);

      connection.setConnectTimeout(HTTP_TIMEOUT_CONNECT);
      connection.setReadTimeout(HTTP_TIMEOUT_READ);

      if (headers != null) {
        for (String header : headers.keySet()) {
          Log.d(TAG, String.format("Setting header [%s, %s]", header, headers.get(header)));
          connection.setRequestProperty(header, headers.get(header));
        }
      }
    } catch (Exception ex) {
      Log.e(TAG, "Error opening connection", ex);

      if (connection != null) {
        connection.disconnect();
      }

      connection = null;
    }

    return connection;
  }

  /**
   * The field is static, so the new base applies to every task that builds a request afterwards.
   */
  public static void setApiBaseUrl(String apiBaseUrl) {
    sApiBaseUrl = apiBaseUrl;
  }

  public UploadMetadata getUploadMetadata() {
    return mUploadMetadata;
  }

  /**
   * Called on the worker thread after each chunk, with the running total of bytes the server holds
   * plus those sent.
   */
  public static interface OnByteSentListener {
    public void onTransferredBytesCountChanged(long transferredBytes);
  }

  /**
   * Describes the byte range still to send, given bytes held and the file's total size.
   */
  public static class UploadStatus {
    long mBytesUploaded;
    long mBytesTotal;

    public UploadStatus(long bytesUploaded, long bytesTotal) {
      mBytesUploaded = bytesUploaded;
      mBytesTotal = bytesTotal;
    }

    public long getLowerRange() {
      return mBytesUploaded;
    }

    /**
     * The last byte index; an empty file gives -1, but it is then done, so no range is sent.
     */
    public long getUpperRange() {
      return mBytesTotal - 1;
    }

    public long getContentLength() {
      return mBytesTotal - mBytesUploaded;
    }

    public long getBytesUploaded() {
      return mBytesUploaded;
    }

    public long getBytesTotal() {
      return mBytesTotal;
    }

    /**
     * For example, 4096 uploaded of 10000 gives "bytes 4096-9999/10000".
     */
    public String getRangeStringValue() {
      return String.format("bytes %d-%d/%d", getLowerRange(), getUpperRange(), getBytesTotal());
    }

    public boolean isDone() {
      return mBytesUploaded == mBytesTotal;
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder("UploadStatus{");
      sb.append("lowerRange=").append(getLowerRange());
      sb.append(", upperRange=").append(getUpperRange());
      sb.append(", contentLength=").append(getContentLength());
      sb.append(", bytesUploaded=").append(getBytesUploaded());
      sb.append(", bytesTotal=").append(getBytesTotal());
      sb.append(", rangeStringValue='").append(getRangeStringValue()).append('\'');
      sb.append(", done=").append(isDone());
      sb.append('}');
      return sb.toString();
    }
  }

}
