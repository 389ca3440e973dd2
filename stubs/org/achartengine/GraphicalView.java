// Stand-in for AChartEngine's GraphicalView, written for this project: draws each series as a
// polyline in its renderer's colour, mapped from the renderer's axis ranges onto the view.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalView extends View {
  private final XYMultipleSeriesDataset dataset;
  private final XYMultipleSeriesRenderer renderer;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
    super(context);
    this.dataset = dataset;
    this.renderer = renderer;
    paint.setStyle(Paint.Style.STROKE);
  }

  public XYMultipleSeriesDataset getDataset() { return dataset; }

  public XYMultipleSeriesRenderer getRenderer() { return renderer; }

  /**
   * Draws only bare polylines across the whole view. AChartEngine also draws axes, labels, grid
   * and legend inside the renderer's margins, which this stub ignores.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    double xMin = renderer.getXAxisMin(), xSpan = renderer.getXAxisMax() - xMin;
    double yMin = renderer.getYAxisMin(), ySpan = renderer.getYAxisMax() - yMin;
    if (xSpan <= 0 || ySpan <= 0) return;
    int w = getWidth(), h = getHeight();
    int n = Math.min(dataset.getSeriesCount(), renderer.getSeriesRendererCount());
    for (int s = 0; s < n; s++) {
      XYSeries series = dataset.getSeriesAt(s);
      XYSeriesRenderer r = renderer.getSeriesRendererAt(s);
      paint.setColor(r.getColor());
      paint.setStrokeWidth(r.getLineWidth());
      float px = 0, py = 0;
      for (int i = 0; i < series.getItemCount(); i++) {
        float x = (float) ((series.getX(i) - xMin) / xSpan * w);
        float y = (float) (h - (series.getY(i) - yMin) / ySpan * h);
        if (i > 0) canvas.drawLine(px, py, x, y, paint);
        px = x;
        py = y;
      }
    }
  }
}
