// Stand-in for MPAndroidChart (not served here): only what a14_graph calls; it holds the data it is given and draws it plainly.
package com.github.mikephil.charting.components;

/** The chart's description text; this stand-in draws none. */
public class Description {

    /**
     * Ignored here, where MPAndroidChart draws the description when enabled.
     */
    private boolean enabled = true;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
