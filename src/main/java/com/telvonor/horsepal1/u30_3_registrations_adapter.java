/*
 * Lists registrations from a JSONArray, each showing its date, a rug type name looked up in
 * R.array.rug_types, a temperature and a humidity. Temperature and humidity labels are colored by
 * comparing each value with limits the constructor reads from appSettings: above the upper limit
 * is red, below the lower limit gets a fixed hex color, and within them horsepalGreen. The limits
 * are stored as tenths and are converted to Fahrenheit when "TemperatureScale" is not "0", so each
 * comparison uses the same scale as the shown value.
 */
package com.telvonor.horsepal1;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class u30_3_registrations_adapter extends BaseAdapter {

    private Activity activity;
    protected JSONArray items;
    private LayoutInflater inflater = null;

    /**
     * Temperature limits in the units this adapter shows; the defaults "280" and "320" give 28.0
     * and 32.0 in Celsius.
     */
    private float fTempLower;
    private float fTempUpper;
    /**
     * Humidity limits in percent; the defaults "400" and "600" give 40.0 and 60.0.
     */
    private float fHumiLower;
    private float fHumiUpper;
    SharedPreferences appSettings;

    public u30_3_registrations_adapter(Activity activity, JSONArray items, SharedPreferences appSettings) {
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        this.items = items;
        this.appSettings = appSettings;
        // Limits are computed only here, so a setting changed later takes effect only in a new
        // adapter, while the scale check in getView is reread on every bind.
        if (appSettings.getString("TemperatureScale", "0").equals("0")) {
            String tempLower = appSettings.getString("TemperatureLowerLimit", "280");
            String tempUpper = appSettings.getString("TemperatureUpperLimit", "320");
            // Stored values are tenths of a degree, so "280" becomes 28.0; a non-numeric setting
            // throws NumberFormatException out of the constructor.
            fTempLower = Float.parseFloat(tempLower) / 10;
            fTempUpper = Float.parseFloat(tempUpper) / 10;
        } else {
            String tempLower = appSettings.getString("TemperatureLowerLimit", "280");
            String tempUpper = appSettings.getString("TemperatureUpperLimit", "320");
            float tempLowerTenths = Float.parseFloat(tempLower);
            float tempUpperTenths = Float.parseFloat(tempUpper);
            // The tenths are kept, as in the Celsius branch: "285" becomes 28.5 before conversion.
            fTempLower = u70_utility.celsiusToFahrenheit(tempLowerTenths / 10);
            fTempUpper = u70_utility.celsiusToFahrenheit(tempUpperTenths / 10);
        }
        String humiLower = appSettings.getString("HumidityLowerLimit", "400");
        String humiUpper = appSettings.getString("HumidityUpperLimit", "600");
        fHumiLower = Float.parseFloat(humiLower) / 10;
        fHumiUpper = Float.parseFloat(humiUpper) / 10;
    }

    public int getCount() {
        return items.length();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int pos, View convertView, ViewGroup parent) {
        r03_registrations_view_holder viewHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.r03_registrations, null);

            viewHolder = new r03_registrations_view_holder();
            viewHolder.r03_lbl_date = (TextView) convertView.findViewById(R.id.r03_lbl_date);
            viewHolder.r03_lbl_rug_type = (TextView) convertView.findViewById(R.id.r03_lbl_rug_type);
            viewHolder.r03_lbl_temperature = (TextView) convertView.findViewById(R.id.r03_lbl_temperature);
            viewHolder.r03_lbl_humidity = (TextView) convertView.findViewById(R.id.r03_lbl_humidity);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (r03_registrations_view_holder) convertView.getTag();
        }
        try {
            JSONObject item;
            item = items.getJSONObject(pos);
            // Every 'T' is replaced with a newline, so a value of the form dateTtime shows the
            // date and the time on two lines.
            viewHolder.r03_lbl_date.setText(item.getString("RegistrationDate").replace('T', '\n'));
            String[] rug_types = activity.getResources().getStringArray(R.array.rug_types);
            // "RugType" indexes R.array.rug_types. A value outside the array throws and is caught
            // below, which clears the row's values.
            String lbl_type = rug_types[item.getInt("RugType")];
            viewHolder.r03_lbl_rug_type.setText(lbl_type);

            // Both values are parsed before either label is set, so a non-numeric value sets
            // neither label; the catch below clears them.
            Double fTemp = Double.parseDouble(item.getString("Temperature"));
            Double fHumi = Double.parseDouble(item.getString("Humidity"));

            // In Celsius the stored text is shown unchanged; otherwise the parsed value is
            // converted, so 30 shows as "86.0°F", and fTemp then holds Fahrenheit for the
            // comparison below.
            if (appSettings.getString("TemperatureScale", "0").equals("0")) {
                viewHolder.r03_lbl_temperature.setText(item.getString("Temperature") + "°C");
            } else {
                fTemp = fTemp * 1.8 + 32;
                String sTempF = String.format(Locale.getDefault(), "%.1f°F", fTemp);
                viewHolder.r03_lbl_temperature.setText(sTempF);
            }

            viewHolder.r03_lbl_humidity.setText(item.getString("Humidity") + "%");

            // Limits count as in range, so a value equal to a limit is colored horsepalGreen; with
            // the default Celsius limits, 33 is red, 27.5 gets the fixed hex color and 32 is
            // green.
            if (fTemp > fTempUpper) {
                viewHolder.r03_lbl_temperature.setTextColor(Color.RED);
            } else if (fTemp < fTempLower) {
                viewHolder.r03_lbl_temperature.setTextColor(Color.parseColor("#1E88E5"));
            } else {
                viewHolder.r03_lbl_temperature.setTextColor(ContextCompat.getColor(activity, R.color.horsepalGreen));
            }

            // Humidity is compared as a percentage; with the defaults, 65 is red, 35 gets the
            // fixed hex color and 60 is green.
            if (fHumi > fHumiUpper) {
                viewHolder.r03_lbl_humidity.setTextColor(Color.RED);
            } else if (fHumi < fHumiLower) {
                viewHolder.r03_lbl_humidity.setTextColor(Color.parseColor("#1E88E5"));
            } else {
                viewHolder.r03_lbl_humidity.setTextColor(ContextCompat.getColor(activity, R.color.horsepalGreen));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A recycled row keeps no values of the registration it showed before.
            viewHolder.r03_lbl_rug_type.setText("");
            viewHolder.r03_lbl_temperature.setText("");
            viewHolder.r03_lbl_humidity.setText("");
        }
        return convertView;
    }

    /**
     * Caches the four labels of R.layout.r03_registrations so recycled rows skip findViewById.
     */
    static class r03_registrations_view_holder {
        TextView r03_lbl_date, r03_lbl_rug_type, r03_lbl_temperature, r03_lbl_humidity;
    }
}
