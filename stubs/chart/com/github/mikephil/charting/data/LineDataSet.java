// Stand-in for MPAndroidChart (not served here): only what a14_graph calls; it holds the data it is given and draws it plainly.
package com.github.mikephil.charting.data;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/** A labelled series of entries drawn as one line. */
public class LineDataSet implements ILineDataSet {

    public enum Mode { CUBIC_BEZIER }

    private final List<Entry> entries;
    /**
     * Shown nowhere, where MPAndroidChart puts it in the legend.
     */
    private final String label;
    private int color = 0xff8ceaff;
    /**
     * Default 1, used as raw pixels; MPAndroidChart defaults to 2.5 and converts dp to pixels.
     */
    private float lineWidth = 1f;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    @Override public int getEntryCount() { return entries.size(); }

    @Override public Entry getEntryForIndex(int index) { return entries.get(index); }

    @Override public String getLabel() { return label; }

    @Override public int getColor() { return color; }

    @Override public float getLineWidth() { return lineWidth; }

    public void setColor(int color) { this.color = color; }

    public void setLineWidth(float width) { lineWidth = width; }

    // Drawn as straight lines without circles, fill, values or legend forms by this stand-in.
    public void setMode(Mode mode) {}

    public void setCubicIntensity(float intensity) {}

    public void setDrawCircles(boolean enabled) {}

    public void setDrawIcons(boolean enabled) {}

    public void setCircleColor(int color) {}

    public void setCircleRadius(float radius) {}

    public void setDrawCircleHole(boolean enabled) {}

    public void setValueTextSize(float size) {}

    public void setDrawFilled(boolean enabled) {}

    public void setFillAlpha(int alpha) {}

    public void setFillColor(int color) {}

    public void setFormLineWidth(float width) {}

    public void setFormLineDashEffect(DashPathEffect effect) {}

    public void setFormSize(float size) {}
}
