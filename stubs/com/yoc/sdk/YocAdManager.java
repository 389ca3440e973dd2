// Stand-in for the YOC ad SDK's YocAdManager, written for this project: fetches no ads and
// calls no callbacks; it only hands out an empty container view.
package com.yoc.sdk;

import android.content.Context;
import com.yoc.sdk.adview.YocAdViewContainer;
import com.yoc.sdk.util.AdSize;
import com.yoc.sdk.view.category.ActionTracker;

public class YocAdManager {
  private final YocAdViewContainer container;

  public YocAdManager(Context context, String tag, AdSize size, ActionTracker tracker) {
    container = new YocAdViewContainer(context);
  }

  public YocAdViewContainer getYocAdViewContainer() { return container; }

  public void pause() {}

  public void stop() {}
}
