package com.norvavo.android.common;

import android.content.Context;

import com.norvavo.android.R;

import com.google.inject.Inject;

/**
 * Properties of this build of the SDK, read from its resources.
 */
public class SdkProperties {
  private final Context context;

  @Inject
  public SdkProperties(Context context) {
    this.context = context;
  }

  /**
   * The build variant from the applause_default_variant string; "MARKET" makes the injector hand
   * out the market client whatever the configured mode.
   */
  public String getVariant() {
    return context.getString(R.string.applause_default_variant);
  }
}
