// Stand-in for AChartEngine's ChartFactory, written for this project. The smoothness is not
// applied: series are drawn as straight polylines.
package org.achartengine;

import android.content.Context;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public final class ChartFactory {
  private ChartFactory() {}

  public static GraphicalView getCubeLineChartView(Context context, XYMultipleSeriesDataset dataset,
      XYMultipleSeriesRenderer renderer, float smoothness) {
    // There is no series-count check here; AChartEngine throws IllegalArgumentException when the
    // dataset and renderer counts differ.
    return new GraphicalView(context, dataset, renderer);
  }
}
