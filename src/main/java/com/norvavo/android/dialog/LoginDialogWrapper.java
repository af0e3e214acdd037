package com.norvavo.android.dialog;

import com.norvavo.android.config.Configuration;
import com.norvavo.android.protocol.identify.IdentifyResponse;

import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * Picks the login dialog for an identify response: the quick login list when the service offers
 * users for this device, otherwise the password form. A beta build always asks for its passcode.
 */
public class LoginDialogWrapper {

    @Inject Configuration configuration;
    @Inject Provider<QuickLoginDialog> quickLoginDialogProvider;
    @Inject Provider<PasswordLoginDialog> passwordLoginDialogProvider;

    public void show(IdentifyResponse identifyResponse) {
        // A new dialog for each call, built when it is shown.
        LoginDialog dialog;
        if (!configuration.betaEnabled && !identifyResponse.getUsers().isEmpty()) {
            dialog = quickLoginDialogProvider.get();
        } else {
            dialog = passwordLoginDialogProvider.get();
        }
        dialog.setIdentifyResponse(identifyResponse);
        dialog.show();
    }
}
