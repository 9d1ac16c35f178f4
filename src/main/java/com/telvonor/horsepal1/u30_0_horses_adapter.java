/*
 * Binds a list of horses, held as JSON objects, to the row views of an Android list. Each row
 * shows the horse's picture, name and stable, and its latest temperature and humidity reading
 * coloured against limits read from shared preferences. The constructor reads those limits once,
 * converting them to Fahrenheit when that scale is set, and picks either one stable's horses or
 * the shared horse list. getView inflates or recycles a row, fills it from the JSON item, and
 * passes the newest reading to buildHorseCell, which formats the date, sync state and values. That
 * reading is a local one from the SQLite database when there is one, else a server one from the
 * shared last-registration list. When readings are shown, each row's buttons and images get click
 * listeners that open beacon reading, dashboard, table and graph screens for that horse.
 */
package com.telvonor.horsepal1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One adapter serves one list: the temperature and humidity limits and the horse array are fixed
 * when it is built, so picking another stable or changing the limits takes a new adapter.
 */
public class u30_0_horses_adapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater = null;
    /**
     * Each element is a horse JSON object read by the keys ZIMAGE, ZSTABLE, ZNAME, ZSERVERID, Z_PK
     * and ZRUGTYPE; when it is null, getCount reports zero rows.
     */
    protected JSONArray items = null;
    /**
     * Fixed for the adapter's life, so every row takes the same branch in getView: full controls
     * and listeners when true, hidden controls when false.
     */
    private boolean show_rug_advisor = false;
    SharedPreferences appSettings;
    /**
     * Overwritten on each bind with the stable of the row being drawn; it carries nothing from one
     * row to the next.
     */
    JSONObject stable;
    /**
     * Queried in getView for the horse's local registrations, which take precedence over the
     * server ones.
     */
    SQLiteDatabase db;
    int stable_pk;
    /**
     * Limits in the display scale: tenths from the preferences divided by ten, and for temperature
     * converted to Fahrenheit when that scale is chosen, so they compare directly with the values
     * shown in buildHorseCell.
     */
    private float fTempLower, fTempUpper, fHumiLower, fHumiUpper;

    /**
     * Reads the limits before loading the items; a limit setting that is not a number makes
     * Float.parseFloat throw NumberFormatException out of the constructor.
     */
    public u30_0_horses_adapter(Activity a, boolean show_readings, int stableID, SharedPreferences settings, SQLiteDatabase dataB) {
        inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        activity = a;
        show_rug_advisor = show_readings;
        appSettings = settings;
        db = dataB;
        String fLowerTemp, fHigherTemp, fLowerHumi, fHigherHumi;
        // A TemperatureScale of "0", also the default when unset, is the Celsius case, matching
        // the °C label in buildHorseCell; any other value is treated as Fahrenheit.
        if ( appSettings.getString("TemperatureScale", "0").equals("0" ) ) {
            fLowerTemp = appSettings.getString("TemperatureLowerLimit", "280");
            fHigherTemp = appSettings.getString("TemperatureUpperLimit","320");
            // Stored as tenths of a degree: the default "280" gives 28.0 and "320" gives 32.0.
            fTempLower = Float.parseFloat(fLowerTemp) / 10;
            fTempUpper = Float.parseFloat(fHigherTemp)/10;
        }else{
            fLowerTemp = appSettings.getString("TemperatureLowerLimit", "280");
            fHigherTemp = appSettings.getString("TemperatureUpperLimit", "320");
            // The tenth is kept through the Fahrenheit conversion: a stored "285" gives 28.5 °C,
            // which is 83.3 °F, as the readings are converted.
            float fTempLower_c = Float.parseFloat(fLowerTemp)/10;
            float fTempHigher_c = Float.parseFloat(fHigherTemp)/10;
            fTempLower = u70_utility.celsiusToFahrenheit(fTempLower_c);
            fTempUpper = u70_utility.celsiusToFahrenheit(fTempHigher_c);
        }
        fLowerHumi = appSettings.getString("HumidityLowerLimit","400");
        fHigherHumi = appSettings.getString("HumidityUpperLimit","600");
        // Humidity limits are also tenths: the defaults "400" and "600" give 40.0 and 60.0
        // percent.
        fHumiLower = Float.parseFloat(fLowerHumi)/10;
        fHumiUpper = Float.parseFloat(fHigherHumi)/10;

        // A positive stable id limits the list to that stable's horses; zero or a negative id uses
        // the shared list in u60_list_holder. The adapter keeps the array object that field holds
        // at this moment, so a later reassignment of the field is not seen here.
        if ( stableID > 0 ) {
            items = u70_utility.getStableHorses(stableID);
        }else {
            items = u60_list_holder.horses;
        }
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        // The holder caches the child views so that a recycled row skips the findViewById calls.
        final u30_0_horses_adapter.r00_horses_view_holder viewHolder;

        // Only a new row is inflated. The farrier or standard layout is chosen by the account type
        // at that moment, and a recycled view keeps the layout it was built with. Both branches
        // fill the same holder fields, so the binding code below works with either layout.
        if (convertView == null) {
            if ( appSettings.getString("acctype","").equals("F") ){
                convertView = inflater.inflate(R.layout.r00_horses_farrier, null);
                viewHolder = new u30_0_horses_adapter.r00_horses_view_holder();
                viewHolder.r00_img_horse_picture = (ImageView)convertView.findViewById(R.id.r00_img_horse_picture);
                viewHolder.r00_lbl_horse_name = (TextView)convertView.findViewById(R.id.r00_lbl_horse_name);
                viewHolder.r00_lbl_horse_stable = (TextView)convertView.findViewById(R.id.r00_lbl_horse_stable);
                viewHolder.r00_lbl_registration_date = (TextView)convertView.findViewById(R.id.r00_lbl_registration_date);
                viewHolder.r00_lbl_reg_is_sync = (TextView)convertView.findViewById(R.id.r00_lbl_reg_is_sync);
                viewHolder.r00_lbl_temperature = (TextView)convertView.findViewById(R.id.r00_lbl_temperature);
                viewHolder.r00_lbl_humidity = (TextView)convertView.findViewById(R.id.r00_lbl_humidity);
                viewHolder.r00_btn_monitor_horse = (Button)convertView.findViewById(R.id.r00_btn_monitor_horse);
                viewHolder.r00_btn_graphs = (Button)convertView.findViewById(R.id.r00_btn_graphs);
                viewHolder.r00_btn_registrations = (Button)convertView.findViewById(R.id.r00_btn_registrations);
                viewHolder.r00_btn_rug_type = (Button)convertView.findViewById(R.id.r00_btn_rug_type);
                viewHolder.reading_layout = (LinearLayout) convertView.findViewById(R.id.reading_layout);
                viewHolder.details_layout = (LinearLayout) convertView.findViewById(R.id.details_layout);
                viewHolder.graphs_layout = (LinearLayout) convertView.findViewById(R.id.graphs_layout);
                viewHolder.weight_layout = (LinearLayout) convertView.findViewById(R.id.weight_layout);
                viewHolder.icons_layout =  (LinearLayout) convertView.findViewById(R.id.icons_layout);
                viewHolder.status_layout = (LinearLayout) convertView.findViewById(R.id.status_layout);
                viewHolder.view_layout = convertView.findViewById(R.id.view_layout);
                viewHolder.temperature_layout = (LinearLayout) convertView.findViewById(R.id.temperature_layout);

                viewHolder.horse_details = (ImageView) convertView.findViewById(R.id.a04_horse_dashboard_details_image);
                viewHolder.graph_details = (ImageView) convertView.findViewById(R.id.a04_horse_dashboard_graph_image);
                viewHolder.mMonitor = (Button) convertView.findViewById(R.id.a04_horse_dashboard_monitor_button);
                viewHolder.mWeight = (Button) convertView.findViewById(R.id.a04_horse_dashboard_weight_button);

                viewHolder.top_layout = (LinearLayout) convertView.findViewById(R.id.top_layout);

                convertView.setTag(viewHolder);
            }else {
                convertView = inflater.inflate(R.layout.r00_horses, null);
                viewHolder = new u30_0_horses_adapter.r00_horses_view_holder();
                viewHolder.r00_img_horse_picture = (ImageView) convertView.findViewById(R.id.r00_img_horse_picture);
                viewHolder.r00_lbl_horse_name = (TextView) convertView.findViewById(R.id.r00_lbl_horse_name);
                viewHolder.r00_lbl_horse_stable = (TextView) convertView.findViewById(R.id.r00_lbl_horse_stable);
                viewHolder.r00_lbl_registration_date = (TextView) convertView.findViewById(R.id.r00_lbl_registration_date);
                viewHolder.r00_lbl_reg_is_sync = (TextView) convertView.findViewById(R.id.r00_lbl_reg_is_sync);
                viewHolder.r00_lbl_temperature = (TextView) convertView.findViewById(R.id.r00_lbl_temperature);
                viewHolder.r00_lbl_humidity = (TextView) convertView.findViewById(R.id.r00_lbl_humidity);
                viewHolder.r00_btn_monitor_horse = (Button) convertView.findViewById(R.id.r00_btn_monitor_horse);
                viewHolder.r00_btn_graphs = (Button) convertView.findViewById(R.id.r00_btn_graphs);
                viewHolder.r00_btn_registrations = (Button) convertView.findViewById(R.id.r00_btn_registrations);
                viewHolder.r00_btn_rug_type = (Button) convertView.findViewById(R.id.r00_btn_rug_type);
                viewHolder.reading_layout = (LinearLayout) convertView.findViewById(R.id.reading_layout);
                viewHolder.details_layout = (LinearLayout) convertView.findViewById(R.id.details_layout);
                viewHolder.graphs_layout = (LinearLayout) convertView.findViewById(R.id.graphs_layout);
                viewHolder.weight_layout = (LinearLayout) convertView.findViewById(R.id.weight_layout);
                viewHolder.icons_layout =  (LinearLayout) convertView.findViewById(R.id.icons_layout);
                viewHolder.status_layout = (LinearLayout) convertView.findViewById(R.id.status_layout);
                viewHolder.view_layout = convertView.findViewById(R.id.view_layout);
                viewHolder.temperature_layout = (LinearLayout) convertView.findViewById(R.id.temperature_layout);

                viewHolder.horse_details = (ImageView) convertView.findViewById(R.id.a04_horse_dashboard_details_image);
                viewHolder.graph_details = (ImageView) convertView.findViewById(R.id.a04_horse_dashboard_graph_image);
                viewHolder.mMonitor = (Button) convertView.findViewById(R.id.a04_horse_dashboard_monitor_button);
                viewHolder.mWeight = (Button) convertView.findViewById(R.id.a04_horse_dashboard_weight_button);

                viewHolder.top_layout = (LinearLayout) convertView.findViewById(R.id.top_layout);

                convertView.setTag(viewHolder);
            }
        } else {
            // The tag set when the row was inflated gives back its holder.
            viewHolder = (u30_0_horses_adapter.r00_horses_view_holder) convertView.getTag();
        }

        // Any exception while binding, including a JSONException for a missing key, is caught at
        // the end. Binding stops at the failing step, and the row is returned with whatever it
        // showed by then.
        try {
            // The final local is captured by the click listeners below, so each listener acts on
            // the horse bound in this call; rebinding a recycled row replaces them.
            final JSONObject item = items.getJSONObject(pos);

            // A non-empty ZIMAGE is Base64 image data decoded into a bitmap; an empty one shows
            // the default horse drawable.
            final String image = item.getString("ZIMAGE");
            if (image != null && image.length() > 0) {
                viewHolder.r00_img_horse_picture.setImageBitmap(u70_utility.getImage(Base64.decode(image, Base64.DEFAULT)));
            } else {
                viewHolder.r00_img_horse_picture.setImageResource(R.drawable.horse_web);
            }

            // The stable is looked up by the horse's ZSTABLE key so that its name can be shown.
            stable = u70_utility.getStableFromPK(item.getInt("ZSTABLE"));

            viewHolder.r00_lbl_horse_name.setText(item.getString("ZNAME"));
            viewHolder.r00_lbl_horse_stable.setText(stable.getString("ZNAME"));

            // Server registrations are matched by ZSERVERID and local ones by the local key Z_PK;
            // a negative index means the server list has no entry for this horse.
            final int last_registration_index = u70_utility.getLastRegistrationIndex(u60_list_holder.last_registrations, item.getInt("ZSERVERID"));
            JSONArray horse_local_registrations = u05_cursor_helper.get_horse_local_registrations(db, item.getInt("Z_PK"));
            if (horse_local_registrations.length() > 0) {
                // Load local registrations before the server ones
                JSONObject last_registration = horse_local_registrations.getJSONObject(0);
                buildHorseCell(last_registration, viewHolder, true);
            } else if (last_registration_index >= 0) {
                // load the server registrations if no local are available
                JSONObject last_registration = u60_list_holder.last_registrations.getJSONObject(last_registration_index);
                buildHorseCell(last_registration, viewHolder,false);
            } else {
                // With no reading from either source, the row shows placeholders in black and
                // hides the date, so nothing from a horse drawn earlier in a recycled view stays
                // visible.
                viewHolder.r00_lbl_reg_is_sync.setText(activity.getResources().getString(R.string.r00_LBL_STILL_NO_READINGS));
                viewHolder.r00_lbl_reg_is_sync.setTextColor(Color.BLACK);
                viewHolder.r00_lbl_reg_is_sync.setPadding(0,0,0,0);
                viewHolder.r00_lbl_registration_date.setVisibility(View.GONE);
                viewHolder.r00_lbl_temperature.setText(activity.getResources().getString(R.string.r00_LBL_NOT_AVALILABLE));
                viewHolder.r00_lbl_temperature.setTextColor(Color.BLACK);
                viewHolder.r00_lbl_humidity.setText(activity.getResources().getString(R.string.r00_LBL_NOT_AVALILABLE));
                viewHolder.r00_lbl_humidity.setTextColor(Color.BLACK);
            }

            if (show_rug_advisor) {
                // The beacon is found by the horse's local key. Without one, the monitor controls
                // are hidden and the remaining layouts are padded instead.
                JSONObject beacon = u70_utility.getBeaconFromHorsePK(item.getInt("Z_PK"));
                if (beacon != null) {
                    // Each visibility set here undoes the hidden state that a recycled row of a
                    // horse without a beacon may carry.
                    viewHolder.r00_btn_monitor_horse.setVisibility(View.VISIBLE);
                    viewHolder.reading_layout.setVisibility(View.VISIBLE);
                    viewHolder.view_layout.setVisibility(View.VISIBLE);
                    // A recycled row of a horse without a beacon had these padded.
                    viewHolder.graphs_layout.setPadding(0, 0, 0, 0);
                    viewHolder.weight_layout.setPadding(0, 0, 0, 0);
                    viewHolder.details_layout.setPadding(0, 0, 0, 0);
                    // The monitor button is labelled with the beacon's name.
                    viewHolder.r00_btn_monitor_horse.setText(String.format(Locale.getDefault(), "%s", beacon.getString("ZNAME")));
                    viewHolder.r00_btn_monitor_horse.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the beacon reader for this horse only; if Z_PK cannot be read,
                            // the exception is swallowed and no screen opens.
                            Intent intent = new Intent(activity, a15_read_beacons.class);
                            try {
                                intent.putExtra("IS_SINGLE_READ", true);
                                intent.putExtra("HORSE_PK", item.getInt("Z_PK"));
                                activity.startActivity(intent);
                            } catch (JSONException e) {

                            }
                        }
                    });

                    //Monitor Beacon
                    viewHolder.mMonitor.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity, a15_read_beacons.class);
                            try {
                                intent.putExtra("IS_SINGLE_READ", true);
                                intent.putExtra("HORSE_PK", item.getInt("Z_PK"));
                                activity.startActivity(intent);
                            } catch (JSONException e) {

                            }
                        }
                    });
                }else{
                    viewHolder.r00_btn_monitor_horse.setVisibility(View.GONE);
                    viewHolder.reading_layout.setVisibility(View.GONE);
                    viewHolder.view_layout.setVisibility(View.GONE);
                    // Padding in pixels, as setPadding takes them: 40 on the left and right of the
                    // graphs layout, 40 on the left of the weight layout and 40 below the details
                    // layout.
                    viewHolder.graphs_layout.setPadding(40, 0, 40, 0);
                    viewHolder.weight_layout.setPadding(40, 0, 0, 0);
                    viewHolder.details_layout.setPadding(0, 0, 0, 40);
                }

                // Reg List
                viewHolder.r00_btn_registrations.setVisibility(View.VISIBLE);
                viewHolder.r00_btn_registrations.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // a farrier account works on the horse's services
                        Intent intent = new Intent(activity, appSettings.getString("acctype", "").equals("F") ? a04_horse_dashboard_farrier.class : a04_horse_dashboard.class);
                        // ITEMS is passed as an empty string. If either key cannot be read, both
                        // extras fall back to 0 and the screen still opens.
                        intent.putExtra("ITEMS", "");
                        try {
                            intent.putExtra("HORSE_PK", item.getInt("Z_PK"));
                            intent.putExtra("STABLE_PK", item.getInt("ZSTABLE"));
                        }catch (JSONException e){
                            intent.putExtra("HORSE_PK", 0);
                            intent.putExtra("STABLE_PK", 0);
                        }

                        activity.startActivity(intent);
                    }
                });

                //Horse Dashboard
                viewHolder.horse_details.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // a farrier account works on the horse's services
                        Intent intent = new Intent(activity, appSettings.getString("acctype", "").equals("F") ? a04_horse_dashboard_farrier.class : a04_horse_dashboard.class);
                        intent.putExtra("ITEMS", "");
                        try {
                            intent.putExtra("HORSE_PK", item.getInt("Z_PK"));
                            intent.putExtra("STABLE_PK", item.getInt("ZSTABLE"));
                        }catch (JSONException e){
                            intent.putExtra("HORSE_PK", 0);
                            intent.putExtra("STABLE_PK", 0);
                        }

                        activity.startActivity(intent);
                    }
                });

                // Rug Weights List
                viewHolder.r00_btn_rug_type.setVisibility(View.VISIBLE);
                activity.getResources().getString(R.string.r00_LBL_RUG);

                String[] rug_types = activity.getResources().getStringArray(R.array.rug_types);
                // ZRUGTYPE indexes the rug_types string array. An index outside it throws
                // ArrayIndexOutOfBoundsException, which the outer catch takes, so the listeners
                // after this point are not set for the row.
                String lbl_type = rug_types[item.getInt("ZRUGTYPE")];

                //Give colour to the rug weight text
                if (item.getInt("ZRUGTYPE") == 0) {
                    viewHolder.r00_btn_rug_type.setTextColor(Color.parseColor("#89cc5e"));
                } else if (item.getInt("ZRUGTYPE") == 1) {
                    viewHolder.r00_btn_rug_type.setTextColor(Color.parseColor("#f39d08"));
                } else if (item.getInt("ZRUGTYPE") == 2) {
                    viewHolder.r00_btn_rug_type.setTextColor(Color.RED);
                }

                viewHolder.r00_btn_rug_type.setText(String.format(Locale.getDefault(), "%s", lbl_type));
                viewHolder.r00_btn_rug_type.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The host activity must be an a01_tabelle: the horse is stored in its
                            // horse field before the table screen with ID_TABELLA 205 opens. With
                            // any other host the cast throws, the catch prints it, and nothing
                            // opens.
                            final int horse_pk = item.getInt("Z_PK");
                            ((a01_tabelle) activity).horse = u70_utility.getHorseFromPK(horse_pk);
                            Intent intent = new Intent(activity, a01_tabelle.class);
                            intent.putExtra("ID_TABELLA", 205);
                            // The request code carries the row position offset by 1000, so row 3
                            // gives 1003 and the result can be matched to its row.
                            activity.startActivityForResult(intent, pos+1000);
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                //Weight
                viewHolder.mWeight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            final int horse_pk = item.getInt("Z_PK");
                            ((a01_tabelle) activity).horse = u70_utility.getHorseFromPK(horse_pk);
                            Intent intent = new Intent(activity, a01_tabelle.class);
                            intent.putExtra("ID_TABELLA", 205);
                            activity.startActivityForResult(intent, pos+1000);
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Temperature & Humidity readings
                viewHolder.temperature_layout.setOnClickListener(new View.OnClickListener() { //Open individual horse reg list
                    @Override
                    public void onClick(View v) {
                        // Opens the readings table for this horse; an unreadable Z_PK passes 0
                        // instead.
                        Intent intent = new Intent(activity, a01_tabelle.class);
                        try {
                            intent.putExtra("HORSE_PK", item.getInt("Z_PK"));
                        } catch (JSONException e) {
                            intent.putExtra("HORSE_PK", 0);
                        }
                        intent.putExtra("ID_TABELLA", 301);  //ID for readings
                        activity.startActivity(intent);
                    }
                });

                viewHolder.r00_btn_graphs.setVisibility(View.VISIBLE);
                viewHolder.r00_btn_graphs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The graph screen gets the horse's name, server id and rug label. If any
                        // key fails, all three are set to empty strings, overwriting any value
                        // already put.
                        Intent intent = new Intent(activity, a14_graph.class);
                        intent.putExtra("ITEMS", "");
                        try {
                            intent.putExtra("HORSE_NAME", item.getString("ZNAME"));
                            intent.putExtra("HORSE_ID", item.getString("ZSERVERID"));

                            String[] rug_types = activity.getResources().getStringArray(R.array.rug_types);
                            String lbl_type = rug_types[item.getInt("ZRUGTYPE")];
                            intent.putExtra("HORSE_RUG_WEIGHT", String.format(Locale.getDefault(), "%s", lbl_type));
                        }catch (JSONException e){
                            intent.putExtra("HORSE_NAME", "");
                            intent.putExtra("HORSE_ID", "");
                            intent.putExtra("HORSE_RUG_WEIGHT", "");
                        }
                        activity.startActivity(intent);
                    }
                });

                //Graph Dashboard
                viewHolder.graph_details.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same screen and extras as the graphs button.
                        Intent intent = new Intent(activity, a14_graph.class);
                        intent.putExtra("ITEMS", "");
                        try {
                            intent.putExtra("HORSE_NAME", item.getString("ZNAME"));
                            intent.putExtra("HORSE_ID", item.getString("ZSERVERID"));

                            String[] rug_types = activity.getResources().getStringArray(R.array.rug_types);
                            String lbl_type = rug_types[item.getInt("ZRUGTYPE")];
                            intent.putExtra("HORSE_RUG_WEIGHT", String.format(Locale.getDefault(), "%s", lbl_type));
                        }catch (JSONException e){
                            intent.putExtra("HORSE_NAME", "");
                            intent.putExtra("HORSE_ID", "");
                            intent.putExtra("HORSE_RUG_WEIGHT", "");
                        }

                        activity.startActivity(intent);
                    }
                });
            } else {
                // Without readings, the buttons and action layouts are hidden, and the top layout
                // gets 30 pixels of bottom padding.
                viewHolder.r00_btn_monitor_horse.setVisibility(View.GONE);
                viewHolder.r00_btn_graphs.setVisibility(View.GONE);
                viewHolder.r00_btn_registrations.setVisibility(View.GONE);
                viewHolder.r00_btn_rug_type.setVisibility(View.GONE);
                viewHolder.reading_layout.setVisibility(View.GONE);
                viewHolder.graphs_layout.setVisibility(View.GONE);
                viewHolder.weight_layout.setVisibility(View.GONE);
                viewHolder.details_layout.setVisibility(View.GONE);
                viewHolder.status_layout.setVisibility(View.GONE);
                viewHolder.icons_layout.setVisibility(View.GONE);
                viewHolder.top_layout.setPadding(0, 0, 0, 30);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Fills the date, sync state and reading labels from one registration. isLocal says whether it
     * came from the local database, which decides how the date is read and which sync label is
     * shown. Any failure, such as a malformed date or a reading that is not a number, is caught
     * and printed, and the labels keep what was set before that step.
     */
    private void buildHorseCell(JSONObject last_registration, u30_0_horses_adapter.r00_horses_view_holder viewHolder, boolean isLocal) {
        try {
            Date date;
            if (isLocal) {
                // Local registrations hold the date as epoch milliseconds.
                date = new Date(last_registration.getLong("RegistrationDate"));
            } else {
                // Server registrations hold the date as text in this pattern; it is read in the
                // device's default time zone, because the formatter sets none.
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                date = formatter.parse(last_registration.getString("RegistrationDate"));
            }

            // Shown as day/month/year with 24-hour time, after the LBL_LAST_READ text.
            DateFormat cool_formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
            String cool_date = cool_formatter.format(date);
            String cool_date_label = String.format(Locale.getDefault(),"%s %s", activity.getResources().getString(R.string.LBL_LAST_READ), cool_date);
            viewHolder.r00_lbl_registration_date.setText(cool_date_label);
            // A recycled row of a horse without readings had the date hidden.
            viewHolder.r00_lbl_registration_date.setVisibility(View.VISIBLE);


            // The age is the current time minus the reading time, in milliseconds, and 40 hours is
            // 40 × 3,600,000 = 144,000,000 ms. A reading dated in the future gives a negative age
            // and stays green.
            long reg_date = date.getTime();
            long today = Calendar.getInstance().getTime().getTime();
            // Older than 40 hours
            if ((today - reg_date) > 144000000L) {
                viewHolder.r00_lbl_registration_date.setTextColor(Color.RED);
            } else {
                viewHolder.r00_lbl_registration_date.setTextColor(ContextCompat.getColor(activity, R.color.horsepalGreen));
            }

            // A local registration has not yet reached the server, so it is marked as not synced,
            // in red.
            if (isLocal) {
                viewHolder.r00_lbl_reg_is_sync.setText(activity.getResources().getString(R.string.r00_LBL_NOT_SYNCED));
                viewHolder.r00_lbl_reg_is_sync.setTextColor(Color.RED);
            } else {
                viewHolder.r00_lbl_reg_is_sync.setText(activity.getResources().getString(R.string.r00_LBL_SYNCED));
                viewHolder.r00_lbl_reg_is_sync.setTextColor(ContextCompat.getColor(activity,R.color.horsepalGreen));
            }

            // The text values are parsed so they can be compared with the limits; a value that is
            // not a number throws NumberFormatException before the reading labels are set.
            Double fTemp = Double.parseDouble(last_registration.getString("Temperature"));
            Double fHumi =  Double.parseDouble(last_registration.getString("Humidity"));

            if (appSettings.getString("TemperatureScale", "0").equals("0")) {
                // Celsius shows the stored text as it is; only the Fahrenheit value is formatted,
                // to one decimal.
                viewHolder.r00_lbl_temperature.setText(last_registration.getString("Temperature") + "\u00B0C");
            }else {
                // Converts in place so the comparison below uses the shown scale: 30.0 °C becomes
                // 30.0 × 1.8 + 32 = 86.0 °F.
                fTemp = (fTemp * 1.8) + 32;
                String sTempF = String.format(Locale.getDefault(),"%.1f\u00B0F", fTemp);
                viewHolder.r00_lbl_temperature.setText(sTempF);
            }
            // Humidity is shown as the stored text with a percent sign and needs no scale
            // conversion.
            viewHolder.r00_lbl_humidity.setText(last_registration.getString("Humidity") + "%");

            // Values on a limit count as in range: with the default upper limit of 32.0, a reading
            // of 32.0 is green and 32.1 is red.
            if(fTemp > fTempUpper){
                viewHolder.r00_lbl_temperature.setTextColor(Color.RED);  //Hotter
            }else if(fTemp < fTempLower ){
                viewHolder.r00_lbl_temperature.setTextColor(Color.parseColor("#1E88E5")); //Blue
            }else{
                viewHolder.r00_lbl_temperature.setTextColor(ContextCompat.getColor(activity, R.color.horsepalGreen));
            }

            // Humidity follows the same rule: with the defaults, 40.0 to 60.0 inclusive is green,
            // lower is blue and higher is red.
            if(fHumi > fHumiUpper){
                viewHolder.r00_lbl_humidity.setTextColor(Color.RED);
            }else if(fHumi < fHumiLower ){
                viewHolder.r00_lbl_humidity.setTextColor(Color.parseColor("#1E88E5")); //Blue
            }else {
                viewHolder.r00_lbl_humidity.setTextColor(ContextCompat.getColor(activity, R.color.horsepalGreen));
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        // A null item array gives an empty list rather than an exception.
        int count = 0;
        if (items != null) {
            count = items.length();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, boxed, not the horse JSON object; the horse can only be
        // reached through items.
        return position;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an id follows the row's place in the list, not the horse in
        // it.
        return position;
    }

    /**
     * One holder per inflated row view, kept in the view's tag; findViewById fills its fields
     * once, and they are reused on every rebind.
     */
    static class r00_horses_view_holder {
        ImageView r00_img_horse_picture;
        TextView r00_lbl_horse_name;
        TextView r00_lbl_horse_stable;
        TextView r00_lbl_registration_date;
        TextView r00_lbl_reg_is_sync;
        TextView r00_lbl_temperature;
        TextView r00_lbl_humidity;

        Button r00_btn_monitor_horse;
        Button r00_btn_graphs;
        Button r00_btn_registrations;
        Button r00_btn_rug_type;

        /**
         * Layouts that getView shows, hides or pads per row, depending on whether readings are
         * shown and whether the horse has a beacon.
         */
        LinearLayout details_layout, graphs_layout, weight_layout, status_layout, reading_layout, icons_layout, temperature_layout;
        View view_layout;
        LinearLayout top_layout;

        ImageView horse_details;
        ImageView graph_details;
        Button mMonitor;
        Button mWeight;
    }
}
