// Stand-in for AChartEngine's PointStyle, written for this project.
package org.achartengine.chart;

/**
 * AChartEngine's PointStyle also has X, TRIANGLE, SQUARE and DIAMOND.
 */
public enum PointStyle { POINT, CIRCLE }
