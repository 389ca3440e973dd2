// Stand-in for the YOC ad SDK's YocAdViewContainer, written for this project: an empty view.
package com.yoc.sdk.adview;

import android.content.Context;
import android.view.View;

public class YocAdViewContainer extends View {
  public YocAdViewContainer(Context context) { super(context); }
}
