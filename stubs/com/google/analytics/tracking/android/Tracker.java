// Stand-in for Google Analytics v2's Tracker, written for this project: sends nothing.
package com.google.analytics.tracking.android;

public class Tracker {
  public void sendView(String screenName) {}

  public void sendEvent(String category, String action, String label, Long value) {}

  public void sendTiming(String category, long intervalMillis, String name, String label) {}
}
