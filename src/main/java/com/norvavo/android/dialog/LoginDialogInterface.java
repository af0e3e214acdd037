package com.norvavo.android.dialog;

/**
 * What a login form hands the entered credentials to. The login dialogs implement it; the views
 * inside them call it.
 */
public interface LoginDialogInterface {
    void login(CharSequence username, CharSequence password);
}
