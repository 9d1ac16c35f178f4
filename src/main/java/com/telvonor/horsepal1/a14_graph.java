/*
 * Shows a zoomable chart of a horse's temperature and humidity readings, taken on the full hour,
 * with comfort-zone limit lines, and lets the user switch between today, yesterday, three-day and
 * seven-day ranges. onCreate shows a progress dialog, starts a two-second network speed test and
 * plots any JSON rows passed in the ITEMS extra; when that extra is empty, a fetch of today's rows
 * is scheduled instead. getCloudData downloads rows with the stored access token and hands them to
 * setupData on the UI thread. setupData fills the series and the running extremes that
 * showChartTemperature and setupChart turn into axes, limit lines and datasets. Back navigation
 * stays blocked until a cloud request has answered or failed.
 */
package com.telvonor.horsepal1;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class a14_graph extends u10_base_activity {
    private Tracker mTracker;

    /**
     * Chart points for temperature and humidity: x is the registration time in epoch milliseconds
     * held as a float, and y is the reading; temperature y is already in the display scale.
     */
    ArrayList<Entry> valuesT;
    ArrayList<Entry> valuesH;
    /**
     * Raw JSON row for each plotted point, added in step with valuesT and valuesH, so index n of
     * all three lists refers to the same registration.
     */
    ArrayList<JSONObject> valuesR;

    CombinedChart mChart;
    JSONArray items;
    /**
     * RegistrationDate strings used in the legend labels: fromDate comes from the first row
     * setupData visits, whether plotted or not, and toDate from the last plotted row.
     */
    String fromDate;
    String toDate;
    String horse_id;
    /**
     * Text from the HORSE_RUG_WEIGHT extra, drawn as the label of the line at the bottom of the
     * left axis.
     */
    String rug_type;
    /**
     * ITEMS extra as received; its length decides whether onCreate plots the passed rows directly
     * and whether the speed test callbacks start a cloud fetch.
     */
    String sItems;
    /**
     * The running speed test call, kept in a field so the timeout runnable can cancel it.
     */
    Call speedCall;
    /**
     * Progress dialog; getCloudData shows a new one if this one is no longer showing, and the
     * callbacks of its request cancel it.
     */
    AlertDialog dialog;

    Button a14_btn_today;
    Button a14_btn_yesterday;
    Button a14_btn_3_days;
    Button a14_btn_7_days;
    /**
     * Set only in getCloudData's response and failure callbacks; until then onBackPressed and the
     * home button do nothing.
     */
    boolean canGoBack;

    TextView mTitle;

    /**
     * Comfort limits read from settings, where they are stored in tenths, so a stored 280 becomes
     * 28.0; the temperature pair is converted to Fahrenheit when the scale setting is not "0".
     */
    float fTempLower;
    float fTempUpper;
    float fHumiLower;
    float fHumiUpper;

    /**
     * Running extremes of the raw readings, seeded out of range so the first sample replaces both;
     * the temperature extremes stay in Celsius even when the chart shows Fahrenheit.
     */
    float fTempMinX = 200;
    float fHumiMinX = 200;
    float fTempMaxX = -200;
    float fHumiMaxX = -200;

    Handler speedTimeoutHandler = new Handler();
    /**
     * Cancelling an enqueued OkHttp call makes it report onFailure, so a test that runs past two
     * seconds ends in the failure path.
     */
    Runnable speedTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            speedCall.cancel();
            Log.e("SPEEDTEST", "POOR NETWORK ON TIMEOUT");
        }
    };
    Handler cloudDataHandler = new Handler();
    /**
     * Fallback fetch of today's rows, posted by onCreate when no rows came with the intent.
     */
    Runnable cloudDataRunnable = new Runnable() {
        @Override
        public void run() {
            prepareForCloudData();
        }
    };

    Boolean isPoorNetwork = true;

    /**
     * Times the download of a small file against a two-second limit and marks the network as good
     * only when a successful response arrives within that limit.
     */
    protected void doSpeedTest() {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://sensors.example/apiv2/speed.txt")
                .build();
        // Taken before enqueueing, so queueing, connecting and the full body read all count toward
        // the measured time.
        final long startTime  = System.currentTimeMillis();
        // Armed before the call starts; both callbacks remove it, so a test that has finished is
        // not cancelled later.
        speedTimeoutHandler.postDelayed(speedTimeoutRunnable, 2000);
        speedCall = client.newCall(request);
        speedCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("SPEEDTEST","POOR NETWORK ON FAILURE");
                speedTimeoutHandler.removeCallbacks(speedTimeoutRunnable);
                // A failed or timed-out test starts the fetch too, as onResponse does below: it is
                // what closes the progress dialog and allows back navigation.
                if (sItems.length()>0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            prepareForCloudData();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                speedTimeoutHandler.removeCallbacks(speedTimeoutRunnable);
                // The body is read in full and discarded so the timing below covers the whole
                // download; reading it also closes the response.
                response.body().string();
                if (!response.isSuccessful()) {
                    Log.e("SPEEDTEST","POOR NETWORK ON ERROR");
                } else {
                    long timeTaken = System.currentTimeMillis() - startTime;
                    // Example: a successful answer after 850 ms marks the network good; 2000 ms or
                    // more leaves it poor.
                    if (timeTaken < 2000) {
                        isPoorNetwork = false;
                        Log.e("SPEEDTEST","GOOD NETWORK: "+timeTaken);
                    } else {
                        Log.e("SPEEDTEST","POOR NETWORK: "+timeTaken);
                    }
                }
                // When items came with the intent, any answer from the speed test, good or bad,
                // also starts a fetch of today's cloud data, which replaces the chart. A failed
                // call starts it in onFailure.
                if (sItems.length()>0) {
                    // Clears any pending fallback fetch so that only the fetch posted below runs.
                    cloudDataHandler.removeCallbacks(cloudDataRunnable);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            prepareForCloudData();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.a14_graph);
        Toolbar toolbar = findViewById(R.id.toolbar);

        // Show the dialog.
        View d99 = getLayoutInflater().inflate(R.layout.d99_msg_progress, null);
        TextView d99_lbl_message = d99.findViewById(R.id.d99_lbl_message);
        d99_lbl_message.setText(getResources().getString(R.string.loading_data));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(d99);
        // Kept in the dialog field so getCloudData's callbacks can cancel it; rows passed in ITEMS
        // are plotted while it is still showing.
        dialog = builder.show();
        setSupportActionBar(toolbar);
        // Must run before mTitle.setText below, because this call is what assigns mTitle from the
        // inflated action bar view.
        setToolbarAndTitle();
        // Read before the speed test starts: its callback reads sItems.
        sItems = getIntent().getStringExtra("ITEMS");
        // The test runs in the background while the rest of onCreate reads settings and sets up
        // the chart.
        doSpeedTest();
        a0_app app = (a0_app) getApplication();
        mTracker = app.getDefaultTracker();
        mTracker.setScreenName("Graphs");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // The speed test callbacks reach these lists only through runOnUiThread, which from a
        // background thread queues behind onCreate, so the lists exist by then.
        valuesT = new ArrayList<>();
        valuesH = new ArrayList<>();
        valuesR = new ArrayList<>();
        mTitle.setText(getIntent().getStringExtra("HORSE_NAME"));
        horse_id = getIntent().getStringExtra("HORSE_ID");
        rug_type = getIntent().getStringExtra("HORSE_RUG_WEIGHT");
        // Scale "0" keeps Celsius and any other value converts the limits to Fahrenheit. Example
        // with the defaults: 280 and 320 become 28.0 and 32.0 before any conversion.
        if (appSettings.getString("TemperatureScale","0").equals("0")) {
            String sTempLower = appSettings.getString("TemperatureLowerLimit","280");
            String sTempUpper = appSettings.getString("TemperatureUpperLimit","320");
            fTempLower = Float.parseFloat(sTempLower) / 10;
            fTempUpper = Float.parseFloat(sTempUpper) / 10;
        } else {
            String sTempLower = appSettings.getString("TemperatureLowerLimit","280");
            String sTempUpper = appSettings.getString("TemperatureUpperLimit","320");
            float tempLowerTenths = Float.parseFloat(sTempLower);
            float tempUpperTenths = Float.parseFloat(sTempUpper);
            // The tenth is kept: a stored 285 converts from 28.5.
            fTempLower = u70_utility.celsiusToFahrenheit(tempLowerTenths / 10);
            fTempUpper = u70_utility.celsiusToFahrenheit(tempUpperTenths / 10);
        }
        String sHumiLower = appSettings.getString("HumidityLowerLimit","400");
        String sHumiUpper = appSettings.getString("HumidityUpperLimit","600");
        // Example with the defaults: 400 and 600 become 40.0 and 60.0.
        fHumiLower = Float.parseFloat(sHumiLower) / 10;
        fHumiUpper = Float.parseFloat(sHumiUpper) / 10;
        a14_btn_today = findViewById(R.id.a14_btn_today);
        a14_btn_yesterday = findViewById(R.id.a14_btn_yesterday);
        a14_btn_3_days = findViewById(R.id.a14_btn_3_days);
        a14_btn_7_days = findViewById(R.id.a14_btn_7_days);
        mChart = findViewById(R.id.chart1);
        mChart.setDrawGridBackground(false);
        mChart.getDescription().setEnabled(false);
        mChart.setTouchEnabled(true);
        mChart.setDragEnabled(true);
        mChart.setScaleEnabled(true);
        mChart.setPinchZoom(true);
        mChart.setBackgroundColor(Color.rgb(255,255,255));
        // Bars are listed first so lines draw over them; the data built in setupChart holds only
        // line data.
        mChart.setDrawOrder(new CombinedChart.DrawOrder[]{
                CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE
        });
        mChart.getXAxis().enableGridDashedLine(1f, 1f, 1f);
        // Rows passed with the intent are plotted at once; a malformed string yields an empty
        // array, which ends in the no-data dialog.
        if (sItems.length()>0) {
            try {
                items = new JSONArray(sItems);
            } catch (JSONException e) {
                items = new JSONArray();
            }
            setupData();
        } else {
            // With no rows passed, cloudDataRunnable fetches today's rows after 2.5 seconds.
            cloudDataHandler.postDelayed(cloudDataRunnable, 2500);
        }
    }

    /**
     * Requests a single day, today, by using the same yyyy-MM-dd date, formatted in the device's
     * default locale, as both start and end of the query.
     */
    private void prepareForCloudData() {
        String cloudStartDate,cloudEndDate ;
        Date today = Calendar.getInstance().getTime();
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        cloudStartDate = formatter.format(today);
        cloudEndDate = formatter.format(today);
        final String url = "https://sensors.example/apiv2/GetRegistrations.php?ID="+ horse_id +"&start="+ cloudStartDate +"&end="+ cloudEndDate;
        getCloudData(url);
    }

    /**
     * Rebuilds the three series from items. The extremes are not reset here; they start at 200
     * and -200, as getCloudData seeds them, so that the first sample replaces them.
     */
    private void setupData() {
        int i;
        JSONObject obj;
        float fTemp,fHumi;
        // is_first makes fromDate come from the first row visited, the last element of items, even
        // when that row is not on the full hour.
        boolean is_first = true;
        valuesT.clear();
        valuesH.clear();
        valuesR.clear();
        // Walks items from the last index to the first, so points are added in reverse array
        // order; a row that throws anywhere is skipped with a stack trace and the loop goes on.
        for (i=items.length()-1;i>=0;i--) {
            try {
                obj = items.getJSONObject(i);
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                if (is_first) {
                    fromDate = obj.getString("RegistrationDate");
                    is_first = false;
                }
                String d = obj.getString("RegistrationDate");
                // only full-hour registrations are plotted
                int minutes = Integer.parseInt(d.split("T")[1].split(":")[1]);
                if (minutes==0) {
                    Date date1 = formatter.parse(d);
                    // Epoch milliseconds become the x value; Entry stores x as a float, which is
                    // why the axis formatter rounds back to the hour.
                    long reg_date = date1.getTime();
                    fTemp = (float) obj.getDouble("Temperature");
                    fHumi = (float) obj.getDouble("Humidity");
                    // The extremes track the raw readings before any Fahrenheit conversion;
                    // showChartTemperature converts the temperature pair later.
                    fTempMinX = (fTemp < fTempMinX ? fTemp : fTempMinX);
                    fTempMaxX = (fTemp > fTempMaxX ? fTemp : fTempMaxX);
                    fHumiMinX = (fHumi < fHumiMinX ? fHumi : fHumiMinX);
                    fHumiMaxX = (fHumi > fHumiMaxX ? fHumi : fHumiMaxX);
                    if (appSettings.getString("TemperatureScale","0").equals("0")) {
                        valuesT.add(new Entry(reg_date, fTemp));
                    } else {
                        // The fraction is kept: 21.7 converts to 71.06.
                        valuesT.add(new Entry(reg_date, u70_utility.celsiusToFahrenheit(fTemp)));
                    }
                    valuesH.add(new Entry(reg_date, fHumi));
                    valuesR.add(obj);
                    // Overwritten by each plotted row, so it ends as the last plotted
                    // registration.
                    toDate = obj.getString("RegistrationDate");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Pads each range by a tenth. The max step uses the already lowered min, so the top pad is
        // slightly larger: min 10 and max 20 become 9 and 21.1. With no plotted rows, the seeds
        // give 240 and -244, but showChartTemperature then shows the no-data dialog instead of a
        // chart.
        fTempMinX -= (fTempMaxX-fTempMinX)/10;
        fTempMaxX += (fTempMaxX-fTempMinX)/10;
        fHumiMinX -= (fHumiMaxX-fHumiMinX)/10;
        fHumiMaxX += (fHumiMaxX-fHumiMinX)/10;
        showChartTemperature();
    }

    /**
     * Draws the chart only when at least one full-hour row was plotted; otherwise it shows the
     * no-data error dialog.
     */
    private void showChartTemperature() {
        if (valuesT.size()>0) {
            if (appSettings.getString("TemperatureScale","0").equals("0")) {
                setupChart(fTempMaxX, fTempMinX, fTempUpper, fTempLower, valuesT, getResources().getString(R.string.temperature));
            } else {
                // The Celsius extremes go through the same conversion as the points, while the
                // limits were converted in onCreate, so all four arguments share the plotted
                // scale.
                setupChart(u70_utility.celsiusToFahrenheit(fTempMaxX), u70_utility.celsiusToFahrenheit(fTempMinX), fTempUpper, fTempLower, valuesT, getResources().getString(R.string.temperature));
            }
        } else {
            u70_utility.showErrorDialog(this, getResources().getString(R.string.MSG_NO_DATA)).show();
        }
    }

    /**
     * Replaces the chart's data with the given temperature series and valuesH, sets the left axis
     * range and limit lines, and formats the time axis; the humidity extremes and limits are read
     * from the fields.
     */
    private void setupChart(double maxX,double minX, double upperLimit, double lowerLimit, ArrayList<Entry> valuesT, String labelData) {
        YAxis leftAxis = mChart.getAxisLeft();
        // Clears the lines from any earlier call, so each range change does not stack a further
        // set of limit lines.
        leftAxis.removeAllLimitLines();
        float maxim,minim;
        // The axis top is taken from whichever series peaks higher: that series' maximum or its
        // upper limit, whichever is larger, plus 10. The bottom is taken the same way from the
        // series with the lower minimum, minus 10.
        // maxX and minX are the temperature extremes in the plotted scale.
        if (fHumiMaxX > maxX) {
            // Example: temperature max 25 with upper limit 32 against humidity max 70 with upper
            // limit 60 takes the humidity branch and gives 80.
            if (fHumiMaxX > fHumiUpper) maxim = fHumiMaxX + 10; else maxim = fHumiUpper + 10;
        } else {
            if (maxX > fTempUpper) maxim = (float) maxX + 10; else maxim = fTempUpper + 10;
        }
        if (minX < fHumiMinX) {
            // Example: temperature min 15 against humidity min 35 takes this branch; 15 is below
            // the lower limit 28, so the bottom becomes 5.
            if (minX < fTempLower) minim = (float) minX - 10; else minim = fTempLower - 10;
        } else {
            if (fHumiMinX < fHumiLower) minim = fHumiMinX - 10; else minim = fHumiLower - 10;
        }
        // Temperature comfort band: the upper line is red with its label above it at the right,
        // and the lower line is blue with its label below it; the humidity pair further down
        // follows the same scheme.
        LimitLine ll1 = new LimitLine((float) upperLimit, getResources().getString(R.string.comfort_zone));
        ll1.setLineWidth(1f);
        ll1.enableDashedLine(10f, 10f, 0f);
        ll1.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
        ll1.setTextSize(5f);
        ll1.setTextColor(Color.RED);
        ll1.setLineColor(Color.RED);
        LimitLine ll2 = new LimitLine((float) lowerLimit, getResources().getString(R.string.comfort_zone));
        ll2.setLineWidth(1f);
        ll2.enableDashedLine(10f, 10f, 0f);
        ll2.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        ll2.setTextSize(5f);
        ll2.setTextColor(Color.BLUE);
        ll2.setLineColor(Color.BLUE);
        LimitLine ll4 = new LimitLine(fHumiUpper, getResources().getString(R.string.comfort_zone_humidity));
        ll4.setLineWidth(1f);
        ll4.enableDashedLine(10f, 10f, 0f);
        ll4.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
        ll4.setTextSize(5f);
        ll4.setLineColor(Color.RED);
        ll4.setTextColor(Color.RED);
        mChart.getAxisLeft().addLimitLine(ll4);
        LimitLine ll5 = new LimitLine(fHumiLower, getResources().getString(R.string.comfort_zone_humidity));
        ll5.setLineWidth(1f);
        ll5.enableDashedLine(10f, 10f, 0f);
        ll5.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        ll5.setTextSize(5f);
        ll5.setLineColor(Color.BLUE);
        ll5.setTextColor(Color.BLUE);
        mChart.getAxisLeft().addLimitLine(ll5);
        String rugtype = "Current Rug Type: "+ rug_type;
        // Placed at minim, the very bottom of the axis, and drawn thick and white, so it forms a
        // base band carrying the rug type label at its left.
        LimitLine ll6 = new LimitLine(minim, rugtype);
        ll6.setLineWidth(4f);
        ll6.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        ll6.setTextSize(10f);
        ll6.setLineColor(Color.WHITE);
        mChart.getAxisLeft().addLimitLine(ll6);
        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.TOP_INSIDE);
        xAxis.setTextSize(10f);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(true);
        xAxis.setCenterAxisLabels(true);
        // One hour in milliseconds, matching the one point per full hour that setupData keeps, so
        // axis labels are never closer than an hour apart.
        xAxis.setGranularity(1f * 60 * 60 * 1000);
        xAxis.setValueFormatter(new IAxisValueFormatter() {

            // Uses the default locale; the HH:00 pattern prints the hour with the minutes fixed at
            // zero.
            private SimpleDateFormat mFormat = new SimpleDateFormat("dd MMM HH:00");

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The float x value is about a minute off at today's dates: round it to its hour.
                return mFormat.format(new Date(Math.round(value / 3600000d) * 3600000L));
            }
        });
        leftAxis.addLimitLine(ll1);
        leftAxis.addLimitLine(ll2);
        leftAxis.setAxisMaximum(maxim);
        leftAxis.setAxisMinimum(minim);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setDrawZeroLine(false);
        leftAxis.setTextColor(Color.BLACK);
        leftAxis.setDrawLimitLinesBehindData(false);
        mChart.getAxisRight().setEnabled(false);
        // Gives the legend text as the temperature string, then the first and last registration
        // times, each with its T replaced by a space.
        String labelText = String.format(Locale.getDefault(), "%s: %s - %s",labelData,fromDate.replace("T"," "),toDate.replace("T", " "));
        LineDataSet set1 = new LineDataSet(valuesT, labelText);
        set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set1.setCubicIntensity(0.2f);
        set1.setDrawCircles(false);
        set1.setDrawIcons(false);
        set1.setColor(ContextCompat.getColor(this, R.color.horsepalGreen));
        set1.setCircleColor(ContextCompat.getColor(this, R.color.horsepalGreen));
        set1.setLineWidth(1.8f);
        set1.setCircleRadius(3f);
        set1.setDrawCircleHole(false);
        set1.setValueTextSize(9f);
        set1.setDrawFilled(true);
        set1.setFillAlpha(190);
        set1.setFormLineWidth(1f);
        set1.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
        set1.setFormSize(15.f);
        set1.setFillColor(ContextCompat.getColor(this, R.color.horsepalGreen));
        String labelText2 = String.format(Locale.getDefault(), "%s: %s - %s",getResources().getString(R.string.humidity),fromDate.replace("T"," "),toDate.replace("T", " "));
        LineDataSet set2 = new LineDataSet(valuesH, labelText2);
        set2.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set2.setCubicIntensity(0.2f);
        set2.setDrawCircles(false);
        set2.setDrawIcons(false);
        set2.setColor(ContextCompat.getColor(this, R.color.horsepalBlue));
        set2.setCircleColor(ContextCompat.getColor(this, R.color.horsepalBlue));
        set2.setLineWidth(1.8f);
        set2.setCircleRadius(3f);
        set2.setDrawCircleHole(false);
        set2.setValueTextSize(9f);
        set2.setDrawFilled(true);
        set2.setFillColor(ContextCompat.getColor(this, R.color.horsepalBlue));
        set2.setFillAlpha(190);
        set2.setFormLineWidth(1f);
        set2.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
        set2.setFormSize(15.f);
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        // The series with the higher peak is added first so it is drawn first, and the lower
        // filled series drawn over it stays visible.
        if (fHumiMaxX>maxX) {
            dataSets.add(set2);
            dataSets.add(set1);
        } else {
            dataSets.add(set1);
            dataSets.add(set2);
        }
        LineData data = new LineData(dataSets);
        data.setValueTextColor(Color.BLACK);
        // Point values are printed only for up to 12 points: 8 hourly points show their numbers,
        // 24 do not.
        if (valuesT.size()>12) {
            data.setDrawValues(false);
        } else {
            data.setDrawValues(true);
        }
        // Wrapped in CombinedData because mChart is a CombinedChart; the 2.5-second x animation
        // replays on every reload.
        CombinedData cData = new CombinedData();
        cData.setData(data);
        mChart.setData(cData);
        mChart.animateX(2500);
    }

    /**
     * Fetches rows for the given URL and replots them, or shows an error; its callbacks are the
     * only place that sets canGoBack and cancels the progress dialog.
     */
    private void getCloudData(final String url) {
        // The dialog from onCreate may already be cancelled by an earlier fetch, so a new one is
        // shown for later range changes.
        if (!dialog.isShowing()) {
            View d99 = getLayoutInflater().inflate(R.layout.d99_msg_progress, null);
            TextView d99_lbl_message = d99.findViewById(R.id.d99_lbl_message);
            d99_lbl_message.setText(getResources().getString(R.string.loading_data));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(d99);
            dialog = builder.show();
        }
        // Reseeds the extremes before the new rows arrive, because setupData only widens them from
        // their current values.
        fTempMinX = 200;
        fHumiMinX = 200;
        fTempMaxX = -200;
        fHumiMaxX = -200;
        // An empty token counts as not logged in.
        String token = appSettings.getString("access_token","");
        // The offline case and the logged-out case each show a dialog whose OK button closes the
        // activity.
        if (u70_utility.isOnline(this)) {
            if (token.length()>0) {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Authorization", "bearer " + token)
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        // Network failure: the IOException's message is shown and back navigation
                        // is unblocked.
                        dialog.cancel();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                canGoBack = true;
                                u70_utility.showErrorDialog(a14_graph.this, e.getLocalizedMessage()).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        dialog.cancel();
                        canGoBack = true;
                        // On an HTTP error, the raw response body is shown as the error text.
                        final String result = response.body().string();
                        if (!response.isSuccessful()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    u70_utility.showErrorDialog(a14_graph.this, result).show();
                                }
                            });
                        } else {
                            try {
                                // Parsed on the background thread; only the field assignment and
                                // the replot run on the UI thread. A body that is not a JSON array
                                // is only logged, and the chart is not redrawn.
                                final JSONArray json = new JSONArray(result);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        items = json;
                                        setupData();
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.title_error)
                        .setMessage(getResources().getString(R.string.MSG_NOT_LOGGED))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.title_error)
                    .setMessage(getResources().getString(R.string.MSG_NOT_REACHABLE))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Home does nothing until a cloud request has finished; returning false reports
                // the press as not handled.
                if (canGoBack) {
                    finish();
                    return true;
                } else {
                    return false;
                }
        }

        // Any other item is reported as handled.
        return true;
    }

    /**
     * Click handler for the four range buttons: it highlights the pressed one, resets the other
     * three to the dark colour and fetches rows from the chosen start date through today. Example:
     * the 3-day button asks for a start three days before today and an end of today; a view that
     * is none of the four queries today only.
     */
    public void onSegmentGraphClick(View v) {
        Calendar mCalendar = Calendar.getInstance();
        String cloudStartDate,cloudEndDate ;
        Date today = Calendar.getInstance().getTime();
        Date startDate = null;
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        cloudEndDate = formatter.format(today);
        v.setBackgroundColor(ContextCompat.getColor(this, R.color.horsepalGreen));
        if (v==a14_btn_today) {
            startDate = today;
            a14_btn_yesterday.setBackgroundColor(Color.parseColor("#051d39"));
            a14_btn_3_days.setBackgroundColor(Color.parseColor("#051d39"));
            a14_btn_7_days.setBackgroundColor(Color.parseColor("#051d39"));
        }
        if (v==a14_btn_yesterday) {
            // DAY_OF_YEAR arithmetic on Calendar rolls over month and year boundaries.
            mCalendar.add(Calendar.DAY_OF_YEAR, -1);
            startDate = mCalendar.getTime();
            a14_btn_today.setBackgroundColor(Color.parseColor("#051d39"));
            a14_btn_3_days.setBackgroundColor(Color.parseColor("#051d39"));
            a14_btn_7_days.setBackgroundColor(Color.parseColor("#051d39"));
        }
        if (v==a14_btn_3_days) {
            mCalendar.add(Calendar.DAY_OF_YEAR, -3);
            startDate = mCalendar.getTime();
            a14_btn_yesterday.setBackgroundColor(Color.parseColor("#051d39"));
            a14_btn_today.setBackgroundColor(Color.parseColor("#051d39"));
            a14_btn_7_days.setBackgroundColor(Color.parseColor("#051d39"));
        }
        if (v==a14_btn_7_days) {
            mCalendar.add(Calendar.DAY_OF_YEAR, -7);
            startDate = mCalendar.getTime();
            a14_btn_yesterday.setBackgroundColor(Color.parseColor("#051d39"));
            a14_btn_3_days.setBackgroundColor(Color.parseColor("#051d39"));
            a14_btn_today.setBackgroundColor(Color.parseColor("#051d39"));
        }
        if (startDate!=null) {
            cloudStartDate = formatter.format(startDate);
        } else {
            cloudStartDate = formatter.format(today);
        }
        final String url = "https://sensors.example/apiv2/GetRegistrations.php?ID="+ horse_id +"&start="+ cloudStartDate +"&end="+ cloudEndDate;
        getCloudData(url);
    }

    /**
     * Replaces the action bar title with a centred custom view and gives the bar a blue-to-green
     * gradient; mTitle is assigned here and stays null until this runs.
     */
    public void setToolbarAndTitle() {
        ActionBar abar = getSupportActionBar();
        View viewActionBar = getLayoutInflater().inflate(R.layout.app_bar, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT , Gravity.CENTER);
        abar.setCustomView(viewActionBar, params);
        abar.setDisplayShowCustomEnabled(true);
        abar.setDisplayShowTitleEnabled(false);
        abar.setDisplayHomeAsUpEnabled(true);
        abar.setDisplayShowHomeEnabled(true);
        abar.setHomeButtonEnabled(true);
        mTitle = viewActionBar.findViewById(R.id.actionbar_textview);
        GradientDrawable gradient = new GradientDrawable();
        gradient.setColors(new int[] {Color.parseColor("#157ae2"), Color.parseColor("#89cc5e")});
        gradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        abar.setBackgroundDrawable(gradient);
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed until canGoBack is set.
        if (canGoBack) {
            super.onBackPressed();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its configured fonts to inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));    }
}
