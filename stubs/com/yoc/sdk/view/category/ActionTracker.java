// Stand-in for the YOC ad SDK's ActionTracker callback interface, written for this project.
package com.yoc.sdk.view.category;

import com.yoc.sdk.YocAdManager;

public interface ActionTracker {
  void onAdLoadingFailed(YocAdManager manager, String message, boolean isFinal);
  void onAdLoadingFinished(YocAdManager manager, String message);
  void onAdLoadingStarted(YocAdManager manager);
  void onAdRequestStarted(YocAdManager manager);
  void onAdResponseReceived(YocAdManager manager, String message);
}
