package com.telvonor.horsepal1;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The app's table and pick-list screen, switched by the int extra ID_TABELLA.
 */
public class a01_tabelle extends u10_base_activity {

    JSONObject horse;
    int id_tabella;
    ListView listView;
    TextView mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a01_tabelle);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.setToolbarAndTitle();

        listView = (ListView) findViewById(R.id.a01_list);
        id_tabella = getIntent().getIntExtra("ID_TABELLA", 0);

        this.load();
    }

    /** Fills the list for the current table; called again when a table needs a refresh. */
    protected void load() {
        switch (id_tabella) {
        case 0: loadHorses(); break;
        case 4: loadForecast(); break;
        case 6: case 21: loadHorsePicker(); break;
        case 10: loadStables(); break;
        case 12: loadPurchaseHistories(); break;
        case 201: loadPickList(R.array.property_roles); break;
        case 202: loadPickList(R.array.horse_conditions); break;
        case 203: loadPickList(R.array.horse_colors); break;
        case 204: loadPickList(R.array.horse_breeds); break;
        case 205: loadPickList(R.array.rug_types); break;
        case 206: loadPickList(R.array.staff_member_roles); break;
        case 207: loadPickList(R.array.sex_types); break;
        case 301: loadRegistrations(); break;
        case 303: loadHorseDocuments(); break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A document viewed (maybe deleted) or added: show the list as the server has it now.
        if (requestCode == 303) {
            load();
        }
        // The horses list's rug-type button asks table 205 with request code 1000 + row, for `horse`.
        if (requestCode >= 1000 && resultCode == RESULT_OK) {
            saveRugType(data.getIntExtra("ITEM_ID", 0));
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from a04_horse_l or a horse's dashboard: the horse may have been added, edited or deleted.
        if (id_tabella == 0) {
            load();
        }
    }

    /**
     * 301: the readings of HORSE_PK through u30_3, first those kept on this device (not uploaded yet), then
     * the server's of the last 7 days, each newest first.
     */
    private void loadRegistrations() {
        final JSONArray items = new JSONArray();
        final u30_3_registrations_adapter adapter = new u30_3_registrations_adapter(this, items, appSettings);
        listView.setAdapter(adapter);
        int horse_pk = getIntent().getIntExtra("HORSE_PK", 0);
        horse = u70_utility.getHorseFromPK(horse_pk);
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        Cursor cursor = db.rawQuery("SELECT ZDATE, ZRUGTYPE, ZTEMPERATURE, ZHUMIDITY FROM ZREGISTRATION WHERE ZHORSE = ? ORDER BY ZDATE DESC",
                new String[] { String.valueOf(horse_pk) });
        try {
            while (cursor.moveToNext()) {
                JSONObject reg = new JSONObject();
                reg.put("RegistrationDate", formatter.format(new Date(cursor.getLong(0))));
                reg.put("RugType", cursor.getInt(1));
                reg.put("Temperature", String.valueOf(cursor.getFloat(2)));
                reg.put("Humidity", String.valueOf(cursor.getFloat(3)));
                items.put(reg);
            }
            String token = appSettings.getString("access_token", "");
            if (horse == null || token.isEmpty()) {
                return;
            }
            mTitle.setText(horse.getString("ZNAME"));
            Calendar start = Calendar.getInstance();
            start.add(Calendar.DAY_OF_YEAR, -7);
            DateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String url = "https://sensors.example/apiv2/GetRegistrations.php?ID=" + horse.getString("ZSERVERID")
                    + "&start=" + day.format(start.getTime()) + "&end=" + day.format(new Date());
            Request request = new Request.Builder().url(url).addHeader("Authorization", "bearer " + token).build();
            new OkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body = response.body().string();
                    if (!response.isSuccessful()) {
                        return;
                    }
                    try {
                        final JSONArray json = new JSONArray(body);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < json.length(); i++) {
                                    items.put(json.opt(i));
                                }
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
    }

    /** Horses pick-lists (6, and 21 for invoicing by horse): answers the chosen horse's NOME, PK and SERVERID. */
    private void loadHorsePicker() {
        mTitle.setText(getResources().getString(R.string.a13_btn_select_horse));
        u05_cursor_helper.load_horses(db);
        final JSONArray horses = u60_list_holder.horses;
        String[] names = new String[horses.length()];
        for (int i = 0; i < names.length; i++) names[i] = horses.optJSONObject(i).optString("ZNAME");
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject horse = horses.optJSONObject(position);
                Intent result = new Intent();
                result.putExtra("NOME", horse.optString("ZNAME"));
                result.putExtra("PK", horse.optInt("Z_PK"));
                result.putExtra("SERVERID", horse.optInt("ZSERVERID"));
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    /**
     * Table 4, the rug advisor: the stable's forecast (STABLE_LAT, STABLE_LON) with the rug weights
     * for the horse HORSE_PK, one u30_20 row per day.
     */
    void loadForecast() {
        mTitle.setText(getResources().getString(R.string.a04_btn_rug_advisor));
        final int horse_pk = getIntent().getIntExtra("HORSE_PK", 0);
        if (u70_utility.getHorseFromPK(horse_pk) == null) u05_cursor_helper.load_horses(db);
        JSONObject h = u70_utility.getHorseFromPK(horse_pk);
        if (h == null) {
            finish();
            return;
        }
        // The horse is sent as a06 sends it to suggest.
        HttpUrl url = HttpUrl.parse("https://stable-app.example/apiv2/GetForecast.php").newBuilder()
                .addQueryParameter("Latitude", getIntent().getStringExtra("STABLE_LAT"))
                .addQueryParameter("Longitude", getIntent().getStringExtra("STABLE_LON"))
                .addQueryParameter("clipped", h.optInt("ZISCLIPPED") == 0 ? "false" : "true")
                .addQueryParameter("horseCondition", String.valueOf(h.optInt("ZCONDITION")))
                .addQueryParameter("horseType", h.optInt("ZISPONY") == 0 ? "horse" : "pony").build();
        new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        u70_utility.showErrorDialog(a01_tabelle.this, e.getLocalizedMessage()).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String body = response.body().string();
                final ArrayList<HashMap<String, String>> rows = new ArrayList<>();
                try {
                    JSONArray days = new JSONArray(body);
                    for (int i = 0; i < days.length(); i++) {
                        JSONObject day = days.getJSONObject(i);
                        HashMap<String, String> row = new HashMap<>();
                        for (Iterator<String> k = day.keys(); k.hasNext(); ) {
                            String key = k.next();
                            row.put(key, day.getString(key));
                        }
                        rows.add(row);
                    }
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            u70_utility.showErrorDialog(a01_tabelle.this, body).show();
                        }
                    });
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listView.setAdapter(new u30_20_weather_adapter(a01_tabelle.this, rows, horse_pk));
                    }
                });
            }
        });
    }

    /** Mode 12: the purchase history of the horse HORSE_PK, titled by HORSE_NAME. */
    void loadPurchaseHistories() {
        mTitle.setText(getIntent().getStringExtra("HORSE_NAME"));
        listView.setAdapter(new u30_5_purchase_adapter(this, u05_cursor_helper.get_purchase_histories(db, getIntent().getIntExtra("HORSE_PK", 0))));
    }

    /**
     * Table 303: the documents of the horse with server id HORSE_ID, from the server. A row opens the
     * document, the add button a new one; both come back to requestCode 303.
     */
    private void loadHorseDocuments() {
        mTitle.setText(getIntent().getStringExtra("HORSE_NAME"));
        findViewById(R.id.a01_btn_add_document).setVisibility(View.VISIBLE);

        Request request = new Request.Builder()
                .url("https://backend.example/apiv2/GetDocuments.php?ID=" + getIntent().getIntExtra("HORSE_ID", 0))
                .addHeader("Authorization", "bearer " + appSettings.getString("access_token", ""))
                .build();

        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        u70_utility.showErrorDialog(a01_tabelle.this, e.getLocalizedMessage()).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String resData = response.body().string();
                final boolean ok = response.isSuccessful();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!ok) {
                            u70_utility.showErrorDialog(a01_tabelle.this, resData).show();
                            return;
                        }
                        try {
                            final JSONArray documents = new JSONArray(resData);
                            listView.setAdapter(new u30_14_horse_documents_adapter(a01_tabelle.this, documents));
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    JSONObject document = documents.optJSONObject(position);
                                    Intent intent = new Intent(a01_tabelle.this, a04_horse_document.class);
                                    intent.putExtra("HORSE_DOCUMENT_FILE_ID", document.optString("ID"));
                                    intent.putExtra("HORSE_DOCUMENT_URL", document.optString("DocumentPicture"));
                                    intent.putExtra("HORSE_DOCUMENT_TITLE", document.optString("Description"));
                                    startActivityForResult(intent, 303);
                                }
                            });
                        } catch (JSONException e) {
                            u70_utility.showErrorDialog(a01_tabelle.this, e.getMessage()).show();
                        }
                    }
                });
            }
        });
    }

    /** Table 303's add button: a new document for the horse, from a picked image. */
    public void onAddDocument(View v) {
        Intent intent = new Intent(this, a04_horse_document_add.class);
        intent.putExtra("HORSE_ID", getIntent().getIntExtra("HORSE_ID", 0));
        intent.putExtra("HORSE_NAME", getIntent().getStringExtra("HORSE_NAME"));
        startActivityForResult(intent, 303);
    }

    /** Table 0: the horses of the stable STABLE_PK (Z_PK), or all horses without one. */
    private void loadHorses() {
        u05_cursor_helper.load_horses(db);
        u05_cursor_helper.load_beacons(db);
        int stable_pk = getIntent().getIntExtra("STABLE_PK", 0);
        JSONObject stable = u70_utility.getStableFromPK(stable_pk);
        if (stable != null) {
            mTitle.setText(stable.optString("ZNAME"));
        }
        listView.setAdapter(new u30_0_horses_adapter(this, true, stable_pk, appSettings, db));
        findViewById(R.id.a01_btn_add_horse).setVisibility(View.VISIBLE);
    }

    /** Table 0's add button: a new horse in the list's stable. */
    public void onAddHorseClick(View v) {
        Intent intent = new Intent(this, a04_horse_l.class);
        intent.putExtra("IS_NEW", true);
        intent.putExtra("STABLE_PK", getIntent().getIntExtra("STABLE_PK", 0));
        startActivity(intent);
    }

    private void saveRugType(int rug_type) {
        ContentValues values = new ContentValues();
        values.put("ZRUGTYPE", rug_type);
        values.put("ZLASTUPDATE", Calendar.getInstance().getTime().getTime());
        db.update("ZHORSE", values, "Z_PK = ?", new String[] { horse.optString("Z_PK") });
        load();
    }

    /** Table 10: picks a stable; answers STABLE_NAME, STABLE_ID (server id) and STABLE_PK. */
    private void loadStables() {
        listView.setAdapter(new u30_2_stables_adapter(this));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject stable = u60_list_holder.stables.optJSONObject(position);
                Intent intent = new Intent();
                intent.putExtra("STABLE_NAME", stable.optString("ZNAME"));
                intent.putExtra("STABLE_ID", stable.optInt("ZSERVERID"));
                intent.putExtra("STABLE_PK", stable.optInt("Z_PK"));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /** Tables of a string array: answer the picked row's index (ITEM_ID) and label (ITEM_VALUE). */
    private void loadPickList(int array) {
        final String[] labels = getResources().getStringArray(array);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("ITEM_ID", position);
                intent.putExtra("ITEM_VALUE", labels[position]);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    public void setToolbarAndTitle() {
        ActionBar abar = getSupportActionBar();
        View viewActionBar = getLayoutInflater().inflate(R.layout.app_bar, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        abar.setCustomView(viewActionBar, params);
        abar.setDisplayShowCustomEnabled(true);
        abar.setDisplayShowTitleEnabled(false);
        abar.setDisplayHomeAsUpEnabled(true);
        abar.setDisplayShowHomeEnabled(true);
        abar.setHomeButtonEnabled(true);
        mTitle = (TextView) viewActionBar.findViewById(R.id.actionbar_textview);
        GradientDrawable gradient = new GradientDrawable();
        gradient.setColors(new int[] { Color.parseColor("#157ae2"), Color.parseColor("#89cc5e") });
        gradient.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        abar.setBackgroundDrawable(gradient);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
