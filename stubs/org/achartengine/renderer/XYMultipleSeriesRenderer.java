// Stand-in for AChartEngine's XYMultipleSeriesRenderer, written for this project: keeps what
// is set; only the axis ranges and series renderers are read back (by the chart view).
package org.achartengine.renderer;

import android.graphics.Paint.Align;
import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {
  private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
  private String chartTitle, xTitle, yTitle;
  private float labelsTextSize, legendTextSize, axisTitleTextSize, pointSize, zoomRate;
  private int[] margins;
  private int backgroundColor, marginsColor, axesColor, labelsColor, xLabelsColor, yLabelsColor;
  private boolean applyBackgroundColor, showGrid, zoomButtonsVisible;
  /**
   * Axis limits default to 0 here, so a chart whose ranges are never set draws nothing.
   * AChartEngine instead fits unset limits to the series data.
   */
  private double xAxisMin, xAxisMax, yAxisMin, yAxisMax;
  private double[] panLimits, zoomLimits;
  private int xLabels, yLabels;
  private Align xLabelsAlign, yLabelsAlign;

  public void addSeriesRenderer(XYSeriesRenderer r) { renderers.add(r); }
  public int getSeriesRendererCount() { return renderers.size(); }
  public XYSeriesRenderer getSeriesRendererAt(int index) { return renderers.get(index); }

  public void setChartTitle(String title) { chartTitle = title; }
  public void setXTitle(String title) { xTitle = title; }
  public void setYTitle(String title) { yTitle = title; }
  public void setLabelsTextSize(float size) { labelsTextSize = size; }
  public void setLegendTextSize(float size) { legendTextSize = size; }
  public void setAxisTitleTextSize(float size) { axisTitleTextSize = size; }
  public void setPointSize(float size) { pointSize = size; }
  public void setMargins(int[] margins) { this.margins = margins; }
  public void setBackgroundColor(int color) { backgroundColor = color; }
  public void setApplyBackgroundColor(boolean apply) { applyBackgroundColor = apply; }
  public void setMarginsColor(int color) { marginsColor = color; }
  public void setAxesColor(int color) { axesColor = color; }
  public void setLabelsColor(int color) { labelsColor = color; }
  public void setXLabelsColor(int color) { xLabelsColor = color; }
  /**
   * The scale argument is ignored and only one colour is kept, unlike AChartEngine, which keeps a
   * Y label colour per scale.
   */
  public void setYLabelsColor(int scale, int color) { yLabelsColor = color; }
  public void setXLabels(int count) { xLabels = count; }
  public void setYLabels(int count) { yLabels = count; }
  public void setXLabelsAlign(Align align) { xLabelsAlign = align; }
  public void setYLabelsAlign(Align align) { yLabelsAlign = align; }
  public void setShowGrid(boolean show) { showGrid = show; }
  public void setZoomButtonsVisible(boolean visible) { zoomButtonsVisible = visible; }
  public void setPanLimits(double[] limits) { panLimits = limits; }
  public void setZoomLimits(double[] limits) { zoomLimits = limits; }
  public void setZoomRate(float rate) { zoomRate = rate; }

  public void setXAxisMin(double min) { xAxisMin = min; }
  public void setXAxisMax(double max) { xAxisMax = max; }
  public void setYAxisMin(double min) { yAxisMin = min; }
  public void setYAxisMax(double max) { yAxisMax = max; }
  public double getXAxisMin() { return xAxisMin; }
  public double getXAxisMax() { return xAxisMax; }
  public double getYAxisMin() { return yAxisMin; }
  public double getYAxisMax() { return yAxisMax; }
}
