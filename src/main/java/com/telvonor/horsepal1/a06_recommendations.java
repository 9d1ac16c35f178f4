/*
 * Fetches clothing suggestions for one horse from a web service and shows them as an expandable
 * list grouped by brand, then by product. onCreate reads the horse key and a temperature string
 * from the intent and finds the horse's stored record, reloading the horses from the database when
 * it is not in memory. Its clipped, condition and pony fields become query parameters. The
 * response, a JSON array of items, is parsed on the OkHttp thread into nested insertion-ordered
 * maps, and only the finished map goes to the list adapter on the UI thread. A progress dialog
 * covers the request, and errors appear in a dialog unless the screen is already finishing.
 */
package com.telvonor.horsepal1;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class a06_recommendations extends u10_base_activity {

    /**
     * Title view inside the custom action bar layout, assigned by setToolbarAndTitle.
     */
    TextView                mTitle;
    ExpandableListView      a06_lst_recommendations;

    /**
     * Key of the horse whose record drives the query. The default of 0, used when the extra is
     * missing, closes the screen.
     */
    int                     horse_pk;
    /**
     * Passed through unchanged as the temp query value.
     */
    String                  temperature;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a06_recommendations);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Runs after setSupportActionBar, because it configures the action bar that call installs.
        setToolbarAndTitle();
        a06_lst_recommendations = findViewById(R.id.a06_lst_recommendations);

        horse_pk = getIntent().getIntExtra("HORSE_PK", 0);
        temperature = getIntent().getStringExtra("TEMPERATURE");

        if(horse_pk > 0) {

            View linearLayout = getLayoutInflater().inflate(R.layout.d99_msg_progress, null);
            TextView message = linearLayout.findViewById(R.id.d99_lbl_message);
            message.setText(getResources().getString(R.string.loading));

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(linearLayout);
            final AlertDialog dialog = builder.show();

            try {
                // Local record fields map to query values. ZISCLIPPED 0 gives "false" and any
                // other value "true"; ZISPONY 0 gives "horse" and any other value "pony". A failed
                // read only closes the progress dialog, so the list stays empty and no request is
                // sent.
                // Not in memory (the app was restarted since the horses were loaded): read them again.
                if (u70_utility.getHorseFromPK(horse_pk) == null) u05_cursor_helper.load_horses(db);
                JSONObject  h             = u70_utility.getHorseFromPK(horse_pk);
                // getInt throws JSONException when a field is missing or not a number, which leads
                // to the catch at the end that only closes the progress dialog.
                String      is_clipped    = (h.getInt("ZISCLIPPED") ==0) ? "false" : "true";
                String      horse_cond    = String.format(Locale.getDefault(), "%d", h.getInt("ZCONDITION"));
                String      horse_type    = (h.getInt("ZISPONY") ==0) ? "horse" : "pony";

                // Example: a clipped pony in condition 3 with temperature 12 appends
                // ?clipped=true&horseCondition=3&horseType=pony&temp=12 to the base address.
                StringBuilder   url = new StringBuilder("https://products-api.example/suggest");
                url.append("?clipped=").append(is_clipped)
                        .append("&horseCondition=").append(horse_cond)
                        .append("&horseType=").append(horse_type)
                        .append("&temp=").append(temperature);

                OkHttpClient client = new OkHttpClient();
                // A plain GET, with no Authorization header for this service.
                Request request = new Request.Builder()
                        .url(url.toString())
                        .build();

                client.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        dialog.cancel();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The user may have left the screen meanwhile: no dialog on a finished one.
                                if (!isFinishing()) u70_utility.showErrorDialog(a06_recommendations.this, e.getLocalizedMessage()).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        dialog.cancel();

                        final String resData = response.body().string();

                        // isSuccessful covers any 2xx code. Anything else shows the raw body text
                        // as the error message.
                        if(!response.isSuccessful()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isFinishing()) u70_utility.showErrorDialog(a06_recommendations.this, resData).show();
                                }
                            });
                        } else {
                            // Any parse error, including a missing key in a single item, aborts
                            // the whole list. The list stays empty and the user is told why.
                            try {

                                JSONArray   jsonArray   = new JSONArray(resData);

                                // Nesting runs from brand to product to the list of model maps.
                                // LinkedHashMap keeps keys in the order they first appear in the
                                // response, so brands and products keep the server's order.
                                final LinkedHashMap<String,LinkedHashMap<String,ArrayList<LinkedHashMap<String,String>>>>     map_recommendation = new LinkedHashMap<>();

                                for(int i=0; i < jsonArray.length(); ++i) {

                                    JSONObject jsonObject   = jsonArray.getJSONObject(i);

                                    String  brand   = jsonObject.getString("turnoutBrand");
                                    String  product = jsonObject.getString("turnoutName");

                                    // Each item becomes a flat map of nine string fields, brand
                                    // and product names included; these maps are the leaves the
                                    // adapter receives.
                                    LinkedHashMap<String,String>    map_model   = new LinkedHashMap<>();

                                    map_model.put("turnoutBrand",jsonObject.getString("turnoutBrand"));
                                    map_model.put("turnoutName",jsonObject.getString("turnoutName"));
                                    map_model.put("small_imgSource",jsonObject.getString("small_imgSource"));
                                    map_model.put("turnoutDesc",jsonObject.getString("turnoutDesc"));
                                    map_model.put("colour",jsonObject.getString("colour"));
                                    map_model.put("priceDollar",jsonObject.getString("priceDollar"));
                                    map_model.put("priceEuro",jsonObject.getString("priceEuro"));
                                    map_model.put("priceSterling",jsonObject.getString("priceSterling"));
                                    map_model.put("weightChart",jsonObject.getString("weightChart"));

                                    // An empty map and an unseen brand are handled the same way: a
                                    // new brand entry holding one product with one model.
                                    if(map_recommendation.entrySet().size() == 0) {
                                        LinkedHashMap<String,ArrayList<LinkedHashMap<String,String>>>   map_product   = new LinkedHashMap<>();
                                        ArrayList<LinkedHashMap<String,String>>     list_models = new ArrayList<>();

                                        list_models.add(map_model);
                                        map_product.put(product,list_models);

                                        map_recommendation.put(brand,map_product);
                                    }
                                    else {
                                        boolean brand_found = false;

                                        // Scans brands for an equal key. On a match it appends the
                                        // model to that product's list or starts a new list, then
                                        // stops scanning. Trace: items (A,X), (B,Y), (A,X), (A,Z)
                                        // give A with X holding two models and Z holding one,
                                        // followed by B with Y holding one.
                                        for(Map.Entry<String,LinkedHashMap<String,ArrayList<LinkedHashMap<String,String>>>> brand_entry : map_recommendation.entrySet()) {

                                            if(brand_entry.getKey().equals(brand)) {
                                                brand_found = true;

                                                boolean product_found = false;

                                                for(Map.Entry<String,ArrayList<LinkedHashMap<String,String>>> entry : brand_entry.getValue().entrySet()) {
                                                    if(entry.getKey().equals(product)) {

                                                        product_found = true;

                                                        // The list found under the key is changed in place,
                                                        // so no put is needed.
                                                        brand_entry.getValue().get(product).add(map_model);
                                                        break;
                                                    }
                                                }

                                                // The new product is put only after the inner loop
                                                // has ended, so the inner map is not changed while
                                                // being iterated.
                                                if(!product_found) {
                                                    ArrayList<LinkedHashMap<String,String>>     list_models = new ArrayList<>();

                                                    list_models.add(map_model);
                                                    brand_entry.getValue().put(product,list_models);
                                                }
                                                // Brand keys are unique in the map, so scanning
                                                // stops at the first match.
                                                break;
                                            }
                                        }

                                        if(!brand_found) {
                                            LinkedHashMap<String,ArrayList<LinkedHashMap<String,String>>>   map_product   = new LinkedHashMap<>();
                                            ArrayList<LinkedHashMap<String,String>>     list_models = new ArrayList<>();

                                            list_models.add(map_model);
                                            map_product.put(product,list_models);

                                            map_recommendation.put(brand, map_product);
                                        }

                                    }
                                }

                                // The adapter is built only after every item has parsed, and on
                                // the UI thread because it touches the list view.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        a06_lst_recommendations.setAdapter(new u30_6_recommendations_adapter(a06_recommendations.this, map_recommendation));
                                    }
                                });
                            } catch (final Exception e) {
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isFinishing()) u70_utility.showErrorDialog(a06_recommendations.this, e.getLocalizedMessage()).show();
                                    }
                                });
                            }
                        }
                    }
                });

            } catch (JSONException e) {
                dialog.cancel();
            }
        }
        else {
            // Without a valid horse key there is nothing to query, so the screen closes straight
            // away.
            finish();
        }
    }


    /**
     * The up arrow closes the screen; other items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret_val;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret_val = true;
                break;
            default:
                ret_val = super.onOptionsItemSelected(item);
                break;
        }
        return ret_val;
    }

    /**
     * Puts the app_bar layout centred in the action bar with the fixed recommendations title. The
     * background is a two-colour gradient from left to right.
     */
    public void setToolbarAndTitle() {
        ActionBar   abar = getSupportActionBar();
        View        viewActionBar = getLayoutInflater().inflate(R.layout.app_bar, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);

        abar.setCustomView(viewActionBar, params);
        abar.setDisplayShowCustomEnabled(true);
        abar.setDisplayShowTitleEnabled(false);
        abar.setDisplayHomeAsUpEnabled(true);
        abar.setDisplayShowHomeEnabled(true);
        abar.setHomeButtonEnabled(true);

        mTitle = viewActionBar.findViewById(R.id.actionbar_textview);
        mTitle.setText(getResources().getString(R.string.title_recommendations));

        int[] colors = {Color.parseColor("#157ae2"), Color.parseColor("#89cc5e")};
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        abar.setBackgroundDrawable(gd);
    }

    /**
     * Wrapping the base context with Calligraphy applies its font settings to views inflated in
     * this activity.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
