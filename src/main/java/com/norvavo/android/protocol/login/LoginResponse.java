/*
 * Holds the server's reply to a login: a status and, for OK replies, a session key, bootstrap
 * settings and test cycles. fromJson parses the server JSON, while getDefault builds an OK
 * response locally with a generated session key. equals and hashCode cover all four fields.
 */
package com.norvavo.android.protocol.login;

import com.norvavo.android.common.SessionInfo;
import com.norvavo.android.protocol.model.Bootstrap;
import com.norvavo.android.session.TestCycle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LoginResponse {
    public enum Status {
        OK,
        BAD_REQUEST,
        BAD_CREDENTIALS,
        BAD_APPLICATION,
        BAD_MODE,
        BAD_LIBRARY,
        BAD_ENVIRONMENT,
        APPLICATION_INACTIVE,
        TOO_MANY_DEVICES,
        BAD_CONDITION,
        BAD_TIMESTAMP,
        INTERNAL_ERROR,
        UNKNOWN;

        /**
         * Names are matched case-insensitively, so "bad_mode" gives BAD_MODE; null or any
         * unmatched text gives UNKNOWN instead of throwing.
         */
        public static Status fromString(String s) {
            if (s != null) {
                for (Status st : values()) {
                    if (s.equalsIgnoreCase(st.name())) return st;
                }
            }
            return UNKNOWN;
        }
    }

    public Status status;
    /**
     * Set only when status is OK; for any other status this and the two fields below stay null.
     */
    public String sessionKey;
    public Bootstrap bootstrap;
    public List<TestCycle> testCycles;

    public static LoginResponse fromJson(JSONObject root) {
        LoginResponse resp = new LoginResponse();
        // A missing status matches no constant and so becomes UNKNOWN.
        resp.status = Status.fromString(root.optString("status", ""));
        // Only an OK reply is read further; any error status leaves sessionKey, bootstrap and
        // testCycles null.
        if (resp.status == Status.OK) {
            // A missing session key becomes an empty string, not null.
            resp.sessionKey = root.optString("session_key", "");
            // optJSONObject and optJSONArray return null for an absent or wrongly typed key, so in
            // that case these parsers are handed null.
            resp.bootstrap = Bootstrap.fromJSONObject(root.optJSONObject("bootstrap"));
            resp.testCycles = TestCycle.fromJsonArray(root.optJSONArray("ut_test_cycles"));
        }
        return resp;
    }

    /**
     * Used when there is no server reply: status OK, a locally generated session key, default
     * bootstrap settings and an empty, mutable list of cycles.
     */
    public static LoginResponse getDefault() {
        LoginResponse resp = new LoginResponse();
        resp.status = Status.OK;
        resp.sessionKey = SessionInfo.generateLocalSessionKey();
        resp.bootstrap = Bootstrap.getDefault();
        resp.testCycles = new ArrayList<TestCycle>();
        return resp;
    }

    @Override
    public String toString() {
        return "LoginResponse{" +
                "status=" + status +
                ", sessionKey='" + sessionKey + '\'' +
                ", bootstrap=" + bootstrap +
                ", testCycles=" + testCycles +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LoginResponse that = (LoginResponse) o;

        if (bootstrap != null ? !bootstrap.equals(that.bootstrap) : that.bootstrap != null) return false;
        if (sessionKey != null ? !sessionKey.equals(that.sessionKey) : that.sessionKey != null) return false;
        // Enum constants are singletons, so comparing by identity is enough.
        if (status != that.status) return false;
        if (testCycles != null ? !testCycles.equals(that.testCycles) : that.testCycles != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = status != null ? status.hashCode() : 0;
        result = 31 * result + (sessionKey != null ? sessionKey.hashCode() : 0);
        result = 31 * result + (bootstrap != null ? bootstrap.hashCode() : 0);
        result = 31 * result + (testCycles != null ? testCycles.hashCode() : 0);
        return result;
    }
}
