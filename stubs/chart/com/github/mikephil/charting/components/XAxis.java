// Stand-in for MPAndroidChart (not served here): only what a14_graph calls; it holds the data it is given and draws it plainly.
package com.github.mikephil.charting.components;

/** The x axis. */
public class XAxis extends AxisBase {

    public enum XAxisPosition { TOP_INSIDE }

    /**
     * Ignored when drawing; MPAndroidChart defaults to TOP.
     */
    private XAxisPosition position = XAxisPosition.TOP_INSIDE;

    public void setPosition(XAxisPosition position) { this.position = position; }
}
