// Stands in for the indicator-seek-bar library's SeekParams.
package com.warkiz.widget;

public class SeekParams {

    public int progress;
}
