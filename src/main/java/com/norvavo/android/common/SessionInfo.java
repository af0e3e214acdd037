/*
 * Holds a session's initial condition, session key, bootstrap data and test cycle, and persists
 * them as one JSON object in a file. readFromFile parses the file through fromJSONObject, and
 * writeToFile overwrites it with toJson. Both use the same four key constants, so those names are
 * the storage format. isLocal reports keys that begin with the prefix added by
 * generateLocalSessionKey.
 */
package com.norvavo.android.common;

import android.text.TextUtils;

import com.norvavo.android.log.LibLog;
import com.norvavo.android.protocol.model.Bootstrap;
import com.norvavo.android.session.TestCycle;
import com.norvavo.android.util.Files;
import com.norvavo.android.util.Strings;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents session info stored in a JSON file.
 */
public class SessionInfo {
  private static final String TAG = SessionInfo.class.getSimpleName();

  public static final String DEFAULT_INITIALCONDITION = "";
  private static final String SESSION_LOCAL_PREFIX = "$local$";

  public static final String BOOTSTRAP_KEY = "bootstrap";
  public static final String INITIALCONDITION_KEY = "initialCondition";
  public static final String SESSION_KEY = "sessionKey";
  public static final String TEST_CYCLE_KEY = "testCycle";

  private String initialCondition = DEFAULT_INITIALCONDITION;
  private TestCycle testCycle = TestCycle.getDefault();
  private String sessionKey;
  private Bootstrap bootstrap = Bootstrap.getDefault();

  public SessionInfo() {
    this.sessionKey = null;
  }

  public SessionInfo(String initialCondition, String sessionKey, Bootstrap bootstrap, TestCycle testCycle) {
    this.initialCondition = initialCondition;
    this.sessionKey = sessionKey;
    this.bootstrap = bootstrap;
    this.testCycle = testCycle;
  }

  /**
   * Requires a non-null key; the no-argument constructor and getDefault leave it null until
   * setSessionKey is called.
   */
  public boolean isLocal() {
    return sessionKey.startsWith(SESSION_LOCAL_PREFIX);
  }

  public static String generateLocalSessionKey() {
    return SESSION_LOCAL_PREFIX + Strings.randomString();
  }

  public String getInitialCondition() {
    return initialCondition;
  }

  public String getSessionKey() {
    return sessionKey;
  }

  /**
   * Null is rejected with IllegalArgumentException; any other string, including an empty one, is
   * accepted.
   */
  public void setSessionKey(String sessionKey) {
    if (sessionKey == null) throw new IllegalArgumentException("New session key cannot be null");
    this.sessionKey = sessionKey;
  }

  public Bootstrap getBootstrap() {
    return bootstrap;
  }

  public TestCycle getTestCycle() {
    return testCycle;
  }

  public void setTestCycle(TestCycle testCycle) {
    this.testCycle = testCycle;
  }

  /**
   * Missing string keys become empty strings through optString, so a stored session without a key
   * reads back as "" rather than null. Absent bootstrap or test cycle objects are passed on as
   * null to their own parsers.
   */
  public static SessionInfo fromJSONObject(JSONObject jsonSessionInfo) {
    String initialCondition = jsonSessionInfo.optString(INITIALCONDITION_KEY);
    String sessionKey = jsonSessionInfo.optString(SESSION_KEY);
    Bootstrap bootstrap = Bootstrap.fromJSONObject(jsonSessionInfo.optJSONObject(BOOTSTRAP_KEY));
    TestCycle testCycle = TestCycle.fromJson(jsonSessionInfo.optJSONObject(TEST_CYCLE_KEY));
    return new SessionInfo(initialCondition, sessionKey, bootstrap, testCycle);
  }

  /**
   * org.json's put drops a key whose value is null, so a null session key or initial condition is
   * absent from the output. A JSONException is swallowed, and whatever was put before it is
   * returned.
   */
  public JSONObject toJson() {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put(INITIALCONDITION_KEY, this.initialCondition);
      jsonObject.put(SESSION_KEY, this.sessionKey);
      jsonObject.put(BOOTSTRAP_KEY, this.bootstrap.toJson());
      jsonObject.put(TEST_CYCLE_KEY, this.testCycle.toJson());
    } catch(JSONException e) {}
    return jsonObject;
  }

  /**
   * A null or empty file content and unparsable JSON both fall back to getDefault.
   */
  public static SessionInfo readFromFile(File file) {
    String sessionInfoString = Files.readFile(file, 0L);
    SessionInfo info;
    if (TextUtils.isEmpty(sessionInfoString)) {
      info = getDefault();
    } else {
      try {
        JSONObject jsonObject = new JSONObject(sessionInfoString);
        info = SessionInfo.fromJSONObject(jsonObject);
      } catch(JSONException e) {
        // Invalid stored JSON falls back to the default session info.
        info = getDefault();
      }
    }
    return info;
  }

  public static SessionInfo getDefault() {
    return new SessionInfo(DEFAULT_INITIALCONDITION, null, Bootstrap.getDefault(), TestCycle.getDefault());
  }

  /**
   * Replaces the whole file rather than appending. The writer is closed in finally even if the
   * write fails. An IOException is only logged, so callers cannot tell whether the write
   * succeeded.
   */
  public void writeToFile(File file) {
    try {
      FileWriter fw = new FileWriter(file, false);
      try {
        fw.write(toJson().toString());
      } finally {
        fw.close();
      }
    } catch(IOException e) {
      LibLog.e(TAG, "Could not write session info to file.");
    }
  }

  /**
   * Two instances are equal only when all four fields match, and two nulls count as a match.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    SessionInfo that = (SessionInfo) o;

    if (bootstrap != null ? !bootstrap.equals(that.bootstrap) : that.bootstrap != null) return false;
    if (initialCondition != null ? !initialCondition.equals(that.initialCondition) : that.initialCondition != null)
      return false;
    if (sessionKey != null ? !sessionKey.equals(that.sessionKey) : that.sessionKey != null) return false;
    if (testCycle != null ? !testCycle.equals(that.testCycle) : that.testCycle != null) return false;

    return true;
  }

  /**
   * Combines the same four fields as equals with the multiply-by-31 scheme, with null counting as
   * 0, so equal instances hash alike.
   */
  @Override
  public int hashCode() {
    int result = initialCondition != null ? initialCondition.hashCode() : 0;
    result = 31 * result + (testCycle != null ? testCycle.hashCode() : 0);
    result = 31 * result + (sessionKey != null ? sessionKey.hashCode() : 0);
    result = 31 * result + (bootstrap != null ? bootstrap.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "SessionInfo{" +
      "initialCondition='" + initialCondition + '\'' +
      ", testCycle=" + testCycle +
      ", sessionKey='" + sessionKey + '\'' +
      ", bootstrap=" + bootstrap +
      '}';
  }

}
