/*
 * Base for device conditions, each of which holds a required Context, and the place where the
 * combined initial-condition JSON is assembled. getFullCondition creates each condition and
 * collects its toJson output under a fixed key. Screen and power entries are added only when the
 * configuration is in QA mode.
 */
package com.norvavo.android.conditions;

import android.content.Context;

import com.norvavo.android.Applause;
import com.norvavo.android.common.Tree;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.protocol.JsonUtils;

import org.json.JSONObject;

/**
 * Base class for a Condition. Subclasses implement the behavior to gather information, then serialize that information
 * to JSON.
 */
public abstract class Condition {
  private Context context;

  public Context getContext() {
    return this.context;
  }

  public Condition(Context context) {
    if (context == null) throw new IllegalArgumentException("Context must not be null");
    this.context = context;
  }

  /**
   * Throws for a null context before any condition is built.
   */
  public static JSONObject getFullCondition(Context context) {
    if (context == null) {
      throw new IllegalArgumentException("Context must not be null.");
    }

    Configuration configuration = AppInjector.getInstance(Configuration.class);

    JSONObject initialCondition = new JSONObject();

    LocationCondition locationCondition = new LocationCondition(context);
    // The location fills its JSON while building its tree.
    locationCondition.asTree();
    JsonUtils.safePut(initialCondition, "location", locationCondition.toJson());
    JsonUtils.safePut(initialCondition, "networking", new NetworkingCondition(context).toJson());
    JsonUtils.safePut(initialCondition, "telephony", new TelephonyCondition(context).toJson());
    JsonUtils.safePut(initialCondition, "system", new SystemCondition(context).toJson());
    // BuildCondition comes from the injector instead of new. Its constructor updates stored launch
    // data, so how often that runs depends on the injector's binding.
    JsonUtils.safePut(initialCondition, "build", AppInjector.getInstance(BuildCondition.class).toJson());

    // Screen and power are acquired explicitly before toJson, unlike the conditions above.
    if (configuration.mode == Applause.Mode.QA) {
      ScreenCondition screenCondition = new ScreenCondition(context);
      screenCondition.acquire();
      JsonUtils.safePut(initialCondition, "screen", screenCondition.toJson());

      PowerCondition powerCondition = new PowerCondition(context);
      powerCondition.acquire();
      JsonUtils.safePut(initialCondition, "power", powerCondition.toJson());
    }

    return initialCondition;
  }

  /*
  * Abstract method that returns a Tree as the condition info can be complex
  * */
  public abstract Tree asTree();
}
