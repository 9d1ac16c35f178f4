// Stand-in for MPAndroidChart (not served here): only what a14_graph calls; it holds the data it is given and draws it plainly.
package com.github.mikephil.charting.components;

/** A horizontal line at a value of the axis it is added to, with a label. */
public class LimitLine {

    public enum LimitLabelPosition { LEFT_TOP, RIGHT_TOP, RIGHT_BOTTOM }

    private final float limit;
    /**
     * Never drawn, unlike MPAndroidChart's limit label.
     */
    private final String label;
    /**
     * Default 2, used as raw pixels; MPAndroidChart defaults to 4 and converts dp to pixels.
     */
    private float lineWidth = 2f;
    private int lineColor = 0xffed5b5b;
    private int textColor;
    private float textSize;
    private LimitLabelPosition labelPosition = LimitLabelPosition.RIGHT_TOP;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public float getLimit() { return limit; }

    public String getLabel() { return label; }

    public void setLineWidth(float width) { lineWidth = width; }

    public float getLineWidth() { return lineWidth; }

    public void setLineColor(int color) { lineColor = color; }

    public int getLineColor() { return lineColor; }

    public void setTextColor(int color) { textColor = color; }

    public void setTextSize(float size) { textSize = size; }

    public void setLabelPosition(LimitLabelPosition position) { labelPosition = position; }

    // Drawn solid by this stand-in.
    public void enableDashedLine(float lineLength, float spaceLength, float phase) {}
}
