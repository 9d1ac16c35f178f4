// Stand-in for MPAndroidChart (not served here): only what a14_graph calls; it holds the data it is given and draws it plainly.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

/** What the chart reads from a line data set to draw it. */
public interface ILineDataSet {

    int getEntryCount();

    Entry getEntryForIndex(int index);

    String getLabel();

    int getColor();

    float getLineWidth();
}
