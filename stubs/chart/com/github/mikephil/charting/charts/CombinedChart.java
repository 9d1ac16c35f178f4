// Stand-in for MPAndroidChart (not served here): only what a14_graph calls; it holds the data it is given and draws it plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/** A chart of line data sets over the left axis, with that axis' limit lines as horizontal lines. */
public class CombinedChart extends View {

    /** The order in which kinds of data are drawn; this stand-in draws lines only. */
    public enum DrawOrder { BAR, LINE }

    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CombinedData data;

    public CombinedChart(Context context) {
        super(context);
    }

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CombinedChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Description getDescription() { return description; }

    public XAxis getXAxis() { return xAxis; }

    public YAxis getAxisLeft() { return axisLeft; }

    public YAxis getAxisRight() { return axisRight; }

    public CombinedData getData() { return data; }

    /**
     * Only stores the data and repaints; MPAndroidChart also recalculates min, max and offsets
     * here.
     */
    public void setData(CombinedData data) {
        this.data = data;
        invalidate();
    }

    // Background grid, touch, drag, zoom, draw order and animation are not modelled: the data is drawn at once.
    public void setDrawGridBackground(boolean enabled) {}

    public void setTouchEnabled(boolean enabled) {}

    public void setDragEnabled(boolean enabled) {}

    public void setScaleEnabled(boolean enabled) {}

    public void setPinchZoom(boolean enabled) {}

    public void setDrawOrder(DrawOrder[] order) {}

    public void animateX(int durationMillis) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Leaves the view blank, where MPAndroidChart draws its no-data text instead.
        if (data == null || data.getLineData() == null) return;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getLineData().getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        if (minX > maxX) return;
        // Without custom bounds the bare data range is used, where MPAndroidChart adds 10%
        // spacing; x-axis bounds and the right axis are never read here.
        if (axisLeft.isAxisMinimumCustom()) minY = axisLeft.getAxisMinimum();
        if (axisLeft.isAxisMaximumCustom()) maxY = axisLeft.getAxisMaximum();
        float w = getWidth(), h = getHeight();
        float spanX = maxX > minX ? maxX - minX : 1f, spanY = maxY > minY ? maxY - minY : 1f;
        paint.setStyle(Paint.Style.STROKE);
        for (LimitLine l : axisLeft.getLimitLines()) {
            float y = h - (l.getLimit() - minY) / spanY * h;
            paint.setColor(l.getLineColor());
            paint.setStrokeWidth(l.getLineWidth());
            canvas.drawLine(0, y, w, y, paint);
        }
        for (ILineDataSet set : data.getLineData().getDataSets()) {
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth());
            for (int i = 1; i < set.getEntryCount(); i++) {
                Entry a = set.getEntryForIndex(i - 1), b = set.getEntryForIndex(i);
                canvas.drawLine((a.getX() - minX) / spanX * w, h - (a.getY() - minY) / spanY * h,
                        (b.getX() - minX) / spanX * w, h - (b.getY() - minY) / spanY * h, paint);
            }
        }
        // Only the first and last x labels are drawn, at the top, where MPAndroidChart spaces
        // labels along the axis.
        if (xAxis.isEnabled() && xAxis.getValueFormatter() != null) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(xAxis.getTextColor());
            paint.setTextSize(xAxis.getTextSize() * getResources().getDisplayMetrics().density);
            String first = xAxis.getValueFormatter().getFormattedValue(minX, xAxis);
            String last = xAxis.getValueFormatter().getFormattedValue(maxX, xAxis);
            canvas.drawText(first, 0, paint.getTextSize(), paint);
            canvas.drawText(last, w - paint.measureText(last), paint.getTextSize(), paint);
        }
    }
}
