// Stand-in for MPAndroidChart (not served here): only what a14_graph calls; it holds the data it is given and draws it plainly.
package com.github.mikephil.charting.components;

/** A y axis. */
public class YAxis extends AxisBase {

    // The zero line is not drawn by this stand-in.
    public void setDrawZeroLine(boolean enabled) {}
}
