package com.norvavo.android.protocol.identify;

import com.norvavo.android.common.User;
import com.norvavo.android.protocol.JsonUtils;
import com.norvavo.android.protocol.login.LoginResponse;
import com.norvavo.android.protocol.model.SplashMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The service's answer to identify: its status for this application and device, the users that
 * may log in quickly on this device, and the splash message.
 */
public class IdentifyResponse {
    private final LoginResponse.Status status;
    private final List<User> users;
    private final SplashMessage splashMessage;

    public IdentifyResponse(LoginResponse.Status status, List<User> users, SplashMessage splashMessage) {
        this.status = status;
        this.users = users;
        this.splashMessage = splashMessage;
    }

    /**
     * A missing status reads as UNKNOWN, missing users as none, and a missing splash message as
     * an empty one, which shows nothing. Users without an email are left out.
     */
    public static IdentifyResponse fromJson(JSONObject root) {
        LoginResponse.Status status = LoginResponse.Status.fromString(root.optString("status", ""));
        List<User> users = new ArrayList<User>();
        JSONArray jsonUsers = root.optJSONArray("users");
        if (jsonUsers != null) {
            for (int i = 0; i < jsonUsers.length(); i++) {
                JSONObject jsonUser = jsonUsers.optJSONObject(i);
                String email = jsonUser != null ? jsonUser.optString("email", "") : "";
                if (email.length() > 0) {
                    users.add(new User(email));
                }
            }
        }
        SplashMessage splashMessage = SplashMessage.fromJSONObject(root.optJSONObject("splash_message"));
        return new IdentifyResponse(status, users, splashMessage);
    }

    public LoginResponse.Status getStatus() {
        return status;
    }

    public List<User> getUsers() {
        return Collections.unmodifiableList(users);
    }

    public SplashMessage getSplashMessage() {
        return splashMessage;
    }

    /**
     * The same JSON text fromJson reads.
     */
    public String toJson() {
        JSONObject root = new JSONObject();
        JsonUtils.safePut(root, "status", status.name());
        JSONArray jsonUsers = new JSONArray();
        for (User user : users) {
            jsonUsers.put(JsonUtils.safePut(new JSONObject(), "email", user.getEmail()));
        }
        JsonUtils.safePut(root, "users", jsonUsers);
        JsonUtils.safePut(root, "splash_message", splashMessage.toJson());
        return root.toString();
    }

    @Override
    public String toString() {
        return "IdentifyResponse" + toJson();
    }
}
