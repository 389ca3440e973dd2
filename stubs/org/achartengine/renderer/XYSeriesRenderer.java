// Stand-in for AChartEngine's XYSeriesRenderer, written for this project: keeps what is set.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
  /**
   * This defaults to 0, which is fully transparent; AChartEngine's default is Color.BLUE.
   */
  private int color;
  private PointStyle pointStyle = PointStyle.POINT;
  private float lineWidth = 1;

  public void setColor(int color) { this.color = color; }
  public int getColor() { return color; }
  public void setPointStyle(PointStyle style) { pointStyle = style; }
  public void setLineWidth(float width) { lineWidth = width; }
  public float getLineWidth() { return lineWidth; }
}
