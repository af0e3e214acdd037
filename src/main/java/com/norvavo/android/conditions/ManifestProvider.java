/*
 * Answers whether the injected context, or the process calling into it, holds the given
 * permission.
 */
package com.norvavo.android.conditions;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.inject.Inject;

public class ManifestProvider {

    @Inject
    Context context;

    public boolean hasPermission(String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
