/*
 * Stores a stable with one horse in the app's SQLite database and loads both into u60_list_holder,
 * as the app does. It then opens a01_tabelle with the stable's coordinates, as the horse
 * dashboard's rug button does, against forecasts registered on the stub server by
 * Rugs.giveForecast. Helpers read a forecast row's day and night halves as "weather temperature
 * weight" text. tap clicks a half and returns the intent it started, which the tests feed to
 * a06_recommendations and, from there, to a07_rug_detail. Each test resets the server, so only the
 * forecasts it registers exist.
 */
package com.telvonor.horsepal1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Rugs;
import stubserver.Store;
import stubserver.StubServer;

/** The rug advisor as the horse dashboard's rug button opens it: forecast, recommendations, a rug's detail. */
@RunWith(RobolectricTestRunner.class)
public class RugAdvisorTest {

    /**
     * Days in epoch seconds; DAY2 is exactly one day (86400 s) after DAY1.
     */
    private static final long DAY1 = 1768478400L, DAY2 = DAY1 + 86400;

    @BeforeClass
    public static void startBackend() {
        StubServer.start();
    }

    @Before
    public void resetBackend() {
        StubServer.reset();
    }

    /** A stable at 52.37, 4.89 with one horse, stored and loaded as the app does; returns the horse's Z_PK. */
    private static int horse(int clipped, int condition, int pony) throws Exception {
        SQLiteDatabase db = new u00_sql_helper(RuntimeEnvironment.getApplication(), "HorsePal.sqlite", 1).getWritableDatabase();
        db.execSQL("INSERT INTO ZSTABLE (ZNAME, ZADDRESS, ZLATITUDE, ZLONGITUDE, ZSERVERID) VALUES ('North Barn', 'Lane 1', '52.37', '4.89', 0)");
        db.execSQL("INSERT INTO ZHORSE (ZNAME, ZSTABLE, ZISCLIPPED, ZCONDITION, ZISPONY, ZSERVERID) VALUES ('Bella', "
                + "(SELECT MAX(Z_PK) FROM ZSTABLE), ?, ?, ?, 0)", new Object[] {clipped, condition, pony});
        // Stables must be loaded, because openAdvisor reads the coordinates of the first loaded
        // stable.
        u05_cursor_helper.load_stables(db);
        u05_cursor_helper.load_horses(db);
        // The horse at index 0 is taken as the one just inserted.
        return u60_list_holder.horses.getJSONObject(0).getInt("Z_PK");
    }

    /** a04_horse_dashboard.onHorseRugClick's Intent. */
    private static a01_tabelle openAdvisor(int horsePk) throws Exception {
        JSONObject stable = u60_list_holder.stables.getJSONObject(0);
        Intent rug = new Intent(RuntimeEnvironment.getApplication(), a01_tabelle.class)
                .putExtra("STABLE_LAT", stable.getString("ZLATITUDE")).putExtra("STABLE_LON", stable.getString("ZLONGITUDE"))
                .putExtra("HORSE_PK", horsePk).putExtra("ID_TABELLA", 4);
        a01_tabelle advisor = Robolectric.buildActivity(a01_tabelle.class, rug).setup().get();
        // The adapter is set only once the forecast has been turned into rows.
        TestSupport.waitFor("the forecast", () -> advisor.listView.getAdapter() != null);
        return advisor;
    }

    private static View row(a01_tabelle advisor, int position) {
        return advisor.listView.getAdapter().getView(position, null, advisor.listView);
    }

    /** The texts of a row's half: weather, temperature, weight. */
    private static String half(View row, int weather, int temperature, int weight) {
        return ((TextView) row.findViewById(weather)).getText() + " " + ((TextView) row.findViewById(temperature)).getText()
                + " " + ((TextView) row.findViewById(weight)).getText().toString().replace('\n', ' ');
    }

    private static String day(View row) {
        return half(row, R.id.r20_lbl_weather_day, R.id.r20_lbl_temperature_day, R.id.r20_lbl_weight_day);
    }

    private static String night(View row) {
        return half(row, R.id.r20_lbl_weather_night, R.id.r20_lbl_temperature_night, R.id.r20_lbl_weight_night);
    }

    private static Intent tap(a01_tabelle advisor, View row, int half) {
        row.findViewById(half).performClick();
        // The intent of the activity the click started, or null if it started none.
        return shadowOf(advisor).getNextStartedActivity();
    }

    @Test
    public void forecastShowsEachDayWithTemperaturesAndRugWeights() throws Exception {
        // Registered before DAY1, yet shown second, so the rows follow day order, not the order
        // they were registered in.
        Rugs.giveForecast(52.37, 4.89, DAY2, "Rain", "Snow", 3, -2);
        Rugs.giveForecast(52.37, 4.89, DAY1, "Clear", "Clouds", 16, 8);
        // A forecast for other coordinates, which must not appear: the count stays at 2.
        Rugs.giveForecast(40.42, -3.70, DAY1, "Clear", "Clear", 25, 14);
        a01_tabelle advisor = openAdvisor(horse(0, 3, 0));

        assertEquals(2, advisor.listView.getAdapter().getCount());
        View first = row(advisor, 0), second = row(advisor, 1);
        assertEquals("15 Thu", ((TextView) first.findViewById(R.id.r20_lbl_numebr_day)).getText() + " "
                + ((TextView) first.findViewById(R.id.r20_lbl_week_day)).getText());
        // For this unclipped horse with condition 3, the weights grow as it gets colder: 16 °C →
        // 0, 8 → 100, 3 → 200, −2 → 300.
        assertEquals("Clear 16°C 0 Weight", day(first));
        assertEquals("Clouds 8°C 100 Weight", night(first));
        assertEquals("Rain 3°C 200 Weight", day(second));
        assertEquals("Snow -2°C 300 Weight", night(second));
        ImageView snow = second.findViewById(R.id.r20_img_weather_night);
        // The night snow icon must come from the snow drawable resource.
        assertEquals(R.drawable.snow, shadowOf(snow.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void dayOpensRecommendationsAndRugOpensItsModelsAndPrices() throws Exception {
        Rugs.giveForecast(52.37, 4.89, DAY1, "Clouds", "Rain", 12, 4);
        // A clipped horse: at 12 °C it gets weight 100, while the unclipped horse in
        // fahrenheitUsersSeeAndSendFahrenheit gets 50 at the same temperature.
        int pk = horse(1, 3, 0);
        a01_tabelle advisor = openAdvisor(pk);
        View first = row(advisor, 0);
        assertEquals("Clouds 12°C 100 Weight", day(first));
        Intent toRecommendations = tap(advisor, first, R.id.r20_lay_day);
        // The temperature travels as the string "12", and the horse as its pk.
        assertEquals("12 " + pk, toRecommendations.getStringExtra("TEMPERATURE") + " " + toRecommendations.getIntExtra("HORSE_PK", 0));

        a06_recommendations recommendations = Robolectric.buildActivity(a06_recommendations.class, toRecommendations).setup().get();
        TestSupport.waitFor("the recommendations", () -> recommendations.a06_lst_recommendations.getExpandableListAdapter() != null);
        ExpandableListAdapter list = recommendations.a06_lst_recommendations.getExpandableListAdapter();
        // One brand group holding one rug.
        assertEquals("1 1", list.getGroupCount() + " " + list.getChildrenCount(0));
        View brand = list.getGroupView(0, true, null, recommendations.a06_lst_recommendations);
        View rug = list.getChildView(0, 0, true, null, recommendations.a06_lst_recommendations);
        assertEquals("Meadowline Harbour Turnout From €91.00 / £78.00", ((TextView) brand.findViewById(R.id.brand_title)).getText() + " "
                + ((TextView) rug.findViewById(R.id.rug_name)).getText() + " " + ((TextView) rug.findViewById(R.id.rug_price)).getText());

        // Clicking the rug row starts the detail screen, whose intent is replayed below.
        rug.performClick();
        Intent toDetail = shadowOf(recommendations).getNextStartedActivity();
        a07_rug_detail detail = Robolectric.buildActivity(a07_rug_detail.class, toDetail).setup().get();
        assertEquals("Harbour Turnout", detail.mTitle.getText().toString());
        assertEquals("Meadowline", ((TextView) detail.findViewById(R.id.a07_lbl_brand)).getText().toString());
        // One line per colour, each with its three currency prices.
        assertEquals("Black: $99.00 / €91.00 / £78.00\nBurgundy: $99.00 / €91.00 / £78.00",
                ((TextView) detail.findViewById(R.id.a07_lbl_models)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.a07_lbl_weight_chart)).getText().toString().contains("100 g: 5 to 10 °C"));
    }

    @Test
    public void leavingBeforeTheServerAnswersShowsNoErrorOnTheClosedScreen() throws Exception {
        Rugs.giveForecast(52.37, 4.89, DAY1, "Clouds", "Rain", 12, 4);
        a01_tabelle advisor = openAdvisor(horse(0, 3, 0));
        Intent toRecommendations = tap(advisor, row(advisor, 0), R.id.r20_lay_day);
        Dialog loading;
        // While the lock is held the server cannot answer, so the screen is closed with its
        // request still pending.
        synchronized (Store.class) { // the server answers nothing until the request times out
            ActivityController<a06_recommendations> open = Robolectric.buildActivity(a06_recommendations.class, toRecommendations).setup();
            loading = ShadowDialog.getLatestDialog();
            // The up button must be handled (clickMenuItem returns true) before the activity is
            // destroyed.
            assertTrue(shadowOf(open.get()).clickMenuItem(android.R.id.home));
            open.pause().stop().destroy();
            TestSupport.waitFor("the request to fail", () -> !loading.isShowing());
        }
        shadowOf(Looper.getMainLooper()).idle();
        // No dialog appeared after the closed screen's request failed: the loading dialog is still
        // the latest.
        assertEquals(loading, ShadowDialog.getLatestDialog());
    }

    @Test
    public void nightOpensRecommendationsEvenWhenHorsesAreNoLongerInMemory() throws Exception {
        Rugs.giveForecast(52.37, 4.89, DAY1, "Clear", "Clear", 18, 13);
        a01_tabelle advisor = openAdvisor(horse(0, 3, 1));
        // The night half sends the night temperature, 13.
        Intent toRecommendations = tap(advisor, row(advisor, 0), R.id.r20_lay_night);
        assertEquals("13", toRecommendations.getStringExtra("TEMPERATURE"));
        // Clears the in-memory horses, so a06 must still find the horse from the pk it was given.
        u60_list_holder.horses = null;

        a06_recommendations recommendations = Robolectric.buildActivity(a06_recommendations.class, toRecommendations).setup().get();
        TestSupport.waitFor("the recommendations", () -> recommendations.a06_lst_recommendations.getExpandableListAdapter() != null);
        // A pony at 13 °C needs no rug: the sheet that also comes in pony sizes.
        assertEquals("Breeze Sheet", ((Map<?, ?>) recommendations.a06_lst_recommendations.getExpandableListAdapter()
                .getGroup(0)).keySet().iterator().next());
    }

    @Test
    public void fahrenheitUsersSeeAndSendFahrenheit() throws Exception {
        // TemperatureScale "1" switches display and requests to Fahrenheit.
        RuntimeEnvironment.getApplication().getSharedPreferences("HorsePal", Context.MODE_PRIVATE).edit().putString("TemperatureScale", "1").apply();
        Rugs.giveForecast(52.37, 4.89, DAY1, "Fog", "Clear", 12, -2);
        a01_tabelle advisor = openAdvisor(horse(0, 3, 0));
        View first = row(advisor, 0);

        // 12 °C × 9/5 + 32 = 53.6 °F, and −2 °C = 28.4 °F; the weights still follow the Celsius
        // forecast.
        assertEquals("Fog 53.6°F 50 Weight", day(first));
        assertEquals("Clear 28.4°F 300 Weight", night(first));
        // The night temperature is sent converted, with six decimal places.
        assertEquals("28.400000", tap(advisor, first, R.id.r20_lay_night).getStringExtra("TEMPERATURE"));
    }
}
