package com.norvavo.android.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;

/**
 * The credentials of the last tester who logged in, kept in the application's private
 * preferences so later launches and packet uploads can use them.
 */
public class AuthStorage {
    static final String PREFERENCES = "ApplauseAuth";
    static final String USERNAME_KEY = "username";
    static final String PASSWORD_KEY = "password";

    private final SharedPreferences preferences;

    @Inject
    public AuthStorage(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Null while no credentials are stored.
     */
    public String getUsername() {
        return preferences.getString(USERNAME_KEY, null);
    }

    /**
     * Null while no credentials are stored.
     */
    public String getPassword() {
        return preferences.getString(PASSWORD_KEY, null);
    }

    /**
     * Stores both values at once, replacing what was stored.
     */
    public void setAuth(String email, String password) {
        preferences.edit()
                .putString(USERNAME_KEY, email)
                .putString(PASSWORD_KEY, password)
                .commit();
    }

    /**
     * Forgets the stored credentials.
     */
    public void clean() {
        preferences.edit()
                .remove(USERNAME_KEY)
                .remove(PASSWORD_KEY)
                .commit();
    }
}
