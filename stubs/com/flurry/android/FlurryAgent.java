/* Stand-in for an analytics service, which is not served: the members this project calls, doing nothing. */
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {
  private FlurryAgent() {
  }

  public static void onStartSession(Context context, String apiKey) {
  }

  public static void onEndSession(Context context) {
  }

  public static void setLogEnabled(boolean enabled) {
  }

  public static void logEvent(String eventName) {
  }

  public static void logEvent(String eventName, Map<String, String> parameters) {
  }

  public static void logEvent(String eventName, Map<String, String> parameters, boolean timed) {
  }

  public static void endTimedEvent(String eventName) {
  }
}
