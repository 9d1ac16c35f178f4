// Stand-in for MPAndroidChart (not served here): only what a14_graph calls; it holds the data it is given and draws it plainly.
package com.github.mikephil.charting.data;

/** The data of a CombinedChart; this stand-in holds line data only. */
public class CombinedData {

    private LineData lineData;

    public void setData(LineData data) { lineData = data; }

    public LineData getLineData() { return lineData; }
}
