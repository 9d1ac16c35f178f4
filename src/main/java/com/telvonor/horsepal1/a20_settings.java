/*
 * Settings screen where the user picks a temperature scale and lower and upper limits for
 * temperature and humidity, then saves them on the device and on a server. onCreate reads the
 * stored limits, which are strings of whole tenths with temperatures kept in Celsius, converts
 * them to the display scale and writes them onto four buttons; the float fields mirror that button
 * text. Tapping a limit button opens a two-wheel picker whose result setValue writes back to both
 * the button and its field, and the scale segments convert both temperature limits in place. A
 * network speed test started in onCreate gates saving: onSaveSettingsClick validates the fields,
 * converts back to Celsius tenths, stores them and posts them with the access token.
 */
package com.telvonor.horsepal1;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@SuppressWarnings("ALL")
public class a20_settings extends u10_base_activity
{
    /**
     * "0" means Celsius and "1" Fahrenheit; it decides the picker range, the conversion on save
     * and which segment a tap converts from.
     */
    private String sTemperatureScale;
    /**
     * Limits as shown on screen, in the current scale for temperature; setValue and onSegmentClick
     * keep them equal to the button text, and onSaveSettingsClick validates these fields rather
     * than the text.
     */
    private float fTempLower;
    private float fTempUpper;
    private float fHumiLower;
    private float fHumiUpper;
    private Button a20_btn_celsius;
    private Button a20_btn_fahrenheit;
    private Button a20_btn_temp_lower;
    private Button a20_btn_temp_upper;
    private Button a20_btn_humi_lower;
    private Button a20_btn_humi_upper;

    private Tracker mTracker;

    TextView mTitle;
    /**
     * Starts true, so saving is refused with the not-reachable message until the speed test has
     * actually seen a fast, successful response.
     */
    Boolean isPoorNetwork = true;
    Call speedCall;
    Handler speedTimeoutHandler = new Handler();
    /**
     * Cancelling the call makes OkHttp deliver onFailure, which only logs, so isPoorNetwork stays
     * true after a timeout.
     */
    Runnable speedTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            speedCall.cancel();
            Log.e("SPEEDTEST", "POOR NETWORK ON TIMEOUT");
        }
    };

    /**
     * Times one download of a small file; the network counts as good only if a successful response
     * and its whole body arrive within 2000 ms.
     */
    protected void doSpeedTest()
    {
        final OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url("https://stable-app.example/apiv2/speed.txt").build();
        final long startTime = System.currentTimeMillis();

        // The handler was created with the activity on the main thread, so this timeout fires
        // there after 2 seconds unless a callback removes it first.
        speedTimeoutHandler.postDelayed(speedTimeoutRunnable, 2000);

        speedCall = client.newCall(request);
        speedCall.enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                Log.e("SPEEDTEST", "POOR NETWORK ON FAILURE");
                // Removing the pending timeout keeps it from cancelling a call that has already
                // ended.
                speedTimeoutHandler.removeCallbacks(speedTimeoutRunnable);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                speedTimeoutHandler.removeCallbacks(speedTimeoutRunnable);
                // Reading the full body is part of the timed work, and string() also closes the
                // response.
                response.body().string();
                if (!response.isSuccessful())
                {
                    Log.e("SPEEDTEST", "POOR NETWORK ON ERROR");
                }
                else
                {
                    // For example a reply that is complete after 850 ms sets isPoorNetwork to
                    // false; one that takes 2300 ms leaves it true, though the timeout would
                    // normally have cancelled it first.
                    long elapsed = System.currentTimeMillis() - startTime;
                    if (elapsed < 2000)
                    {
                        Log.e("SPEEDTEST", "GOOD NETWORK: " + elapsed);
                        isPoorNetwork = false;
                    }
                    else
                    {
                        Log.e("SPEEDTEST", "POOR NETWORK: " + elapsed);
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a20_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // This must come before the title is set below, because mTitle is only assigned inside
        // setToolbarAndTitle.
        setToolbarAndTitle();

        a0_app application = (a0_app) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Settings");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The test runs asynchronously, so a save pressed before its result arrives is treated as
        // a poor network.
        doSpeedTest();

        mTitle.setText(getResources().getString(R.string.title_settings));

        a20_btn_celsius = (Button)findViewById(R.id.a20_btn_celsius);
        a20_btn_fahrenheit = (Button)findViewById(R.id.a20_btn_fahrenheit);
        a20_btn_temp_lower = (Button)findViewById(R.id.a20_btn_temp_lower);
        a20_btn_temp_upper = (Button)findViewById(R.id.a20_btn_temp_upper);
        a20_btn_humi_lower = (Button)findViewById(R.id.a20_btn_humi_lower);
        a20_btn_humi_upper = (Button)findViewById(R.id.a20_btn_humi_upper);

        // Read stored settings

        if (appSettings.getString("TemperatureScale", "0").equals("0")) // Celsius
        {
            // Stored values are tenths of a Celsius degree; the defaults "280" and "320" give 28.0
            // and 32.0.
            String tempLower = appSettings.getString("TemperatureLowerLimit", "280");
            String tempUpper = appSettings.getString("TemperatureUpperLimit", "320");
            fTempLower = Float.parseFloat(tempLower) / 10;
            fTempUpper = Float.parseFloat(tempUpper) / 10;

            a20_btn_celsius.setBackground(getDrawable(R.drawable.btn_green_left));
            a20_btn_celsius.setTextColor(Color.parseColor("#FFFFFF"));
            a20_btn_fahrenheit.setBackground(getDrawable(R.drawable.btn_transparent_green_right));
            a20_btn_fahrenheit.setTextColor(Color.parseColor("#89cc5e"));
            sTemperatureScale = "0";
        }
        else // Fahrenheit
        {
            String tempLower = appSettings.getString("TemperatureLowerLimit", "280");
            String tempUpper = appSettings.getString("TemperatureUpperLimit", "320");
            float tempLowerTenths = Float.parseFloat(tempLower);
            float tempUpperTenths = Float.parseFloat(tempUpper);
            // Stored Celsius tenths are converted with their tenth: "285" becomes 28.5, so 83.3.
            fTempLower = u70_utility.celsiusToFahrenheit(tempLowerTenths / 10);
            fTempUpper = u70_utility.celsiusToFahrenheit(tempUpperTenths / 10);

            a20_btn_celsius.setBackground(getDrawable(R.drawable.btn_transparent_green_left));
            a20_btn_celsius.setTextColor(Color.parseColor("#89cc5e"));
            a20_btn_fahrenheit.setBackground(getDrawable(R.drawable.btn_green_right));
            a20_btn_fahrenheit.setTextColor(Color.parseColor("#FFFFFF"));
            sTemperatureScale = "1";
        }


        // Humidity is stored in tenths as well, so the defaults "400" and "600" show as 40.0 and
        // 60.0.
        String humiLower = appSettings.getString("HumidityLowerLimit", "400");
        String humiUpper = appSettings.getString("HumidityUpperLimit", "600");
        fHumiLower = Float.parseFloat(humiLower) / 10;
        fHumiUpper = Float.parseFloat(humiUpper) / 10;

        // Formatting with the default locale can produce a comma as decimal separator, which the
        // parsing in onChangeSettingsClick and onSaveSettingsClick allows for.
        a20_btn_temp_lower.setText(String.format(Locale.getDefault(), "%.1f", fTempLower));
        a20_btn_temp_upper.setText(String.format(Locale.getDefault(), "%.1f", fTempUpper));

        a20_btn_humi_lower.setText(String.format(Locale.getDefault(), "%.1f", fHumiLower));
        a20_btn_humi_upper.setText(String.format(Locale.getDefault(), "%.1f", fHumiUpper));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retValue = true;

        switch (item.getItemId())
        {
            // The up arrow enabled in setToolbarAndTitle closes the screen without saving.
            case android.R.id.home:
                finish();
                break;

            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }

        return retValue;
    }
    /**
     * Each limit pair must be strictly increasing, so equal lower and upper values are rejected as
     * well; the comparison uses the fields, which hold the current display scale.
     */
    public void onSaveSettingsClick(View v)
    {
        // Validate values
        if (fTempUpper <= fTempLower || fHumiUpper <= fHumiLower)
        {
            u70_utility.showErrorDialog(this, getResources().getString(R.string.ERR_SETTINGS_VALUES)).show();
        }
        else
        {
            //
            // Save data on server, if online
            //

            String token = appSettings.getString("access_token", "");

            // Preferences are written only inside this branch, so with a poor network or no token
            // nothing is stored, not even on the device.
            if (!isPoorNetwork)
            {
                if (token.length() > 0)
                {
                    final OkHttpClient client = new OkHttpClient();

                    final View view = getLayoutInflater().inflate(R.layout.d99_msg_progress, null);
                    final TextView message = (TextView) view.findViewById(R.id.d99_lbl_message);

                    // Local device time in a fixed pattern, sent to the server as LastUpdate.
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    String lastUpdate = dateFormat.format(Calendar.getInstance().getTime());

                    // Float.parseFloat only accepts a dot, so a locale comma is swapped first:
                    // "28,5" becomes "28.5".
                    String tempLowerText = a20_btn_temp_lower.getText().toString().replace(",", ".");
                    float newTempLower = Float.parseFloat(tempLowerText);
                    String tempUpperText = a20_btn_temp_upper.getText().toString().replace(",", ".");
                    float newTempUpper = Float.parseFloat(tempUpperText);
                    // Every reader takes the temperature limits as Celsius tenths, so a Fahrenheit
                    // value is stored as the Celsius value it converts back into, to the tenth.
                    if (sTemperatureScale.equals("1"))
                    {
                        // Inverse of the Fahrenheit conversion: (83.3 - 32) * 5 / 9 gives 28.5.
                        newTempLower = (newTempLower - 32) * 5 / 9;
                        newTempUpper = (newTempUpper - 32) * 5 / 9;
                    }

                    String humiLowerText = a20_btn_humi_lower.getText().toString().replace(",", ".");
                    float newHumiLower = Float.parseFloat(humiLowerText);
                    String humiUpperText = a20_btn_humi_upper.getText().toString().replace(",", ".");
                    float newHumiUpper = Float.parseFloat(humiUpperText);

                    SharedPreferences.Editor prefEditor = appSettings.edit();

                    prefEditor.putString("TemperatureScale", sTemperatureScale);
                    // Back to whole tenths of a Celsius degree: 28.5 becomes "285". The
                    // "%.0f" format rounds, so float error such as 284.99997 still gives "285".
                    prefEditor.putString("TemperatureLowerLimit", String.format(Locale.getDefault(), "%.0f", newTempLower * 10));
                    prefEditor.putString("TemperatureUpperLimit", String.format(Locale.getDefault(), "%.0f", newTempUpper * 10));

                    // Humidity follows the same tenths rule: 45.5 is stored as "455".
                    prefEditor.putString("HumidityLowerLimit", String.format(Locale.getDefault(), "%.0f", newHumiLower * 10));
                    prefEditor.putString("HumidityUpperLimit", String.format(Locale.getDefault(), "%.0f", newHumiUpper * 10));
                    // apply() writes in the background, and the new values stay stored whatever
                    // the server answers afterwards.
                    prefEditor.apply();

                    message.setText(getResources().getString(R.string.saving));

                    // The form repeats the same tenths strings that were just stored, so device
                    // and server get identical values.
                    RequestBody formBody = new FormBody.Builder()
                                .add("TemperatureScale", sTemperatureScale) // 0 = centigradi, 1 = Fahrenheit
                                .add("TemperatureLowerLimit", String.format(Locale.getDefault(), "%.0f", newTempLower * 10))
                                .add("TemperatureUpperLimit", String.format(Locale.getDefault(), "%.0f", newTempUpper * 10))
                                .add("HumidityLowerLimit", String.format(Locale.getDefault(), "%.0f", newHumiLower * 10))
                                .add("HumidityUpperLimit", String.format(Locale.getDefault(), "%.0f", newHumiUpper * 10))
                                .add("LastUpdate", lastUpdate)
                                .build();

                    // The later post(formBody) call replaces the method and empty body set just
                    // before it, so the form body is what gets sent.
                    Request request = new Request.Builder()
                            .url("https://stable-app.example/apiv2/UpdateUserSettings.php")
                            .addHeader("Authorization", "bearer " + token)
                            .method("POST", RequestBody.create(null, new byte[0]))
                            .post(formBody)
                            .build();

                    AlertDialog.Builder builder = new AlertDialog.Builder(a20_settings.this);
                    builder.setView(view);
                    // show() creates and displays the progress dialog in one step; every callback
                    // path cancels it.
                    final AlertDialog dialog = builder.show();

                    client.newCall(request).enqueue(new Callback()
                    {
                        @Override
                        public void onFailure(Call call, IOException e)
                        {
                            // OkHttp callbacks run off the main thread, so the error dialog is
                            // shown through runOnUiThread.
                            dialog.cancel();
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    u70_utility.showErrorDialogAndFinish(a20_settings.this, getResources().getString(R.string.ERR_SETTINGS_NOT_SAVED)).show();
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException
                        {
                            dialog.cancel();
                            response.body().string();
                            if (!response.isSuccessful())
                            {
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        u70_utility.showErrorDialogAndFinish(a20_settings.this, getResources().getString(R.string.ERR_SETTINGS_NOT_SAVED)).show();
                                    }
                                });
                            }
                            else
                            {
                                // isSuccessful accepts any 2xx code, but only exactly 200 closes
                                // the screen; other 2xx codes get the same not-saved error.
                                if (response.code() == 200)
                                {
                                    finish();
                                }
                                else
                                {
                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            u70_utility.showErrorDialogAndFinish(a20_settings.this, getResources().getString(R.string.ERR_SETTINGS_NOT_SAVED)).show();
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
                else
                {
                    // A missing or empty access token means the user is not logged in, so no
                    // request is made.
                    u70_utility.showErrorDialog(this, getResources().getString(R.string.MSG_NOT_LOGGED)).show();
                }
            }
            else
            {
                u70_utility.showErrorDialog(this, getResources().getString(R.string.MSG_NOT_REACHABLE)).show();
            }
        }
    }

    /**
     * Shared click handler for all four limit buttons; the tapped view decides the range and which
     * field setValue updates.
     */
    public void onChangeSettingsClick(View v)
    {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.d98_float_picker, null);

        final NumberPicker number_int = (NumberPicker) view.findViewById(R.id.d98_num_integer);
        number_int.setWrapSelectorWheel(false);

        // Humidity is a percentage, so the whole part runs from 0 to 100.
        if (v == a20_btn_humi_lower || v == a20_btn_humi_upper) // Humidity
        {
            number_int.setMinValue(0);
            number_int.setMaxValue(100);
        }
        else // Temperature
        {
            // The range follows the selected scale, saved or not.
            if (sTemperatureScale.equals("0")) // Celsius
            {
                number_int.setMinValue(0);
                number_int.setMaxValue(60);
            }
            else // Fahrenheit
            {
                // 32 to 140 °F is the same span as 0 to 60 °C.
                number_int.setMinValue(32);
                number_int.setMaxValue(140);
            }
        }

        // Second wheel for the single decimal digit, matching the one decimal place the buttons
        // show.
        final NumberPicker number_dec = (NumberPicker) view.findViewById(R.id.d98_num_decimal);
        number_dec.setWrapSelectorWheel(false);
        number_dec.setMinValue(0);
        number_dec.setMaxValue(9);

        final Button btn = (Button)v;
        String startingFloat = btn.getText().toString();
        // Splitting the text "28.5" gives 28 and 5; a locale that writes "28,5" fails this split
        // and falls back to the comma split below.
        String[] try1 = startingFloat.split("\\.");

        int value_int = 0, value_dec = 0;

        // If neither split yields exactly two parts, both wheels start at 0.
        if (try1.length != 2)
        {
            String[] try2 = startingFloat.split(",");
            if (try2.length == 2)
            {
                value_int = Integer.parseInt(try2[0]);
                value_dec = Integer.parseInt(try2[1]);
            }
        }
        else
        {
            value_int = Integer.parseInt(try1[0]);
            value_dec = Integer.parseInt(try1[1]);
        }

        // With wrapping off, NumberPicker clamps a value outside its range: a Celsius 70.0 opens
        // the wheel at 60.
        number_int.setValue(value_int);
        number_dec.setValue(value_dec);

        AlertDialog.Builder builder = new AlertDialog.Builder(a20_settings.this);
        builder.setView(view);
        builder.setTitle(getResources().getString(R.string.set_a_value));
        builder.setPositiveButton(getResources().getString(R.string.set), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // The button and number pickers are final locals so this listener can
                        // reach them when the dialog's set button is pressed.
                        setValue(btn, number_int.getValue(), number_dec.getValue());
                    }
                });
        // A null listener makes the close button just dismiss the dialog.
        builder.setNegativeButton(getResources().getString(R.string.close), null);
        AlertDialog dialog = builder.show();

        // Dialog buttons exist only after show(), so they are fetched now, and the null checks
        // cover a missing button.
        Button si = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        if (si != null)
        {
            si.setTextColor(ContextCompat.getColor(a20_settings.this, R.color.horsepalGreen));
        }

        Button no = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (no != null)
        {
            no.setTextColor(Color.RED);
        }
    }

    private void setValue(Button buttonPressed, int num_int, int num_dec)
    {
        // Joins the two wheel values: 28 and 5 give 28.5.
        float new_value = num_int + (float)num_dec/10;

        // The text is rewritten in the same "%.1f" form that the picker and save parsing expect.
        buttonPressed.setText(String.format(Locale.getDefault(), "%.1f", new_value));

        // Only the field that belongs to the pressed button changes, keeping each field equal to
        // its button text.
        if (buttonPressed == a20_btn_temp_lower)
        {
            fTempLower = new_value;
        }
        if (buttonPressed == a20_btn_temp_upper)
        {
            fTempUpper = new_value;
        }
        if (buttonPressed == a20_btn_humi_lower)
        {
            fHumiLower = new_value;
        }
        if (buttonPressed == a20_btn_humi_upper)
        {
            fHumiUpper = new_value;
        }
    }

    /**
     * Converts both temperature limits when the other scale's segment is tapped, keeping the
     * fraction: 28.5 converts to 83.3.
     */
    public void onSegmentClick(View v)
    {
        // Tapping the segment already selected changes nothing; the limits are only reformatted
        // onto the buttons below.
        if (v == a20_btn_celsius && sTemperatureScale.equals("1")) // Convert to Celsius
        {
            fTempLower = u70_utility.fahrenheitToCelsius(fTempLower);
            fTempUpper = u70_utility.fahrenheitToCelsius(fTempUpper);

            a20_btn_celsius.setBackground(getDrawable(R.drawable.btn_green_left));
            a20_btn_celsius.setTextColor(Color.parseColor("#FFFFFF"));
            a20_btn_fahrenheit.setBackground(getDrawable(R.drawable.btn_transparent_green_right));
            a20_btn_fahrenheit.setTextColor(Color.parseColor("#89cc5e"));
            sTemperatureScale = "0";
        }

        if (v == a20_btn_fahrenheit && sTemperatureScale.equals("0")) // Convert to Fahrenheit
        {
            fTempLower = u70_utility.celsiusToFahrenheit(fTempLower);
            fTempUpper = u70_utility.celsiusToFahrenheit(fTempUpper);

            a20_btn_celsius.setBackground(getDrawable(R.drawable.btn_transparent_green_left));
            a20_btn_celsius.setTextColor(Color.parseColor("#89cc5e"));
            a20_btn_fahrenheit.setBackground(getDrawable(R.drawable.btn_green_right));
            a20_btn_fahrenheit.setTextColor(Color.parseColor("#FFFFFF"));
            sTemperatureScale = "1";
        }

        // Both temperature buttons are redrawn after any conversion so their text matches the
        // converted fields.
        a20_btn_temp_lower.setText(String.format(Locale.getDefault(), "%.1f", fTempLower));
        a20_btn_temp_upper.setText(String.format(Locale.getDefault(), "%.1f", fTempUpper));
    }

    /**
     * Replaces the action bar title with a custom centred view and a blue-to-green gradient
     * background, and enables the up arrow handled in onOptionsItemSelected.
     */
    public void setToolbarAndTitle()
    {
        ActionBar abar = getSupportActionBar();
        View viewActionBar = getLayoutInflater().inflate(R.layout.app_bar, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        abar.setCustomView(viewActionBar, params);
        abar.setDisplayShowCustomEnabled(true);
        abar.setDisplayShowTitleEnabled(false);
        abar.setDisplayHomeAsUpEnabled(true);
        abar.setDisplayShowHomeEnabled(true);
        abar.setHomeButtonEnabled(true);

        // mTitle is set here and used by onCreate right after this method returns.
        mTitle = (TextView) viewActionBar.findViewById(R.id.actionbar_textview);

        GradientDrawable gradient = new GradientDrawable();
        gradient.setColors(new int[]{
                Color.parseColor("#157ae2"),
                Color.parseColor("#89cc5e") });
        gradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        abar.setBackgroundDrawable(gradient);

    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wrapping the base context lets Calligraphy apply its font settings to views inflated by
        // this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
