// Stand-in for the YOC ad SDK's AdSize, written for this project.
package com.yoc.sdk.util;

public enum AdSize { BANNER_INTERSTITIAL }
