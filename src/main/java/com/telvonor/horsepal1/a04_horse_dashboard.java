/*
 * Shows one horse's profile and its newest sensor reading, and opens the screens that work on that
 * horse. onCreate builds the toolbar, sends a screen view and reads the horse and stable keys from
 * the launching intent. onStart then loads both records, fills the labelled fields, age and photo,
 * and colours the latest temperature and humidity against the limits in appSettings. Values set in
 * onStart (horse_id, horse_name, stable) feed the click handlers, which pass them on as extras.
 * The editor is opened for a result, so a deletion there closes this screen.
 */
package com.telvonor.horsepal1;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class a04_horse_dashboard extends u10_base_activity {

    /**
     * Display names for breed and colour, picked by the numeric positions stored in ZBREED and
     * ZCOLOUR; reloaded from resources on each onStart.
     */
    protected String breeds[];
    protected String colors[];
    /**
     * Alarm limits in display units, meaning degrees in the chosen scale and percent humidity.
     * They are set near the end of onStart and compared with the newest reading.
     */
    float fHumiLower, fHumiUpper, fTempLower, fTempUpper;
    TextView mTitle;
    /**
     * Records that u70_utility returns for horse_pk and stable_pk, read again on every onStart.
     */
    JSONObject horse, stable;
    /**
     * horse_pk and stable_pk are local keys from the intent, 0 when absent. horse_id is the server
     * id ZSERVERID, used to find readings and passed to the invitation and document screens.
     */
    int horse_pk, stable_pk, horse_id;

    ImageView a04_horse_image;

    TextView a04_horse_d_stable;
    TextView a04_horse_d_pet_name;
    TextView a04_horse_d_passport;
    TextView a04_horse_d_rfid;
    TextView a04_horse_d_yob;
    TextView a04_horse_d_age;
    TextView a04_horse_d_breed_type;
    TextView a04_horse_d_colour;
    TextView a04_horse_d_height;

    TextView a04_horse_dashboard_lbl_registration_date, a04_horse_dashboard_lbl_temperature, a04_horse_dashboard_lbl_humidity;

    String horse_name;

    // ANALYTICS

    private Tracker mTracker;

    // ANALYTICS

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a04_horse_dashboard);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // setToolbarAndTitle calls getSupportActionBar, so the toolbar must be installed first. It
        // also creates mTitle, which onStart writes to.
        setSupportActionBar(toolbar);

        setToolbarAndTitle();

        // Obtain the shared Tracker instance.
        a0_app application = (a0_app) getApplication();
        // Each onCreate sends one screen view hit under this name.
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Horse Grid");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        Intent myIntent = getIntent();
        // Read once here; onStart reads the records by these keys every time the screen becomes
        // visible.
        horse_pk =  myIntent.getIntExtra("HORSE_PK", 0);
        stable_pk = myIntent.getIntExtra("STABLE_PK", 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reading the horse on every start, not in onCreate, shows edits made from the pedigree
        // once it returns, and closes this screen when the horse was deleted there.
        // Without this return, onStart would go on to dereference a null horse.
        horse = u70_utility.getHorseFromPK(horse_pk);
        if (horse == null) {
            finish();
            return;
        }
        stable = u70_utility.getStableFromPK(stable_pk);

        breeds = getResources().getStringArray(R.array.horse_breeds);
        colors = getResources().getStringArray(R.array.horse_colors);

        a04_horse_image = (ImageView) findViewById(R.id.a04_horse_image);
        a04_horse_d_stable = (TextView) findViewById(R.id.a04_horse_d_stable);
        a04_horse_d_pet_name = (TextView) findViewById(R.id.a04_horse_d_pet_name);
        a04_horse_d_passport = (TextView) findViewById(R.id.a04_horse_d_passport);
        a04_horse_d_rfid = (TextView) findViewById(R.id.a04_horse_d_rfid);
        a04_horse_d_yob = (TextView) findViewById(R.id.a04_horse_d_yob);
        a04_horse_d_age = (TextView) findViewById(R.id.a04_horse_d_age);
        a04_horse_d_breed_type = (TextView) findViewById(R.id.a04_horse_d_breed_type);
        a04_horse_d_colour = (TextView) findViewById(R.id.a04_horse_d_colour);
        a04_horse_d_height = (TextView) findViewById(R.id.a04_horse_d_height);

        // Labels are upper-cased resource strings. Each field below is HTML with a grey label
        // (#adadad) followed by a black value.
        String stableTitle = getResources().getString(R.string.a04_stable).toUpperCase();        String petTitle = getResources().getString(R.string.a04_pet_name).toUpperCase();
        String rfidTitle = getResources().getString(R.string.a04_rfid).toUpperCase();
        String passportTitle = getResources().getString(R.string.a04_passport).toUpperCase();
        String colourTitle = getResources().getString(R.string.a04_colour).toUpperCase();
        String heightTitle = getResources().getString(R.string.a04_height).toUpperCase();
        String yobTitle = getResources().getString(R.string.a04_year).toUpperCase();
        String breedTitle = getResources().getString(R.string.a04_breed).toUpperCase();
        String ageTitle = getResources().getString(R.string.a04_age).toUpperCase();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
        float pic = dpHeight/3;
        float picfin = pic*2f;

        System.out.println("DPPPPPP " + dpHeight + " pic " + pic + " picfinal " + picfin);

        // A missing key throws JSONException, which skips every remaining field in this block and
        // leaves those views unchanged.
        try {
            horse_id = horse.getInt("ZSERVERID");
            horse_name = horse.getString("ZNAME");

            mTitle.setText(horse.getString("ZNAME"));


            // Stable, pet name and year of birth are upper-cased; passport, RFID and height are
            // shown as stored.
            a04_horse_d_stable.setText(Html.fromHtml("<font color=\"#adadad\"> " + stableTitle + ":</font>" + " <font color=\"#000000\">" + stable.getString("ZNAME").toUpperCase() + "</font>"));
            a04_horse_d_pet_name.setText(Html.fromHtml("<font color=\"#adadad\"> " + petTitle + ":</font>" + " <font color=\"#000000\">" + horse.getString("ZPETNAME").toUpperCase() + "</font>"));
            a04_horse_d_passport.setText(Html.fromHtml("<font color=\"#adadad\"> " + passportTitle + ":</font>" + " <font color=\"#000000\">" + horse.getString("ZPASSPORTNUMBER") + "</font>"));
            a04_horse_d_rfid.setText(Html.fromHtml("<font color=\"#adadad\"> " + rfidTitle + ":</font>" + " <font color=\"#000000\">" + horse.getString("ZRFID") + "</font>"));
            a04_horse_d_yob.setText(Html.fromHtml("<font color=\"#adadad\"> " + yobTitle + ":</font>" + " <font color=\"#000000\">" + horse.getString("ZYOB").toUpperCase() + "</font>"));
            // ZBREED and ZCOLOUR hold positions in R.array.horse_breeds and R.array.horse_colors
            // as text. Only JSONException is caught here, so a non-numeric or out-of-range colour
            // is not handled by this block; a breed that is (the sync stores -1 for a breed name
            // not in the list) shows no breed.
            int breed = horse.optInt("ZBREED", -1);
            a04_horse_d_breed_type.setText(Html.fromHtml("<font color=\"#adadad\"> " + breedTitle + ":</font>" + " <font color=\"#000000\">" + (breed >= 0 && breed < breeds.length ? breeds[breed].toUpperCase() : "") + "</font>"));
            a04_horse_d_colour.setText(Html.fromHtml("<font color=\"#adadad\"> " + colourTitle + ":</font>" + " <font color=\"#000000\">" + colors[Integer.parseInt(horse.getString("ZCOLOUR"))].toUpperCase() + "</font>"));
            a04_horse_d_height.setText(Html.fromHtml("<font color=\"#adadad\"> " + heightTitle + ":</font>" + " <font color=\"#000000\">" + horse.getString("ZHEIGHT") + "</font>"));

            // Age is a difference of calendar years. A YOB of N shows this_year - N and ignores
            // where the birthday falls in the year; a YOB of 0 or below leaves the value empty.
            int yob = Integer.parseInt(horse.getString("ZYOB"));

            if (yob > 0) {
                int this_year = Calendar.getInstance().get(Calendar.YEAR);
                a04_horse_d_age.setText(Html.fromHtml("<font color=\"#adadad\"> " + ageTitle + ":</font>" + " <font color=\"#000000\">" + String.format(Locale.getDefault(), "%d", this_year - yob) + "</font>"));
            } else {
                a04_horse_d_age.setText(Html.fromHtml("<font color=\"#adadad\"> " + ageTitle + ":</font>" + " <font color=\"#000000\">" + "</font>"));
            }

            System.out.println("breed "+horse.getString("ZBREED"));

            String image = horse.getString("ZIMAGE");
            System.out.println("image " + image);

            // ZIMAGE holds Base64 text that is decoded to bytes and turned into a Bitmap by
            // u70_utility.getImage. An empty string leaves the image view as it was.
            if (image != null && image.length() > 0) {
                Bitmap current_foto = u70_utility.getImage(Base64.decode(image, Base64.DEFAULT));
                a04_horse_image.setImageBitmap(current_foto);
            }

        } catch (JSONException e) {
            // Reset so the reading lookup and the click handlers use id 0 and an empty name. This
            // happens even when ZSERVERID was read before a later key failed.
            horse_id = 0;
            horse_name = "";
            e.printStackTrace();
        }

        a04_horse_dashboard_lbl_registration_date = (TextView) findViewById(R.id.a04_horse_dashboard_lbl_registration_date);
        a04_horse_dashboard_lbl_temperature = (TextView) findViewById(R.id.a04_horse_dashboard_lbl_temperature);
        a04_horse_dashboard_lbl_humidity = (TextView) findViewById(R.id.a04_horse_dashboard_lbl_humidity);

        // Limits are stored in tenths of a degree Celsius and of a percent; under Fahrenheit they
        // are converted as the horses list converts them, keeping the tenth (28.5 °C is 83.3 °F).
        fTempLower = Float.parseFloat(appSettings.getString("TemperatureLowerLimit", "280")) / 10;
        fTempUpper = Float.parseFloat(appSettings.getString("TemperatureUpperLimit", "320")) / 10;
        // Any scale value other than "0" means Fahrenheit, the same test the temperature label
        // uses further down.
        if (!appSettings.getString("TemperatureScale", "0").equals("0")) {
            fTempLower = u70_utility.celsiusToFahrenheit(fTempLower);
            fTempUpper = u70_utility.celsiusToFahrenheit(fTempUpper);
        }
        // Humidity needs no conversion: the defaults "400" and "600" give 40.0 % and 60.0 %, as
        // "280" and "320" give 28.0 and 32.0 °C.
        fHumiLower = Float.parseFloat(appSettings.getString("HumidityLowerLimit", "400")) / 10;
        fHumiUpper = Float.parseFloat(appSettings.getString("HumidityUpperLimit", "600")) / 10;

        // u60_list_holder.last_registrations holds the newest readings. A negative index means
        // this horse has none, and the three reading labels are left untouched.
        int last_registration_index = u70_utility.getLastRegistrationIndex(u60_list_holder.last_registrations, horse_id);

        if (last_registration_index >= 0) {
            try {
                JSONObject last_registration = u60_list_holder.last_registrations.getJSONObject(last_registration_index);
                // The timestamp carries no zone, so it is read in the device's default time zone.
                // It is then shown as weekday, day, month name and time in the device language,
                // after the LBL_LAST_READ text.
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                Date date = formatter.parse(last_registration.getString("RegistrationDate"));
                String coolDate = new SimpleDateFormat("EEEE dd MMMM HH:mm", Locale.getDefault()).format(date);
                coolDate = String.format(Locale.getDefault(), "%s %s", getResources().getString(R.string.LBL_LAST_READ), coolDate);

                a04_horse_dashboard_lbl_registration_date.setText(coolDate);

                // The age of the reading in milliseconds picks the colour. Over 40 hours
                // (144,000,000 ms) is red, otherwise green; a timestamp in the future gives a
                // negative age and stays green.
                long reg_date = date.getTime();
                long cur_date = Calendar.getInstance().getTime().getTime();
                // reading older than 40 hours
                if (cur_date - reg_date > 40L * 60 * 60 * 1000) {
                    a04_horse_dashboard_lbl_registration_date.setTextColor(Color.RED);
                } else {
                    a04_horse_dashboard_lbl_registration_date.setTextColor(ContextCompat.getColor(this, R.color.horsepalGreen));
                }

                // Parsed to numbers only for the limit checks; the labels show the stored strings.
                Double fTemp = Double.parseDouble(last_registration.getString("Temperature"));
                Double fHumi = Double.parseDouble(last_registration.getString("Humidity"));

                // Celsius shows the stored text unchanged. Fahrenheit converts fTemp in place so
                // the checks below use the same scale as fTempLower and fTempUpper. For example,
                // 30.0 °C becomes 86.0 and is shown as "86.0°F", using the locale's decimal
                // separator.
                if (appSettings.getString("TemperatureScale", "0").equals("0")){
                    a04_horse_dashboard_lbl_temperature.setText(last_registration.getString("Temperature") + "°C");
                }else{
                    fTemp = (1.8 * fTemp) + 32;
                    String sTempF = String.format(Locale.getDefault(),"%.1f°F", fTemp);
                    a04_horse_dashboard_lbl_temperature.setText(sTempF);
                }

                a04_horse_dashboard_lbl_humidity.setText(last_registration.getString("Humidity") + "%");

                // Above the upper limit is red, below the lower limit is blue, and anything
                // between them, limits included, is green. With the defaults of 28.0–32.0 °C, a
                // reading of 32.5 is red and 27.9 is blue.
                if (fTemp > fTempUpper) {
                    a04_horse_dashboard_lbl_temperature.setTextColor(Color.RED);
                } else if (fTemp < fTempLower) {
                    a04_horse_dashboard_lbl_temperature.setTextColor(Color.parseColor("#1E88E5"));
                } else {
                    a04_horse_dashboard_lbl_temperature.setTextColor(ContextCompat.getColor(this, R.color.horsepalGreen));
                }

                // Same rule for humidity: with the defaults of 40–60 %, 65 is red and 35 is blue.
                if (fHumi > fHumiUpper) {
                    a04_horse_dashboard_lbl_humidity.setTextColor(Color.RED);
                } else if (fHumi < fHumiLower) {
                    a04_horse_dashboard_lbl_humidity.setTextColor(Color.parseColor("#1E88E5"));
                } else {
                    a04_horse_dashboard_lbl_humidity.setTextColor(ContextCompat.getColor(this, R.color.horsepalGreen));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home item is the up arrow enabled in setToolbarAndTitle and only closes this screen;
        // any other item goes to the base class.
        boolean retorno = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                retorno = true;
                break;
            default:
                retorno = super.onOptionsItemSelected(item);
                break;
        }

        return retorno;
    }

    /**
     * Opens a01_tabelle with ID_TABELLA 4 and the stable's coordinates as strings. If either
     * coordinate key is missing, both become "0" and the horse key becomes 0.
     */
    public void onHorseRugClick(View v){
        Intent intent = new Intent(a04_horse_dashboard.this, a01_tabelle.class);
        try {
            intent.putExtra("STABLE_LAT", stable.getString("ZLATITUDE"));
            intent.putExtra("STABLE_LON", stable.getString("ZLONGITUDE"));
            intent.putExtra("HORSE_PK", horse_pk);
        }catch (JSONException ex){
            intent.putExtra("STABLE_LAT", "0");
            intent.putExtra("STABLE_LON", "0");
            intent.putExtra("HORSE_PK", 0);
        }
        intent.putExtra("ID_TABELLA", 4);
        startActivity(intent);
    }

    public void onHorseDetailsClick(View v){
        Intent intent = new Intent(a04_horse_dashboard.this, a17_horse_details.class);
        intent.putExtra("HORSE_PK", horse_pk);
        intent.putExtra("STABLE_PK", stable_pk);
        startActivity(intent);
    }

    /**
     * Screens opened from here get the local HORSE_PK, the server HORSE_ID, or both, as each
     * handler shows. horse_id and horse_name come from the last onStart.
     */
    public void onHorseInviteClick(View v){
        Intent intent = new Intent(a04_horse_dashboard.this, a13_invitations.class);
        intent.putExtra("HORSE_PK", horse_pk);
        intent.putExtra("HORSE_ID", horse_id);
        intent.putExtra("HORSE_NAME", horse_name);
        startActivity(intent);
    }

    public void onHorseRegsClick(View v){
        Intent intent = new Intent(a04_horse_dashboard.this, a16_breeding.class);
        intent.putExtra("HORSE_PK", horse_pk);
        startActivity(intent);
    }

    /**
     * a01_tabelle is opened with ID_TABELLA 4, 12 and 303 by the handlers in this class.
     */
    public void onHorsePurchaseClick(View v){
        Intent intent = new Intent(a04_horse_dashboard.this, a01_tabelle.class);
        intent.putExtra("ID_TABELLA", 12);
        intent.putExtra("HORSE_PK", horse_pk);
        intent.putExtra("HORSE_NAME", horse_name);
        startActivity(intent);
    }

    public void onHorseDocsClick(View v){
        Intent intent = new Intent(a04_horse_dashboard.this, a01_tabelle.class);
        intent.putExtra("ID_TABELLA", 303);
        intent.putExtra("HORSE_ID", horse_id);
        intent.putExtra("HORSE_NAME", horse_name);
        startActivity(intent);
    }

    public void onHorseEdit(View v) {

        Intent intent = new Intent(a04_horse_dashboard.this, a04_horse_l.class);
        intent.putExtra("IS_NEW", false);
        intent.putExtra("HORSE_PK", horse_pk);
        // Request code 1 is the one onActivityResult checks for a deletion.
        startActivityForResult(intent, 1);
    }

    public void onMediaClick(View v){
        Intent intent = new Intent(a04_horse_dashboard.this, a19_media.class);
        intent.putExtra("HORSE_PK", horse_id);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result is examined. A deletion closes this screen; otherwise onStart reloads
        // the horse when the screen shows again.
        if (resultCode == RESULT_OK){
            switch (requestCode){
                case 1: {

                    if (data.getBooleanExtra("HORSE_DELETED", false)) {
                        finish();
                    }

                    break;
                }
            }
        }
    }

    // -- toolbar

    public void setToolbarAndTitle() {

        // Get a support ActionBar corresponding to this toolbar
        ActionBar abar = getSupportActionBar();

        LayoutInflater inflater = getLayoutInflater();
        // The inflated view replaces the platform title, centred at its own width. mTitle points
        // into it, so mTitle exists only after this method has run.
        View viewActionBar = inflater.inflate(R.layout.app_bar, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
        abar.setCustomView(viewActionBar, params);
        abar.setDisplayShowCustomEnabled(true);
        abar.setDisplayShowTitleEnabled(false);
        abar.setDisplayHomeAsUpEnabled(true);
        abar.setDisplayShowHomeEnabled(true);
        abar.setHomeButtonEnabled(true);
        mTitle = (TextView) viewActionBar.findViewById(R.id.actionbar_textview);

        GradientDrawable gradient = new GradientDrawable();
        // Two-colour gradient running left to right, used as the bar background.
        gradient.setColors(new int[]{Color.parseColor("#157ae2"), Color.parseColor("#89cc5e")});
        gradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        abar.setBackgroundDrawable(gradient);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
