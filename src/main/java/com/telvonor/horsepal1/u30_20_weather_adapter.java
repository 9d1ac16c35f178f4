/*
 * Builds one forecast row per HashMap, with a day half and a night half each showing a weather
 * icon, weather text, a colored weight value and a temperature, plus the day number and weekday
 * taken from the item's "date". The temperature unit follows the "TemperatureScale" setting of the
 * hosting u10_base_activity: "0", the default, shows stored values with °C, and any other value
 * converts them to Fahrenheit. Tapping either half starts a06_recommendations with that half's
 * temperature and the horse_pk given to the constructor. Holders are cached as row tags, and click
 * listeners are set again on every bind.
 */
package com.telvonor.horsepal1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class u30_20_weather_adapter extends BaseAdapter {

    private Activity activity;
    protected ArrayList<HashMap<String, String>> items;
    /**
     * Sent unchanged as the "HORSE_PK" extra by both click listeners.
     */
    private int horse_pk;
    private LayoutInflater inflater = null;

    public u30_20_weather_adapter(Activity activity, ArrayList<HashMap<String, String>> items, int horse_pk) {
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        this.items = items;
        this.horse_pk = horse_pk;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int pos, View convertView, ViewGroup parent) {
        r20_weather_view_holder viewHolder = null;
        // Inflated without a parent, so the root layout parameters of the layout are not applied;
        // the fourteen views are looked up once and kept in the holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.r20_weather, null);

            viewHolder = new r20_weather_view_holder();
            viewHolder.r20_lay_day = (LinearLayout) convertView.findViewById(R.id.r20_lay_day);
            viewHolder.r20_lay_night = (LinearLayout) convertView.findViewById(R.id.r20_lay_night);
            viewHolder.r20_img_weight_day = (ImageView) convertView.findViewById(R.id.r20_img_weight_day);
            viewHolder.r20_img_weather_day = (ImageView) convertView.findViewById(R.id.r20_img_weather_day);
            viewHolder.r20_lbl_weather_day = (TextView) convertView.findViewById(R.id.r20_lbl_weather_day);
            viewHolder.r20_lbl_weight_day = (TextView) convertView.findViewById(R.id.r20_lbl_weight_day);
            viewHolder.r20_lbl_temperature_day = (TextView) convertView.findViewById(R.id.r20_lbl_temperature_day);
            viewHolder.r20_lbl_numebr_day = (TextView) convertView.findViewById(R.id.r20_lbl_numebr_day);
            viewHolder.r20_lbl_week_day = (TextView) convertView.findViewById(R.id.r20_lbl_week_day);
            viewHolder.r20_img_weight_night = (ImageView) convertView.findViewById(R.id.r20_img_weight_night);
            viewHolder.r20_img_weather_night = (ImageView) convertView.findViewById(R.id.r20_img_weather_night);
            viewHolder.r20_lbl_weather_night = (TextView) convertView.findViewById(R.id.r20_lbl_weather_night);
            viewHolder.r20_lbl_weight_night = (TextView) convertView.findViewById(R.id.r20_lbl_weight_night);
            viewHolder.r20_lbl_temperature_night = (TextView) convertView.findViewById(R.id.r20_lbl_temperature_night);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (r20_weather_view_holder) convertView.getTag();
        }

        // Any failure, such as a missing key, an unparsable color or number, or an activity that
        // is not a u10_base_activity, stops binding at that step: views already set keep their new
        // values, the rest keep what they showed, and no new listeners are attached.
        try {
            HashMap<String, String> item;
            item = items.get(pos);

            // The "date" value is in seconds and is multiplied by 1000 for the millisecond Date
            // constructor; "86400", for example, becomes 86400000 ms, one day after the epoch.
            // DateFormat.format then uses the device's time zone.
            Date date = new Date(Long.parseLong(item.get("date")) * 1000);
            String dayOfTheWeek = (String) DateFormat.format("EEE", date); // Thu
            String day = (String) DateFormat.format("dd", date); // 20

            // Morning //
            viewHolder.r20_img_weight_day.setBackgroundColor(Color.parseColor(item.get("morningWeightColor")));
            // getIdentifier looks up a drawable named by the lowercased "weather" text and returns
            // 0 when none exists, so the icon depends on the weather strings matching drawable
            // names.
            int resID_img_day = activity.getResources().getIdentifier(item.get("weather").toLowerCase(), "drawable", activity.getPackageName());
            viewHolder.r20_img_weather_day.setImageResource(resID_img_day);
            viewHolder.r20_lbl_weather_day.setText(item.get("weather"));
            // %s inserts the weight as stored, with the localized R.string.weight on a second
            // line.
            String morningWeight = String.format(Locale.getDefault(), "%s\n%s", item.get("morningWeight"), activity.getResources().getString(R.string.weight));
            viewHolder.r20_lbl_weight_day.setText(morningWeight); // 49\nWeight
            viewHolder.r20_lbl_weight_day.setTextColor(Color.parseColor(item.get("morningWeightColor")));
            viewHolder.r20_lbl_numebr_day.setText(day); // 20
            viewHolder.r20_lbl_week_day.setText(dayOfTheWeek); // Thu

            // Night //
            viewHolder.r20_img_weight_night.setBackgroundColor(Color.parseColor(item.get("eveningWeightColor")));
            int resID_img_night = activity.getResources().getIdentifier(item.get("eveningWeather").toLowerCase(), "drawable", activity.getPackageName());
            viewHolder.r20_img_weather_night.setImageResource(resID_img_night);
            viewHolder.r20_lbl_weather_night.setText(item.get("eveningWeather"));
            String eveningWeight = String.format(Locale.getDefault(), "%s\n%s", item.get("eveningWeight"), activity.getResources().getString(R.string.weight));
            viewHolder.r20_lbl_weight_night.setText(eveningWeight); // 48\nWeight
            viewHolder.r20_lbl_weight_night.setTextColor(Color.parseColor(item.get("eveningWeightColor")));
            viewHolder.r20_lbl_temperature_night.setText(item.get("eveningTemperature")); // 0/-2


            // The scale is read from the hosting activity's appSettings on every bind, so a
            // changed setting shows on rows bound afterwards; "0" or an absent setting gives °C.
            if (((u10_base_activity) activity).appSettings.getString("TemperatureScale", "0").equals("0")) {
                // Celsius values are shown as stored, without parsing, so they keep their original
                // decimals.
                String sTempM = String.format(Locale.getDefault(), "%s°C", item.get("morningTemperature"));
                viewHolder.r20_lbl_temperature_day.setText(sTempM);
                String sTempE = String.format(Locale.getDefault(), "%s°C", item.get("eveningTemperature"));
                viewHolder.r20_lbl_temperature_night.setText(sTempE);
            } else {
                // F = C × 1.8 + 32, so 0 gives 32.0 and -2 gives 28.4.
                Double fTempMF = Double.parseDouble(item.get("morningTemperature")) * 1.8 + 32;
                // %.1f rounds to one decimal and uses the default locale's decimal separator, so
                // -2 gives "28.4°F" or "28,4°F".
                String sTempMF = String.format(Locale.getDefault(), "%.1f°F", fTempMF);
                viewHolder.r20_lbl_temperature_day.setText(sTempMF);
                Double fTempEF = Double.parseDouble(item.get("eveningTemperature")) * 1.8 + 32;
                String sTempEF = String.format(Locale.getDefault(), "%.1f°F", fTempEF);
                viewHolder.r20_lbl_temperature_night.setText(sTempEF);
            }


            // The listener captures this bind's item, which is effectively final; because a
            // recycled row gets a new listener on every bind, a tap opens the item now shown, not
            // one bound earlier.
            viewHolder.r20_lay_day.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String temperature;
                    // This runs at tap time, outside getView's try, so a parse failure or failed
                    // cast here is not caught there; the scale is reread, so the tap uses the
                    // current setting even if the row was drawn under another.
                    if (((u10_base_activity) activity).appSettings.getString("TemperatureScale", "0").equals("0")) {
                        temperature = item.get("morningTemperature");
                    } else {
                        Double fTempM = Double.parseDouble(item.get("morningTemperature"));
                        Double fTempMF = fTempM * 1.8 + 32.0;
                        temperature = String.format(Locale.getDefault(), "%01f", fTempMF);
                    }

                    // The temperature is sent as a string in the current scale's units, not always
                    // Celsius, together with the horse key.
                    Intent intent = new Intent(activity, a06_recommendations.class);
                    intent.putExtra("TEMPERATURE", temperature);
                    intent.putExtra("HORSE_PK", horse_pk);
                    activity.startActivity(intent);
                }
            });
            // Works like the day listener but reads "eveningTemperature", so a tap on the night
            // half passes the evening value.
            viewHolder.r20_lay_night.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String temperature;
                    if (((u10_base_activity) activity).appSettings.getString("TemperatureScale", "0").equals("0")) {
                        temperature = item.get("eveningTemperature");
                    } else {
                        Double fTempE = Double.parseDouble(item.get("eveningTemperature"));
                        Double fTempEF = fTempE * 1.8 + 32.0;
                        temperature = String.format(Locale.getDefault(), "%01f", fTempEF);
                    }

                    Intent intent = new Intent(activity, a06_recommendations.class);
                    intent.putExtra("TEMPERATURE", temperature);
                    intent.putExtra("HORSE_PK", horse_pk);
                    activity.startActivity(intent);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Holds the fourteen views found when a row is inflated, so rebinding a recycled row needs no
     * findViewById.
     */
    static class r20_weather_view_holder {
        LinearLayout r20_lay_day;
        LinearLayout r20_lay_night;
        ImageView r20_img_weather_day;
        TextView r20_lbl_weather_day;
        ImageView r20_img_weight_day;
        TextView r20_lbl_weight_day;
        TextView r20_lbl_temperature_day;
        TextView r20_lbl_numebr_day;
        TextView r20_lbl_week_day;
        ImageView r20_img_weight_night;
        ImageView r20_img_weather_night;
        TextView r20_lbl_weather_night;
        TextView r20_lbl_weight_night;
        TextView r20_lbl_temperature_night;
    }
}
