// Stand-in for MPAndroidChart (not served here): only what a14_graph calls; it holds the data it is given and draws it plainly.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

/** What both axes hold: range, limit lines, label settings. */
public class AxisBase {

    private final List<LimitLine> limitLines = new ArrayList<>();
    private float axisMinimum;
    private float axisMaximum;
    private boolean customMinimum;
    private boolean customMaximum;
    /**
     * Stored only; MPAndroidChart uses it as the least step between axis labels.
     */
    private float granularity = 1f;
    private IAxisValueFormatter valueFormatter;
    private boolean enabled = true;
    private int textColor = Color.BLACK;
    private float textSize = 10f;

    public void addLimitLine(LimitLine line) { limitLines.add(line); }

    public void removeAllLimitLines() { limitLines.clear(); }

    public List<LimitLine> getLimitLines() { return limitLines; }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
        customMinimum = true;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
        customMaximum = true;
    }

    public float getAxisMinimum() { return axisMinimum; }

    public float getAxisMaximum() { return axisMaximum; }

    public boolean isAxisMinimumCustom() { return customMinimum; }

    public boolean isAxisMaximumCustom() { return customMaximum; }

    public void setGranularity(float granularity) { this.granularity = granularity; }

    public float getGranularity() { return granularity; }

    public void setValueFormatter(IAxisValueFormatter formatter) { valueFormatter = formatter; }

    public IAxisValueFormatter getValueFormatter() { return valueFormatter; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isEnabled() { return enabled; }

    public void setTextColor(int color) { textColor = color; }

    public int getTextColor() { return textColor; }

    /**
     * Kept as given, in dp, where MPAndroidChart clamps it to 6 to 24 and stores pixels.
     */
    public void setTextSize(float size) { textSize = size; }

    public float getTextSize() { return textSize; }

    // Grid, axis line, label centring and limit-line layering are not drawn by this stand-in.
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {}

    public void setDrawAxisLine(boolean enabled) {}

    public void setDrawGridLines(boolean enabled) {}

    public void setCenterAxisLabels(boolean enabled) {}

    public void setDrawLimitLinesBehindData(boolean enabled) {}
}
